/*
 * A source over system phrase entries between low and high, bounds included. prepare fills the
 * range fields once through Dictionary.fillRangeSource, and each fill reads through
 * readSystemPhrases. The key is the syllables joined with no delimiter.
 */
package tw.torrevex.input.source;

import java.util.List;

import tw.torrevex.core.TextUtils;
import tw.torrevex.candidates.CandidateList;
import tw.torrevex.candidates.Dictionary;

public final class RangeSource implements CandidateSource {
    private boolean loaded;
    public List<String> syllables;
    public int low;
    public int high;
    public int index;
    public short[] weights;
    public int start;
    private int length;
    public int entrySize;
    public String key;
    public String phrase;

    RangeSource(List<String> syllables, String phrase, int length) {
        this.syllables = syllables;
        this.key = TextUtils.join("", syllables);
        this.phrase = phrase;
        this.length = length;
    }

    @Override
    public final boolean prepare() {
        // Later calls return true even if the first fill failed.
        if (this.loaded)
            return true;
        boolean result = Dictionary.instance.fillRangeSource(this);
        this.loaded = true;
        return result;
    }

    @Override
    public final void release() {}

    @Override
    public final boolean isValid() {
        return true;
    }

    @Override
    public final boolean isExhausted() {
        // Exhausted once low passes high or index reaches length, e.g. low 5 with high 4 is
        // exhausted.
        return !(this.low <= this.high && this.index < this.length);
    }

    @Override
    public final boolean fillCandidates(CandidateList candidates) {
        Dictionary dictionary = Dictionary.instance;
        // size() includes the estimate, so this branch runs only when both the estimate and the
        // fetched count are at most zero. It makes up to four reads, stops at the first false,
        // then sorts. Sorting reorders only if some candidate is unpinned. Example: reads
        // returning true, true, false give true after two additions.
        if (candidates.size() <= 0) {
            int retries = 0;
            boolean result = false;
            while (retries < 4 &&
                dictionary.readSystemPhrases(this, this.phrase, candidates))
            {
                result = true;
                retries++;
            }
            candidates.sort();
            return result;
        } else {
            // A non-empty list gets one read per call.
            return dictionary.readSystemPhrases(this, this.phrase, candidates);
        }
    }
}
