/*
 * Contract for one input session. It covers key and character input, composing text that is either
 * committed or finished, candidate display and lookup, and reset, undo checks and closing.
 */
package tw.torrevex.core;

import tw.torrevex.input.state.KeyEvent;
import tw.torrevex.input.candidate.CandidateStore;

public interface InputMethodSession {
    boolean isActive();

    boolean isComposing();

    void commitText(CharSequence text);

    void setComposingText(CharSequence text);

    void finishComposing();

    void reset();

    void handleKey(KeyEvent event);

    void showCandidates(CharSequence candidates);

    void handleChar(char c);

    void closeSession();

    CandidateStore getComposition();

    boolean hasCandidates();

    boolean canUndo();
}
