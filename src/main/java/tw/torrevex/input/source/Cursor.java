package tw.torrevex.input.source;

/**
 * Rows of a Database query. A fresh cursor sits before the first row; columns are 0-based.
 */
public interface Cursor {
    boolean moveToFirst();

    boolean moveToNext();

    boolean isAfterLast();

    String getString(int column);

    int getInt(int column);

    void close();
}
