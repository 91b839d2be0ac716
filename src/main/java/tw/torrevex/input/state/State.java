package tw.torrevex.input.state;

import tw.torrevex.core.InputMethodSession;
import tw.torrevex.input.candidate.CandidateSelection;
import tw.torrevex.input.candidate.CandidateStore;
import tw.torrevex.candidates.Settings;

/**
 * Static fields shared by every state singleton, set by StateMachine.init. All states act on one
 * session and one candidate store at a time.
 */
public abstract class State {
    public static InputMethodSession context;
    protected static Settings settings;
    public static CandidateStore candidates;
    protected static CandidateSelection selection;

    static int getInputMode() {
        return settings.getKeyboardLayout();
    }

    /**
     * 2 when committed text goes out simplified (traditional output off), otherwise 1.
     */
    static int getOutputMode() {
        return settings.isTraditionalChinese() ? 1 : 2;
    }

    static boolean isAutoCommit() {
        return settings.isAutoCommit();
    }

    static boolean isSmartSelect() {
        return settings.isSmartSelect();
    }

    static boolean isFullWidth() {
        return settings.isOutputFullShapePunctuation();
    }

    abstract void process(KeyEvent event);

    /**
     * Returns null to keep the machine's chosen next state, or a state to override it.
     */
    abstract State transition(KeyEvent event, State next);
}
