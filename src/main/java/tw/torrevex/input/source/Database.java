package tw.torrevex.input.source;

/**
 * The user database: queries give a Cursor, statements are compiled once and bound again.
 */
public interface Database {
    Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit);

    Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy);

    Cursor rawQuery(String sql, String[] selectionArgs);

    void execute(String sql, Object[] bindArgs);

    void execSQL(String sql);

    SqlStatement compileStatement(String sql);

    int deleteRows(String table, String whereClause, String[] whereArgs);
}
