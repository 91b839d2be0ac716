package tw.torrevex.input.state;

import tw.torrevex.candidates.CharClassifier;
import tw.torrevex.candidates.Candidate;
import tw.torrevex.candidates.CandidateList;
import tw.torrevex.candidates.CandidateProvider;
import tw.torrevex.candidates.Dictionary;

/**
 * Phrase candidate state.
 * Handles phrase candidate selection and submission.
 */
public final class SuggestionState extends State {

    public static SuggestionState instance = new SuggestionState();
    private CandidateProvider candidates2;

    private SuggestionState() {}

    @Override
    final void process(KeyEvent evt) {
        clearCandidates();
        CharClassifier chCl = CharClassifier.instance;
        if (chCl.getSyllableList().isEmpty()) {
            // no syllables: show the default candidates
            candidates.setCandidates(chCl.getDefaultCandidates());
            return;
        }

        candidates2 = Dictionary.instance.createCandidateList();
        candidates2.candidateAt(0);
        if (candidates2.isEmpty()) {
            // no phrases found: reset and show the default candidates
            chCl.reset();
            candidates.setCandidates(chCl.getDefaultCandidates());
        } else {
            candidates.setCandidates(candidates2);
        }
    }

    private void clearCandidates() {
        if (candidates2 != null) {
            for (CandidateList cl2 : candidates2.getCandidateLists()) {
                cl2.clearSources();
            }
            candidates2 = null;
        }
    }

    @Override
    final State transition(KeyEvent evt, State prevState) {
        CharClassifier cc = CharClassifier.instance;

        Candidate cand = null;
        switch (evt.type) {
        case 1: {
            // a symbol typed while nothing is composed is sent directly
            final boolean isSymFlag = CharClassifier.classify((char) evt.value) >= 38;
            final boolean isEmpty = cc.getComposition().length() == 0;
            if (isSymFlag && isEmpty) {
                context.handleChar((char) evt.value);
                return this;
            }
            break;
        }

        case 10:
            cand = candidates.getCandidateAt(evt.value);
            // falls through

        case 2:
        case 9:
            if (cand == null) {
                cand = selection != null && selection.hasSelection() ?
                        selection.getSelection() : candidates.getCurrent();
            }
            if (cand != null) {
                CharSequence cs = cand.candidate;
                if (State.getOutputMode() == 2) {
                    cs = Dictionary.instance.convertToSimplified(cs);
                }
                context.commitText(cs);
                if (cs.equals("") || cs.equals("")) {
                    cc.reset();
                } else {
                    cc.accept(cand);
                }
                clearCandidates();
                return null;
            }
            return EditingState.instance;

        case 6:
            candidates.setCandidates(null);
            break;

        default:
            return null;
        }
        clearCandidates();
        return null;
    }
}
