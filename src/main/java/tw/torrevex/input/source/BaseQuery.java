package tw.torrevex.input.source;

/**
 * Source backed by a Cursor from Database.query, created lazily and dropped again by
 * release.
 */
public abstract class BaseQuery implements CandidateSource {
    public boolean distinct;
    public String[] selectionArgs;
    public String[] columns;
    public String table;
    public int limit;
    public String selection;
    public String groupBy;
    public String having;
    public Cursor cursor;
    public Database database;
    public String orderBy;

    private boolean createCursor() {
        try {
            // A limit of 0 passes an empty limit string.
            String limitStr = (this.limit == 0) ? "" : String.valueOf(this.limit);
            this.cursor = this.database.query(this.distinct, this.table, this.columns, this.selection, this.selectionArgs, this.groupBy, this.having, this.orderBy, limitStr);
            return true;
        } catch (Exception e) {
            // Any query failure reports false and leaves cursor as it was.
            return false;
        }
    }

    /**
     * Idempotent once a cursor exists; the first successful call also moves it onto its first
     * row.
     */
    @Override
    public final boolean prepare() {
        if (this.cursor != null)
            return true;
        if (!createCursor())
            return false;
        return advance();
    }

    public final boolean advance() {
        if (this.cursor == null && !createCursor())
            return false;
        return this.cursor.moveToNext();
    }

    /**
     * Steps the cursor to its next row; CandidateList calls it after each fill. With no cursor
     * yet, the source counts as valid.
     */
    @Override
    public final boolean isValid() {
        if (this.cursor != null)
            return this.cursor.moveToNext();
        return true;
    }

    /**
     * Needs a cursor, so prepare must have succeeded first.
     */
    @Override
    public final boolean isExhausted() {
        return this.cursor.isAfterLast();
    }

    public final String getValue(int index) {
        return this.cursor.getString(index);
    }

    /**
     * Setting cursor to null lets a later prepare or advance query again.
     */
    @Override
    public final void release() {
        if (this.cursor != null) {
            this.cursor.close();
            this.cursor = null;
        }
    }
}
