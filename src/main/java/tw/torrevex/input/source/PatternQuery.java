package tw.torrevex.input.source;

import tw.torrevex.candidates.CandidateList;
import tw.torrevex.candidates.Dictionary;

public final class PatternQuery extends BaseQuery {
    public String word;
    private String pattern;

    /**
     * Same query fields as PhraseQuery, plus word; a limit of 0 means no limit.
     */
    PatternQuery(String pattern, String word, Database database, boolean exact, String input, String[] inputs, String prefix, String[] excludes, String suffix, String separator, String trailer, int limit) {
        this.pattern = pattern;
        this.word = word;
        this.database = database;
        this.exact = exact;
        this.input = input;
        this.inputs = inputs;
        this.prefix = prefix;
        this.excludes = excludes;
        this.suffix = suffix;
        this.separator = separator;
        this.trailer = trailer;
        this.count = limit;
    }

    /**
     * Unlike PhraseQuery, this returns the dictionary result, so its matches count toward usage in
     * CandidateList.
     */
    @Override
    public final boolean fillCandidates(CandidateList callback) {
        return Dictionary.instance.readUserPhrase(this, this.pattern, callback);
    }
}
