package tw.torrevex.input.candidate;

import java.util.List;

import tw.torrevex.candidates.Candidate;

/**
 * Interface for a store of candidates. Provides access to candidate entries.
 */
public interface CandidateStore {

    void setCandidates(List<Candidate> candidates);

    List<Candidate> getCandidates();

    void clear();

    boolean hasCandidateAt(int i);

    Candidate getCurrent();

    Candidate getCandidateAt(int i);

    boolean isSelectedAt(int i);
}
