/*
 * A source of suggested phrases for a word prefix. prepare resolves an index once through
 * Dictionary.lookupSuggestedPhraseIdx, and each fill reads through
 * readSystemSuggestedCandidateWithPrefix with the list's provider.
 */
package tw.torrevex.input.source;

import tw.torrevex.candidates.CandidateList;
import tw.torrevex.candidates.Dictionary;

public final class WordSource implements CandidateSource {
    private boolean resolved;
    public boolean exhausted;
    public String word;
    public boolean started;
    public int offset;
    public int linkCount;
    public int readCount;
    public int lastLinkOffset;

    /**
     * Only the word is set here. exhausted starts false and no method in this class sets it.
     */
    WordSource(String word) {
        this.word = word;
    }

    @Override
    public final boolean prepare() {
        // Once resolved, prepare returns true even if the lookup failed.
        if (this.resolved)
            return true;
        boolean result = Dictionary.instance.lookupSuggestedPhraseIdx(this);
        this.resolved = true;
        return result;
    }

    @Override
    public final void release() {}

    @Override
    public final boolean isValid() {
        return true;
    }

    /**
     * Exhaustion depends only on the exhausted flag. While it is false, CandidateList keeps
     * filling from this source until the requested index exists.
     */
    @Override
    public final boolean isExhausted() {
        return this.exhausted;
    }

    @Override
    public final boolean fillCandidates(CandidateList candidates) {
        return Dictionary.instance.readSystemSuggestedCandidateWithPrefix(this, this.word, candidates.getProvider(), candidates);
    }
}
