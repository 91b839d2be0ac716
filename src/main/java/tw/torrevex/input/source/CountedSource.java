/*
 * A candidate source over a counted range that Dictionary.readSystemWord reads from. It is
 * exhausted once start reaches end or count reaches limit. Only increment in this class raises
 * count, while start and end are public and are read by CandidateList's size estimate and symbol
 * logic.
 */
package tw.torrevex.input.source;

import tw.torrevex.candidates.CandidateList;
import tw.torrevex.candidates.Dictionary;

public final class CountedSource implements CandidateSource {
    private int count;
    public int end;
    public int limit;
    public String key;
    public int start;
    public String text;

    /**
     * The prefix is stored in text, which CandidateList may add as a single-character symbol. The
     * suffix is stored in key.
     */
    CountedSource(int limit, int start, int end, String prefix, String suffix) {
        this.limit = limit;
        this.start = start;
        this.end = end;
        this.text = prefix;
        this.key = suffix;
    }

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
        // Example: start 4, end 10, count 3, limit 3 is exhausted because count has reached limit.
        return !(this.start < this.end && this.count < this.limit);
    }

    public final void increment() {
        ++this.count;
    }

    @Override
    public final boolean fillCandidates(CandidateList candidates) {
        return Dictionary.instance.readSystemWord(this, candidates);
    }
}
