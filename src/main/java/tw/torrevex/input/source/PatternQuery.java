/*
 * A database-backed source. Its fill step hands itself and its stored pattern to
 * Dictionary.readUserPhrase. The inherited BaseQuery logic runs the query lazily from the table,
 * selection, grouping, ordering and limit given to the constructor.
 */
package tw.torrevex.input.source;

import tw.torrevex.candidates.CandidateList;
import tw.torrevex.candidates.Dictionary;

public final class PatternQuery extends BaseQuery {
    public String word;
    private String pattern;

    PatternQuery(String pattern, String word, Database database, boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, int limit) {
        this.pattern = pattern;
        this.word = word;
        this.database = database;
        this.distinct = distinct;
        this.table = table;
        this.columns = columns;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.groupBy = groupBy;
        this.having = having;
        this.orderBy = orderBy;
        this.limit = limit;
    }

    @Override
    public final boolean fillCandidates(CandidateList callback) {
        return Dictionary.instance.readUserPhrase(this, this.pattern, callback);
    }
}
