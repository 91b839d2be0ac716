package tw.torrevex.input.source;

import tw.torrevex.candidates.CandidateList;

/**
 * One source a CandidateList pulls from, in order, until it is exhausted.
 */
public interface CandidateSource {
    boolean prepare();

    void release();

    boolean isValid();

    boolean isExhausted();

    boolean fillCandidates(CandidateList candidates);
}
