package tw.torrevex.input.candidate;

import tw.torrevex.candidates.Candidate;

/**
 * The selection shown in the candidate window.
 */
public interface CandidateSelection {
    boolean isVisible();

    boolean hasSelection();

    Candidate getSelection();
}
