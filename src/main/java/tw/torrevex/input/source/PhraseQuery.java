package tw.torrevex.input.source;

import tw.torrevex.candidates.CandidateList;
import tw.torrevex.candidates.Dictionary;

public final class PhraseQuery extends BaseQuery {
    private String query;

    /**
     * limit is stored in count, where 0 means no limit string is passed.
     */
    PhraseQuery(String query, Database database, boolean exact, String input, String[] inputs, String prefix, String[] excludes, String suffix, String separator, String trailer, int limit) {
        this.query = query;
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
     * Always returns false, whatever the dictionary reports, so CandidateList never counts usage
     * for what this source adds.
     */
    @Override
    public final boolean fillCandidates(CandidateList callback) {
        Dictionary.instance.readUserSuggestedCandidateWithPrefix(this, this.query, callback.getProvider(), callback);
        return false;
    }
}
