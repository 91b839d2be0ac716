/*
 * Static factory that lets code outside this package build its source and query objects: each
 * method passes its arguments, in the same order and unchanged, to one constructor and returns the
 * new object, so every call gives a fresh instance.
 */
package tw.torrevex.input.source;

import java.util.List;

/**
 * Builds the sources for the dictionary, whose constructors are package-private.
 */
public final class QueryFactory {
    /**
     * No instances; the class holds only static methods.
     */
    private QueryFactory() {}

    public static RangeSource createRangeSource(List<String> syllables, String phrase, int length) {
        return new RangeSource(syllables, phrase, length);
    }

    /**
     * Method names do not follow the built types: this returns a PhraseSource,
     * createSuggestionQuery a WordSource, createWordQuery a CountedSource.
     */
    public static PhraseSource createCachedQuery(List<String> syllables, String phrase, int length) {
        return new PhraseSource(syllables, phrase, length);
    }

    /**
     * The limit is taken here as an int, while Database.query takes its limit as a String.
     */
    public static PatternQuery createPatternQuery(String pattern, String word, Database database, boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, int limit) {
        return new PatternQuery(pattern, word, database, distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public static PhraseQuery createUserPhraseQuery(String query, Database database, boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, int limit) {
        return new PhraseQuery(query, database, distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public static WordSource createSuggestionQuery(String word) {
        return new WordSource(word);
    }

    public static CountedSource createWordQuery(int limit, int start, int end, String prefix, String suffix) {
        return new CountedSource(limit, start, end, prefix, suffix);
    }

    public static FallbackQuery createTextQuery(Cursor cursor, String fallbackWord) {
        return new FallbackQuery(cursor, fallbackWord);
    }
}
