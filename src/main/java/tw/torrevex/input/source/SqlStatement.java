package tw.torrevex.input.source;

/**
 * A compiled statement of the Database; parameters are 1-based.
 */
public interface SqlStatement {
    void bindLong(int index, long value);

    void bindString(int index, String value);

    void bindNull(int index);

    void execute();

    void reset();

    void close();
}
