package tw.torrevex.input.source;

/**
 * Source backed by a Cursor from Database.query, created lazily and dropped again by
 * release.
 */
public abstract class BaseQuery implements CandidateSource {
    public boolean exact;
    public String[] excludes;
    public String[] inputs;
    public String input;
    public int count;
    public String prefix;
    public String suffix;
    public String separator;
    public Cursor matcher;
    public Database database;
    public String trailer;

    private boolean createMatcher() {
        try {
            // A count of 0 passes an empty limit string.
            String limitStr = (this.count == 0) ? "" : String.valueOf(this.count);
            this.matcher = this.database.query(this.exact, this.input, this.inputs, this.prefix, this.excludes, this.suffix, this.separator, this.trailer, limitStr);
            return true;
        } catch (Exception e) {
            // Any query failure reports false and leaves matcher as it was.
            return false;
        }
    }

    /**
     * Idempotent once a matcher exists; the first successful call also moves it onto its first
     * row.
     */
    @Override
    public final boolean prepare() {
        if (this.matcher != null)
            return true;
        if (!createMatcher())
            return false;
        return advance();
    }

    public final boolean advance() {
        if (this.matcher == null && !createMatcher())
            return false;
        return this.matcher.moveToNext();
    }

    /**
     * Steps the matcher to its next row; CandidateList calls it after each fill. With no matcher
     * yet, the source counts as valid.
     */
    @Override
    public final boolean isValid() {
        if (this.matcher != null)
            return this.matcher.moveToNext();
        return true;
    }

    /**
     * Needs a matcher, so prepare must have succeeded first.
     */
    @Override
    public final boolean isExhausted() {
        return this.matcher.isAfterLast();
    }

    public final String getValue(int index) {
        return this.matcher.getString(index);
    }

    /**
     * Setting matcher to null lets a later prepare or advance query again.
     */
    @Override
    public final void release() {
        if (this.matcher != null) {
            this.matcher.close();
            this.matcher = null;
        }
    }
}
