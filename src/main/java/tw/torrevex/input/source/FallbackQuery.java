package tw.torrevex.input.source;

import tw.torrevex.candidates.CandidateList;
import tw.torrevex.candidates.Dictionary;

public final class FallbackQuery extends BaseQuery {
    public String fallbackWord;

    /**
     * Takes an existing cursor, so prepare skips the query. With no database set, a later
     * re-query reports false.
     */
    FallbackQuery(Cursor cursor, String fallbackWord) {
        this.cursor = cursor;
        this.fallbackWord = fallbackWord;
    }

    @Override
    public final boolean fillCandidates(CandidateList candidates) {
        return Dictionary.instance.addFallbackCandidate(this, candidates);
    }
}
