package tw.torrevex.input.state;

import tw.torrevex.core.InputMethodSession;
import tw.torrevex.input.candidate.CandidateStore;
import tw.torrevex.candidates.Settings;

/**
 * Static fields shared by every state singleton, set by StateMachine.init2. All states act on one
 * session and one candidate store at a time.
 */
public abstract class State {
    public static InputMethodSession context;
    protected static Settings settings;
    public static CandidateStore candidates;
    protected static com.google.api.client.auth.oauth2.c credential;

    abstract void process(KeyEvent event);

    /**
     * Returns null to keep the machine's chosen next state, or a state to override it.
     */
    abstract State transition(KeyEvent event, State next);
}
