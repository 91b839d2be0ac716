/*
 * Drives the StateMachine with a session and candidate stores that only record calls into calls,
 * then checks the order of those calls and the resulting state. start builds the machine with null
 * Settings and calls init before any event. Store records clear. ShownStore also reports a visible
 * selection, which decides whether the store is cleared.
 */
package tw.torrevex.input.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.Test;

import tw.torrevex.candidates.Candidate;
import tw.torrevex.candidates.CharClassifierTest;
import tw.torrevex.candidates.Settings;
import tw.torrevex.core.InputMethodSession;
import tw.torrevex.input.candidate.CandidateSelection;
import tw.torrevex.input.candidate.CandidateStore;

class StateMachineTest {
    final StringBuilder calls = new StringBuilder();

    class Store implements CandidateStore {
        public void setCandidates(List<Candidate> candidates) {}
        public List<Candidate> getCandidates() { return null; }
        public void clear() { calls.append("clear;"); }
        public boolean hasCandidateAt(int i) { return false; }
        public Candidate getCurrent() { return null; }
        public Candidate getCandidateAt(int i) { return null; }
        public boolean isSelectedAt(int i) { return false; }
    }

    /**
     * Visible with no selection; being a visible CandidateSelection keeps the store from being
     * cleared on the event that clears a plain Store.
     */
    class ShownStore extends Store implements CandidateSelection {
        public boolean isVisible() { return true; }
        public boolean hasSelection() { return false; }
        public Candidate getSelection() { return null; }
    }

    StateMachine start(CandidateStore store) {
        InputMethodSession session = new InputMethodSession() {
            public boolean isActive() { return false; }
            public boolean isComposing() { return false; }
            public void commitText(CharSequence text) {}
            public void setComposingText(CharSequence text) {}
            // Together with handleChar, these entries show the order in which the machine calls
            // the session.
            public void finishComposing() { calls.append("finish;"); }
            public void reset() {}
            public void handleKey(KeyEvent event) {}
            public void showCandidates(CharSequence candidates) {}
            public void handleChar(char c) { calls.append("char ").append((int) c).append(';'); }
            public void closeSession() {}
            public CandidateStore getComposition() { return store; }
            public boolean hasCandidates() { return false; }
            public boolean canUndo() { return false; }
        };
        StateMachine machine = StateMachine.getInstance(session, (Settings) null, CharClassifierTest.LOGGER);
        machine.init();
        return machine;
    }

    @Test
    void enterReachesEditingStateProcessAfterInit() {
        StateMachine machine = start(new Store());
        machine.handleEvent(new KeyEvent(2, 10));
        assertSame(EditingState.instance, machine.getCurrentState());
        // The Enter event finishes the composition before its code 10 reaches handleChar as a
        // character.
        assertEquals("finish;char 10;", calls.toString());
    }

    @Test
    void unsetSelectionCountsAsHidden() {
        start(new Store()).handleEvent(new KeyEvent(9, 0));
        // A store that isn't a CandidateSelection counts as hidden, so it is cleared.
        assertEquals("clear;", calls.toString());
    }

    @Test
    void shownSelectionOfTheStoreKeepsCandidates() {
        start(new ShownStore()).handleEvent(new KeyEvent(9, 0));
        assertEquals("", calls.toString());
    }
}
