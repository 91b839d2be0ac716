package tw.torrevex.input.source;

import java.util.List;

import tw.torrevex.candidates.CandidateList;

/**
 * Syllables queried as phrases; CandidateList consumes it whole instead of filling from it.
 */
public final class PhraseListSource implements CandidateSource {
    public List<String> phrases;

    @Override
    public final boolean prepare() {
        return true;
    }

    @Override
    public final void release() {}

    @Override
    public final boolean isValid() {
        return true;
    }

    @Override
    public final boolean isExhausted() {
        return true;
    }

    @Override
    public final boolean fillCandidates(CandidateList candidates) {
        return false;
    }
}
