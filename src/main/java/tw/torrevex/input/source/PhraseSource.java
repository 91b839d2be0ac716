/*
 * A source over cached user phrase entries. prepare loads them once through
 * Dictionary.loadCachedUserPhrase, and each fill reads through readCachedUserPhrases. Reading
 * stops once cursor reaches the entry count or position reaches length.
 */
package tw.torrevex.input.source;

import java.util.List;

import tw.torrevex.core.TextUtils;
import tw.torrevex.candidates.CandidateList;
import tw.torrevex.candidates.Dictionary;
import tw.torrevex.candidates.PhraseEntry;

public final class PhraseSource implements CandidateSource {
    private boolean loaded;
    public List<String> syllables;
    public int position;
    public List<PhraseEntry> entries;
    public int cursor;
    public char[][] codes;
    private int length;
    public String key;
    public String phrase;

    PhraseSource(List<String> syllables, String phrase, int length) {
        this.syllables = syllables;
        // The syllables are joined with no delimiter, e.g. ["ni", "hao"] gives "nihao".
        this.key = TextUtils.join("", syllables);
        this.phrase = phrase;
        this.length = length;
    }

    @Override
    public final boolean prepare() {
        // After the first call, prepare reports true even if the load failed. CandidateList
        // already drops a source on its first false.
        if (loaded)
            return true;
        boolean result = Dictionary.instance.loadCachedUserPhrase(this);
        loaded = true;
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
        // entries must be set, normally by the load in prepare, before this is called.
        return !(cursor < this.entries.size() && this.position < this.length);
    }

    @Override
    public final boolean fillCandidates(CandidateList candidates) {
        return Dictionary.instance.readCachedUserPhrases(this, candidates);
    }
}
