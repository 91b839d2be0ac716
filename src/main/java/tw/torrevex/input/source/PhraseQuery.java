/*
 * A database-backed source whose fill step passes itself, its query text and the list's provider
 * to Dictionary.readUserSuggestedCandidateWithPrefix. The inherited BaseQuery cursor handling
 * decides preparation and exhaustion.
 */
package tw.torrevex.input.source;

import tw.torrevex.candidates.CandidateList;
import tw.torrevex.candidates.Dictionary;

public final class PhraseQuery extends BaseQuery {
    private String query;

    /**
     * A limit of 0 means no limit string is passed.
     */
    PhraseQuery(String query, Database database, boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, int limit) {
        this.query = query;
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
        Dictionary.instance.readUserSuggestedCandidateWithPrefix(this, this.query, callback.getProvider(), callback);
        // Always false, so CandidateList never counts usage for candidates added here. Exhaustion
        // still follows the cursor, which isValid steps after each fill.
        return false;
    }
}
