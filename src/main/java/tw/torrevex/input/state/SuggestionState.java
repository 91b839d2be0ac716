/*
 * Singleton state that offers candidates once words are committed and turns the next key into a
 * commit, a directly sent character or a null result. process fills the shared candidate display
 * from the classifier's defaults or from a fresh dictionary provider, and transition commits the
 * chosen candidate and releases that provider through clearCandidates.
 */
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
    /**
     * Provider built by the last process call, kept so its lists' sources can be cleared; null
     * when none is held.
     */
    private CandidateProvider suggestions;

    private SuggestionState() {}

    @Override
    final void process(KeyEvent evt) {
        // Sources from the previous call are cleared before a new provider is built.
        clearCandidates();
        CharClassifier classifier = CharClassifier.instance;
        if (classifier.getCommittedWords().isEmpty()) {
            // no committed words: show the default candidates
            candidates.setCandidates(classifier.getDefaultCandidates());
            return;
        }

        suggestions = Dictionary.instance.createCandidateList();
        suggestions.candidateAt(0);
        if (suggestions.isEmpty()) {
            // no phrases found: reset and show the default candidates
            classifier.reset();
            candidates.setCandidates(classifier.getDefaultCandidates());
        } else {
            candidates.setCandidates(suggestions);
        }
    }

    private void clearCandidates() {
        if (suggestions != null) {
            // Every list has its sources cleared, then the field is nulled, so a second call does
            // nothing.
            for (CandidateList list : suggestions.getCandidateLists()) {
                list.clearSources();
            }
            suggestions = null;
        }
    }

    @Override
    final State transition(KeyEvent evt, State next) {
        CharClassifier classifier = CharClassifier.instance;

        Candidate cand = null;
        switch (evt.type) {
        case 1: {
            // a symbol typed while nothing is composed is sent directly
            final boolean isSymbol = CharClassifier.classify((char) evt.value) >= 38;
            final boolean isEmpty = classifier.getComposition().length() == 0;
            // Otherwise it breaks out, clears suggestions and returns null.
            if (isSymbol && isEmpty) {
                context.handleChar((char) evt.value);
                return this;
            }
            break;
        }

        case 10:
            // evt.value indexes the shown candidates; a null result is replaced below.
            cand = candidates.getCandidateAt(evt.value);
            // falls through

        case 2:
        case 9:
            // Without an explicit pick, the window's selection, if set, wins over the list's
            // current candidate.
            if (cand == null) {
                cand = selection != null && selection.hasSelection() ?
                        selection.getSelection() : candidates.getCurrent();
            }
            if (cand != null) {
                CharSequence text = cand.candidate;
                if (State.getOutputMode() == 2) {
                    text = Dictionary.instance.convertToSimplified(text);
                }
                context.commitText(text);
                if (text.equals("") || text.equals("")) {
                    classifier.reset();
                } else {
                    classifier.accept(cand);
                }
                clearCandidates();
                return null;
            }
            // With nothing to commit, control passes to EditingState.
            return EditingState.instance;

        case 6:
            candidates.setCandidates(null);
            break;

        default:
            // Returns without clearing, so the provider stays until the next process call or
            // commit.
            return null;
        }
        clearCandidates();
        return null;
    }
}
