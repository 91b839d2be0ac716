/*
 * Singleton state for symbol entry. A type-3 event with an empty classifier buffer fills the
 * candidate store with the fixed symbols list, appends a space to the classifier and sets
 * symbolsShown. Type-1 chars are appended and pushed as composing text, and type-8 keys go to the
 * session. Transition decides, much like ComposingState, whether to finish, stay, or move to
 * ComposingState or EditingState. symbolsShown and pendingSpace carry information from transition
 * to process and across events.
 */
package tw.torrevex.input.state;

import java.util.List;

import tw.torrevex.candidates.CandidateFactory;
import tw.torrevex.candidates.CandidateList;
import tw.torrevex.candidates.CharClassifier;
import tw.torrevex.candidates.Dictionary;

public final class SymbolState extends State {
    public static SymbolState instance = new SymbolState();
    /**
     * Each entry becomes one candidate through CandidateFactory, and the candidates are shown in
     * this order.
     */
    private String[] symbols = {"\uff0c", "\uff1b", "\u3001", "\u3002", "\uff01", "\uff1f", "_", "\uff1a", "\u2026", "\u2015",
            "\uff08", "\uff09", "\u3010", "\u3011", "\u3014", "\u3015", "\u201c", "\u201d", "\u2018", "\u2019",
            "\u3008", "\u3009", "\u300a", "\u300b", "\uff5b", "\uff5d", "\u300c", "\u300d", "\u300e", "\u300f", "`",
            "^", "~", "\uff0e", "\u00b7", "\u2022", "\u25ce", "\u25cb", "\u25cf", "\u2606", "\u2605", "\u2191",
            "\u2193", "\u2190", "\u2192", "\u2197\ufe0e", "\u2198\ufe0e", "\u2199\ufe0e", "\u2196\ufe0e", "\u203b",
            "\u03b1", "\u03b2", "\u25c7", "\u25c6", "\u25a1", "\u25a0", "\u221a", "\u00a5", "\u00b0", "\u2260",
            "\u2264", "\u2265", "\u221e", "\u00f7", "\u00d7", "\u03c0", "\u2235", "\u2234", "\u2122", "\u00ae",
            "\u00a9", "\u250c", "\u2500", "\u2502", "\u252c", "\u2510", "\u253c", "\u251c", "\u2524", "\u2514",
            "\u2534", "\u2518", "\u256d", "\u256e", "\u2581", "\u2582", "\u2583", "\u2584", "\u2585", "\u2586",
            "\u2587", "\u2588", "\ufe31", "\u258f", "\u258e", "\u258d", "\u258c", "\u258b", "\u258a", "\u2589",
            "\u25b3", "\u25b2", "\u25bd", "\u25bc", "\u25e2", "\u25e3", "\u25e5", "\u25e4"};
    /**
     * Stays true from the type-3 fill until a type-1 char, a type-6 event, or a type-9 or type-10
     * event with an empty buffer clears it. init also resets it.
     */
    boolean symbolsShown = false;
    /**
     * Set by transition for a space while candidates exist; if the event is then processed here,
     * that space is dropped once.
     */
    private boolean pendingSpace = false;

    private SymbolState() {}

    @Override
    final void process(KeyEvent keyEvent) {
        CharClassifier classifier = CharClassifier.instance;

        switch (keyEvent.type) {
        case 3: {
            // When the classifier already holds text, the list is not rebuilt.
            if (CharClassifier.instance.getBuffer().length() > 0) {
                break;
            }

            List candDataList = new CandidateList(Dictionary.instance);
            for (String element : this.symbols) {
                candDataList.add(CandidateFactory.create(element));
            }

            candidates.setCandidates(candDataList);
            classifier.append(' ');
            symbolsShown = true;
        }
            return;

        case 8: {
            context.handleKey(keyEvent);
            return;
        }

        case 1: {
            char unicode = (char) keyEvent.value;
            if (classifier.getBuffer().length() > 0) {
                if (pendingSpace) {
                    pendingSpace = false;
                    return;
                }
                // Same rule as in ComposingState: a second char in a row classed at 38 or above is
                // dropped.
                boolean lastIsSymbol = CharClassifier.classify(classifier.lastChar()) >= 38;
                boolean keyIsSymbol = CharClassifier.classify(unicode) >= 38;
                if (keyIsSymbol && lastIsSymbol) {
                    return;
                }
            }

            classifier.append(unicode);
            context.commitText(classifier.getComposingText());
            context.closeSession();
            symbolsShown = false;
            return;
        }

        default:
            return;
        }
    }

    @Override
    final State transition(KeyEvent keyEvent, State nextState) {
        CharClassifier classifier = CharClassifier.instance;
        char mChar = (char) keyEvent.value;

        boolean hasCandidates = candidates.getCandidates() != null
                && candidates.getCandidates().size() > 0;

        switch (keyEvent.type) {
        case 1:
        case 2:
            try {
                // This is recomputed on every type-1 or type-2 event, so any key other than a
                // space clears it.
                pendingSpace = mChar == ' ' && hasCandidates;

                if (pendingSpace || keyEvent.type == 2) {
                    return resolveNext(classifier, hasCandidates, keyEvent.type == 2);
                }
            } catch (NullPointerException e) {
                return ComposingState.instance;
            }
            break;

        case 4:
            // Same per-layout handling as in ComposingState, using this class's commitPending.
            switch (State.getInputMode()) {
            case 1:
                commitPending(hasCandidates);

                if (EditingState.typeSymbol(keyEvent.keyChar)) {
                    EditingState.instance.skipNext = true;
                    return EditingState.instance;
                }
                break;

            case 2:
                commitPending(hasCandidates);

                if (EditingState.typeNumber(keyEvent.keyChar)) {
                    EditingState.instance.skipNext = true;
                    return EditingState.instance;
                }
                break;

            case 3:
            case 4:
                commitPending(hasCandidates);

                if (EditingState.typeDigit(keyEvent.keyChar)) {
                    EditingState.instance.skipNext = true;
                    return EditingState.instance;
                }
                break;

            default:
                break;
            }
            break;

        case 6: {
            // With the symbol list shown, type 6 drops the list and the classifier contents,
            // closes the session, and tells EditingState to ignore this same type-6 event in its
            // process call.
            if (symbolsShown) {
                candidates.setCandidates(null);
                classifier.reset(true);
                context.closeSession();
                EditingState.instance.ignoreBackspace = false;
                symbolsShown = false;
                return EditingState.instance;

            } else {
                boolean hasPhonetics = classifier.getPhonetics().size() > 0;
                int strLen = classifier.getBuffer().length();
                // When more than one char is buffered, the last is deleted. Remaining phonetics
                // keep this state, and none sends the key to ComposingState; setNextState and the
                // return value always name the same state.
                if (strLen > 1) {
                    classifier.deleteLast();
                    context.commitText(classifier.getComposingText());

                    if (hasPhonetics) {
                        StateMachine.instance.setNextState(this);
                    } else {
                        StateMachine.instance.setNextState(ComposingState.instance);
                    }

                    context.closeSession();

                    return hasPhonetics ? this : ComposingState.instance;
                } else {
                    // With one char or none, control goes to EditingState.
                    return EditingState.instance;
                }

            }
        }

        case 9: {
            // A non-empty buffer keeps this state. Otherwise a shown symbol list is dismissed and
            // the classifier cleared, which goes to EditingState.
            StateMachine.instance.setNextState(nextState);
            candidates.clear();

            if (classifier.getBuffer().length() != 0)
                return this;

            if (symbolsShown) {
                StateMachine.instance.setNextState(EditingState.instance);
                classifier.clear();
                symbolsShown = false;
                return EditingState.instance;
            }
            break;
        }

        case 10:
            StateMachine.instance.setNextState(nextState);
            // Type 10 first selects the candidate at the event's value, then runs the same checks
            // as type 9.
            candidates.hasCandidateAt(keyEvent.value);

            if (classifier.getBuffer().length() != 0)
                return this;

            if (symbolsShown) {
                StateMachine.instance.setNextState(EditingState.instance);
                classifier.clear();
                symbolsShown = false;
                return EditingState.instance;
            }
            break;

        default:
            break;
        }

        return null;
    }

    /**
     * Unlike ComposingState, the second pass runs only when candidates were shown. Example: with
     * no candidates, the first pass already finishes composing and the second is skipped.
     */
    private void commitPending(boolean hasCandidates) {
        CharClassifier classifier = CharClassifier.instance;
        resolveNext(classifier, hasCandidates, false);
        if (hasCandidates && classifier.getPending().length() > 0)
            resolveNext(classifier, false, false);
    }

    private static State resolveNext(CharClassifier classifier, boolean hasCandidates, boolean commit) {
        // With commit false, candidates shown and a blank classifier, the result is defaultState.
        // Smart select with finished input moves to ComposingState and sets its skipNext so the
        // same key is not processed again there. Any other non-blank input stays here.
        if ((context.hasCandidates() && commit) || !hasCandidates) {
            context.finishComposing();
            EditingState.instance.skipAccept = false;
            return EditingState.instance;

        } else {
            candidates.clear();
            if (classifier.isBlank()) {
                State st = StateMachine.instance.defaultState();
                if (st == EditingState.instance)
                    EditingState.instance.skipAccept = false;
                return st;

            } else if (State.isSmartSelect() && !classifier.isUnfinished()) {
                ComposingState.instance.skipNext = true;
                return ComposingState.instance;

            } else {
                return instance;
            }
        }
    }

    public final boolean isSymbolPending() {
        return symbolsShown;
    }
}
