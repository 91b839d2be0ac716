/*
 * Holds one shared machine that routes each KeyEvent through the state singletons. getInstance
 * creates it or swaps in a new session, settings and logger. init must run afterwards, because it
 * copies those into State's static fields and starts in EditingState. handleEvent picks a next
 * state from a table keyed by the current state and the event type, lets current.transition
 * override it, makes the result current, and then calls its process with the same event. States
 * may also call setNextState during transition, but a non-null return from transition still wins.
 */
package tw.torrevex.input.state;

import tw.torrevex.core.InputMethodSession;
import tw.torrevex.core.Logger;
import tw.torrevex.input.candidate.CandidateSelection;
import tw.torrevex.candidates.Settings;

public final class StateMachine {
    /**
     * Once enableDebug sets it, it is never cleared; it gates the Exit, Enter and exception
     * logging.
     */
    private static boolean debug = false;
    public static StateMachine instance;
    private InputMethodSession context;
    private Logger logger;
    private Settings settings;
    private State current;
    private State next;

    private StateMachine(InputMethodSession context, Settings settings, Logger logger) {
        this.context = context;
        this.settings = settings;
        this.logger = logger;
    }

    public static StateMachine getInstance(InputMethodSession context, Settings settings, Logger logger) {
        // Only the first call constructs the machine. Later calls replace the three references but
        // leave current and next as they are.
        if (instance == null) {
            instance = new StateMachine(context, settings, logger);
        } else {
            instance.context = context;
            instance.settings = settings;
            instance.logger = logger;
        }
        return instance;
    }

    public static void enableDebug() {
        debug = true;
    }

    public final void init() {
        // With a null session nothing is bound, and current keeps its old value.
        if (this.context != null) {
            State.context = this.context;
            State.candidates = this.context.getComposition();
            // selection stays null unless the store is also a CandidateSelection, so the states
            // test for null before calling isVisible.
            State.selection = (State.candidates instanceof CandidateSelection)
                    ? (CandidateSelection) State.candidates : null;
            State.settings = this.settings;

            if (State.candidates != null)
                State.candidates.setCandidates(null);

            this.current = EditingState.instance;
            // A symbol list left open from an earlier session is forgotten.
            SymbolState.instance.symbolsShown = false;
            this.logger.debug("torrevex_StateMachine", "init()");
        }
    }

    public final void handleEvent(KeyEvent keyEvent) {

        try {
            // From EditingState, type 1 goes to ComposingState, type 3 goes to SymbolState, and
            // anything else stays.
            if (this.current == EditingState.instance) {
                this.next = (keyEvent.type == 1)
                        ? ComposingState.instance
                        : ((keyEvent.type == 3) ? SymbolState.instance : EditingState.instance);
            } else if (this.current == ComposingState.instance) {
                // Types 7, 6 and 4 go to EditingState, types 9 and 2 go to defaultState, type 8
                // goes to SymbolState, and the rest stay.
                this.next = (keyEvent.type != 7 && keyEvent.type != 6)
                        ? ((keyEvent.type == 4)
                        ? EditingState.instance
                        : ((keyEvent.type == 9
                        || keyEvent.type == 2)
                        ? defaultState()
                        : ((keyEvent.type == 8)
                        ? SymbolState.instance
                        : ComposingState.instance)))
                        : EditingState.instance;
            } else if (this.current == SymbolState.instance) {
                // Types 7 and 6 go to ComposingState, type 4 goes to EditingState, types 9, 10 and
                // 2 go to defaultState, and the rest stay.
                this.next = (keyEvent.type != 7
                        && keyEvent.type != 6)
                        ? ((keyEvent.type == 4)
                        ? EditingState.instance
                        : ((keyEvent.type == 9
                        || keyEvent.type == 10
                        || keyEvent.type == 2)
                        ? defaultState()
                        : SymbolState.instance))
                        : ComposingState.instance;
            } else if (this.current == SuggestionState.instance) {
                // Types 6 and 4 go to EditingState, type 1 to ComposingState, type 8 to
                // CandidateState, type 3 to SymbolState, and the rest stay.
                this.next = (keyEvent.type == 6)
                        ? EditingState.instance
                        : ((keyEvent.type == 4)
                        ? EditingState.instance
                        : ((keyEvent.type == 1)
                        ? ComposingState.instance
                        : ((keyEvent.type == 8)
                        ? CandidateState.instance
                        : ((keyEvent.type == 3)
                        ? SymbolState.instance
                        : SuggestionState.instance))));
            } else if (this.current == CandidateState.instance) {
                // Types 6, 2, 9 and 10 go to SuggestionState, type 4 to EditingState, type 1 to
                // ComposingState, type 3 to SymbolState, and the rest stay.
                this.next = (keyEvent.type == 6
                        || keyEvent.type == 2)
                        ? SuggestionState.instance
                        : ((keyEvent.type == 4)
                        ? EditingState.instance
                        : ((keyEvent.type == 1)
                        ? ComposingState.instance
                        : ((keyEvent.type == 9
                        || keyEvent.type == 10)
                        ? SuggestionState.instance
                        : ((keyEvent.type == 3)
                        ? SymbolState.instance
                        : CandidateState.instance))));
            }

            State overrideOutState;

            if (debug) this.logger.info("torrevex_StateMachine",
                    new StringBuilder("Exit ").append(this.current.getClass().getSimpleName()).toString());

            // A null return keeps next, which may already have been changed through setNextState
            // during transition.
            if ((overrideOutState = this.current.transition(keyEvent, this.next)) != null)
                this.next = overrideOutState;

            if (debug) this.logger.info("torrevex_StateMachine",
                    new StringBuilder("Enter ").append(this.next.getClass().getSimpleName()).toString());

            // current is updated before process, so states that query the machine inside process
            // see the new state.
            this.current = this.next;

            this.next.process(keyEvent);

        } catch (Exception exception) {
            if (debug) this.logger.info("torrevex_StateMachine",
                    exception.getMessage(), exception);
        }
    }

    final State defaultState() {
        // Candidate mode lands on SuggestionState; otherwise EditingState.
        if (this.settings.isCandidateMode())
            return SuggestionState.instance;
        return EditingState.instance;
    }

    public final State getCurrentState() {
        return this.current;
    }

    public final State getNextState() {
        return this.next;
    }

    /**
     * This only takes effect when the calling transition then returns null.
     */
    final void setNextState(State nextState) {
        this.next = nextState;
    }
}
