/*
 * Adapts sqlite4java to the Database, Cursor and SqlStatement interfaces in one class: the public
 * constructor opens a file as the database, and each query, rawQuery or compileStatement returns a
 * new instance sharing that connection and holding one prepared statement. A null statement marks
 * the database role, which close() uses to choose between disposing the statement or the
 * connection. Past the file constructor, which declares SQLiteException, each such exception is
 * rethrown as IllegalStateException keeping its message and cause.
 */
package tw.torrevex.macos.db;

import java.io.File;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteException;
import com.almworks.sqlite4java.SQLiteStatement;

import tw.torrevex.input.source.Cursor;
import tw.torrevex.input.source.Database;
import tw.torrevex.input.source.SqlStatement;

/**
 * The user database on sqlite4java. The instance opened on a file is the Database; queries and
 * compiled statements come back as instances wrapping one prepared statement, as Cursor or
 * SqlStatement. SQLite errors are passed on unchecked. sqlite4java confines a connection to the
 * thread that opened it.
 */
public final class SqliteDictionary implements Database, Cursor, SqlStatement {
    private final SQLiteConnection connection;
    private final SQLiteStatement statement;

    /**
     * open(false) opens an existing file without creating one; statement stays null to mark this
     * as the database instance.
     */
    public SqliteDictionary(File file) throws SQLiteException {
        this.connection = new SQLiteConnection(file);
        this.statement = null;
        this.connection.open(false);
    }

    /**
     * Binds args by position from 1: null binds NULL, Long or Integer bind as integers, and
     * anything else binds its toString text, so a Double binds as text.
     */
    private SqliteDictionary(SQLiteConnection connection, String sql, Object[] args) {
        this.connection = connection;
        try {
            this.statement = connection.prepare(sql);
            for (int i = 0; args != null && i < args.length; ++i) {
                if (args[i] == null) this.statement.bindNull(i + 1);
                else if (args[i] instanceof Long || args[i] instanceof Integer)
                    this.statement.bind(i + 1, ((Number) args[i]).longValue());
                else this.statement.bind(i + 1, args[i].toString());
            }
        } catch (SQLiteException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    // Database

    @Override
    public final Cursor query(boolean distinct, String table, String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        // Parts are spliced in as text, so only selectionArgs are bound. For example columns
        // {"a","b"}, table t, selection "x=?", args {"1"} and limit "5" give "SELECT a,b FROM t
        // WHERE x=? LIMIT ?" bound to "1" then 5.
        StringBuilder sql = new StringBuilder("SELECT ");
        if (distinct) sql.append("DISTINCT ");
        sql.append(columns == null || columns.length == 0 ? "*" : String.join(",", columns));
        sql.append(" FROM ").append(table);
        if (selection != null && !selection.isEmpty()) sql.append(" WHERE ").append(selection);
        if (groupBy != null && !groupBy.isEmpty()) sql.append(" GROUP BY ").append(groupBy);
        if (having != null && !having.isEmpty()) sql.append(" HAVING ").append(having);
        if (orderBy != null && !orderBy.isEmpty()) sql.append(" ORDER BY ").append(orderBy);
        if (limit == null || limit.isEmpty())
            return this.rawQuery(sql.toString(), selectionArgs);
        // The limit becomes the last bound parameter; Long.valueOf makes it bind as an integer and
        // throws NumberFormatException on non-numeric text.
        Object[] args = new Object[selectionArgs == null ? 1 : selectionArgs.length + 1];
        if (selectionArgs != null) System.arraycopy(selectionArgs, 0, args, 0, selectionArgs.length);
        args[args.length - 1] = Long.valueOf(limit);
        return new SqliteDictionary(this.connection, sql.append(" LIMIT ?").toString(), args);
    }

    @Override
    public final Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        return this.query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    @Override
    public final Cursor rawQuery(String sql, String[] selectionArgs) {
        return new SqliteDictionary(this.connection, sql, selectionArgs);
    }

    @Override
    public final void execute(String sql, Object[] bindArgs) {
        // Runs the statement once and closes it even when execution throws.
        SqliteDictionary statement = new SqliteDictionary(this.connection, sql, bindArgs);
        try {
            statement.execute();
        } finally {
            statement.close();
        }
    }

    @Override
    public final void execSQL(String sql) {
        try {
            this.connection.exec(sql);
        } catch (SQLiteException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public final SqlStatement compileStatement(String sql) {
        // Nothing is bound yet; the caller binds, then calls execute, possibly many times.
        return new SqliteDictionary(this.connection, sql, null);
    }

    @Override
    public final int deleteRows(String table, String whereClause, String[] whereArgs) {
        String sql = "DELETE FROM " + table;
        if (whereClause != null && !whereClause.isEmpty()) sql += " WHERE " + whereClause;
        this.execute(sql, whereArgs);
        try {
            // getChanges reports rows changed by the latest statement on the connection, which is
            // the DELETE just run.
            return this.connection.getChanges();
        } catch (SQLiteException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    // Cursor: a fresh cursor sits before the first row

    @Override
    public final boolean moveToFirst() {
        try {
            // Rewinding a stepped statement, with bindings kept, lets moveToFirst be called again;
            // step returns false on an empty result.
            if (this.statement.hasStepped()) this.statement.reset(false);
            return this.statement.step();
        } catch (SQLiteException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public final boolean moveToNext() {
        try {
            return this.statement.step();
        } catch (SQLiteException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public final boolean isAfterLast() {
        // False before the first step; true once stepping has run past the last row.
        return this.statement.hasStepped() && !this.statement.hasRow();
    }

    @Override
    public final String getString(int column) {
        try {
            // Column indexes here start at 0, unlike bind indexes, which start at 1.
            return this.statement.columnString(column);
        } catch (SQLiteException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public final int getInt(int column) {
        try {
            return this.statement.columnInt(column);
        } catch (SQLiteException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Closes the statement of a cursor or compiled statement, or the connection of the database. */
    @Override
    public final void close() {
        // Closing a cursor or compiled statement leaves the shared connection open; only the
        // database instance disposes it.
        if (this.statement != null) this.statement.dispose();
        else this.connection.dispose();
    }

    // SqlStatement: parameters are 1-based and stay bound until replaced

    @Override
    public final void bindLong(int index, long value) {
        try {
            this.statement.bind(index, value);
        } catch (SQLiteException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public final void bindString(int index, String value) {
        try {
            this.statement.bind(index, value);
        } catch (SQLiteException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public final void bindNull(int index) {
        try {
            this.statement.bindNull(index);
        } catch (SQLiteException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Runs the statement to its end and resets it for the next run, keeping the bindings. */
    @Override
    public final void execute() {
        try {
            // stepThrough steps until no rows remain; reset(false) then rewinds for the next run
            // with the same bindings.
            this.statement.stepThrough();
            this.statement.reset(false);
        } catch (SQLiteException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public final void reset() {
        try {
            this.statement.reset(false);
        } catch (SQLiteException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
