/*
 * Singleton state that commits a chosen candidate. StateMachine calls transition first and then
 * process on whichever state it settles on. Types 1 and 2 commit the current candidate when the
 * list is non-empty and the key is a space or of type 2. Types 9 and 10 commit the current
 * candidate or the one at the event's value. Every commit here moves on to SuggestionState.
 */
package tw.torrevex.input.state;

import java.util.List;

import tw.torrevex.candidates.Candidate;
import tw.torrevex.candidates.CharClassifier;
import tw.torrevex.candidates.Dictionary;

public final class CandidateState extends State {
    public static CandidateState instance = new CandidateState();

    private CandidateState() {
    }

    @Override
    final void process(KeyEvent keyEvent) {
        switch (keyEvent.type) {
        // Type 8 keys go straight to the session; every other type does nothing in this state's
        // process.
        case 8: {
            context.handleKey(keyEvent);
            return;
        }

        default:
            return;
        }
    }

    @Override
    final State transition(KeyEvent keyevent, State next) {
        switch (keyevent.type) {
        case 1:
        case 2: {
            char mChar = (char) keyevent.value;
            boolean isSpaceKey = mChar == ' ';
            List candDataList = candidates.getCandidates();
            // Example: a space with three candidates commits the current one, while a letter goes
            // to ComposingState without committing anything.
            if (candDataList.size() > 0 && (isSpaceKey || keyevent.type == 2)) {
                commitCandidate(candidates.getCurrent());
                return SuggestionState.instance;
            }
            return ComposingState.instance;
        }

        case 6: {
            return SuggestionState.instance;
        }

        case 9: {
            commitCandidate(candidates.getCurrent());
            return SuggestionState.instance;
        }

        case 10: {
            commitCandidate(candidates.getCandidateAt(keyevent.value));
            return SuggestionState.instance;
        }

        default:
            // Returning null keeps the next state that StateMachine already picked from its table.
            return null;
        }
    }

    private static void commitCandidate(Candidate targetCandidate) {
        CharSequence commitText = targetCandidate.candidate;
        // In language 2 the text is converted before it is committed, and the
        // comparisons below see the converted text.
        if (State.getOutputMode() == 2)
            commitText = Dictionary.instance.convertToSimplified(commitText);

        context.commitText(commitText);
        // The session is reset only after the text is committed.
        context.reset();

        CharClassifier classifier = CharClassifier.instance;
        // Only when the committed text is neither of these two marks does the classifier accept
        // the candidate; either mark clears it instead.
        if (!commitText.equals("！") && !commitText.equals("？")) {
            classifier.accept(targetCandidate);
            return;
        }
        classifier.clear();
    }
}
