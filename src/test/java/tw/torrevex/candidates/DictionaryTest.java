/*
 * Checks each source and query that QueryFactory builds against the Dictionary singleton: the test
 * prepares it, lets it fill a fresh CandidateList and looks for the expected candidates. open
 * installs a host whose database is RowsDatabase, which answers every query with the static rows,
 * so tests that use it set rows first. asyncEnabled is cleared before the Dictionary is opened.
 * One test swaps the host and restores it in its finally block.
 */
package tw.torrevex.candidates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tw.torrevex.core.Logger;
import tw.torrevex.input.source.Cursor;
import tw.torrevex.input.source.Database;
import tw.torrevex.input.source.PatternQuery;
import tw.torrevex.input.source.PhraseQuery;
import tw.torrevex.input.source.PhraseSource;
import tw.torrevex.input.source.QueryFactory;
import tw.torrevex.input.source.RangeSource;
import tw.torrevex.input.source.SqlStatement;
import tw.torrevex.input.source.WordSource;

/**
 * The sources and queries reach the Dictionary's readers on the shipped data in dist/Resources.
 */
class DictionaryTest {
    /**
     * Read each time RowsDatabase.query runs, so a cursor sees the rows set before its query, not
     * any set later.
     */
    static String[][] rows;

    /**
     * Also called at the end of failedUserDatabaseOpenOpensTheDictionaryFilesOnce to put this host
     * back after the singleton was closed and rebuilt.
     */
    @BeforeAll
    static void open() {
        Dictionary.asyncEnabled = false;
        Dictionary.getInstance(null, new DictionaryHost() {
            public Logger getLogger() {
                return CharClassifierTest.LOGGER;
            }
            public File getDictionaryDir() {
                return new File("dist/Resources/Dictionary");
            }
            public void initialize() {}
            public void release() {}
            public Database getDatabase() {
                return new RowsDatabase();
            }
            public CharMapper getCharMapper() {
                return null;
            }
        }).ensureOpen();
    }

    static CandidateList newList() {
        // A new provider per list keeps one test's candidates out of the next.
        return new CandidateList(Dictionary.instance, new CandidateProvider());
    }

    static Candidate of(String text) {
        // The tests find candidates by equality, so equal text must yield equal candidates.
        return CandidateFactory.create(text);
    }

    @Test
    void wordSourceReadsSuggestions() {
        WordSource source = QueryFactory.createSuggestionQuery("你");
        CandidateList list = newList();
        assertTrue(source.prepare());
        assertTrue(source.fillCandidates(list));
        assertTrue(list.contains(of("好")));
    }

    @Test
    void wordSourceWithoutSuggestionsFailsToPrepare() {
        // prepare alone reports the missing suggestions by returning false, before any fill.
        assertFalse(QueryFactory.createSuggestionQuery("泥").prepare());
    }

    @Test
    void rangeSourceReadsPhrases() {
        // Full readings narrow the initials ㄋㄏ: 你會 shares both initials but reads ㄏㄨㄟˋ, not ㄏㄠˇ,
        // so it is left out.
        RangeSource source = QueryFactory.createRangeSource(Arrays.asList("ㄋㄧˇ", "ㄏㄠˇ"), "ㄋㄏ", 3);
        CandidateList list = newList();
        assertTrue(source.prepare());
        assertTrue(source.fillCandidates(list));
        assertTrue(list.contains(of("你好")));
        assertFalse(list.contains(of("你會")));
    }

    @Test
    void rangeSourceStopsAtItsLimitNotAtItsEntrySize() {
        // With limit 1 and the list already holding 一, one added candidate makes size 2, and the
        // source then reports exhausted.
        RangeSource source = QueryFactory.createRangeSource(Arrays.asList("ㄋ", "ㄏ"), "ㄋㄏ", 1);
        CandidateList list = newList();
        list.add(of("一"));
        assertTrue(source.prepare());
        assertTrue(source.fillCandidates(list));
        assertEquals(2, list.size());
        assertTrue(source.isExhausted());
    }

    @Test
    void phraseSourceReadsEntriesAndCountsTowardItsLimit() {
        PhraseSource source = QueryFactory.createCachedQuery(Arrays.asList("ㄋㄧˇ", "ㄏㄠˇ"), "ㄋㄏ", 1);
        // prepare returns false here, so the two entries are set directly; with a limit of 1 the
        // source is exhausted after one fill.
        assertFalse(source.prepare());
        source.entries = Arrays.asList(
                new PhraseEntry("你好", new char[][]{CharClassifier.toCodes("ㄋㄧˇ"), CharClassifier.toCodes("ㄏㄠˇ")}, 'U'),
                new PhraseEntry("妳好", new char[][]{CharClassifier.toCodes("ㄋㄧˇ"), CharClassifier.toCodes("ㄏㄠˇ")}, 'U'));
        CandidateList list = newList();
        assertTrue(source.fillCandidates(list));
        assertTrue(list.contains(of("你好")));
        assertTrue(source.isExhausted());
    }

    @Test
    void countedSourceReadsWordsOfAnInitial() {
        CandidateList list = newList();
        Dictionary.instance.queryCandidates("ㄋ", 3, list);
        // contains(getCandidate(0)) fails if nothing was added, so it checks that the query
        // produced a first candidate.
        assertTrue(list.contains(list.getCandidate(0)));
        assertTrue(list.contains(of("你")));
    }

    @Test
    void patternQueryReadsUserPhraseRows() {
        rows = new String[][]{{"你們", "ㄧ", "", "ˇ", "", "ㄣ", "˙", "U"}};
        CandidateList list = newList();
        // RowsDatabase ignores the table and the other query arguments, so the query reads the
        // single row set above.
        PatternQuery query = QueryFactory.createPatternQuery("ㄋㄇ", "ㄋㄧˇㄇㄣ˙", new RowsDatabase(), true,
                "user_phrase_2", null, null, null, null, null, null, 3);
        assertTrue(query.prepare());
        assertTrue(query.fillCandidates(list));
        assertTrue(list.contains(of("你們")));
    }

    @Test
    void phraseQueryOffersTheRestOfLongerUserPhrases() {
        rows = new String[][]{{"中國人"}};
        CandidateList list = newList();
        PhraseQuery query = QueryFactory.createUserPhraseQuery("中國", new RowsDatabase(), true, "user_phrase",
                null, null, null, null, null, null, 0);
        assertTrue(query.prepare());
        // fillCandidates returns false, yet the remainder 人 of the stored 中國人 is still added after
        // the typed 中國.
        assertFalse(query.fillCandidates(list));
        assertTrue(list.contains(of("人")));
    }

    @Test
    void textQueryReadsUserWordRows() {
        rows = new String[][]{{"妳", "ㄋㄧˇ"}};
        // The cursor is put on its first row before the text query reads it; 妳 with ㄋㄧˇ matches
        // the initial ㄋ.
        Cursor cursor = new RowsDatabase().query(true, "user_word", null, null, null, null, null, null, null);
        cursor.moveToFirst();
        CandidateList list = newList();
        assertTrue(QueryFactory.createTextQuery(cursor, "ㄋ").fillCandidates(list));
        assertTrue(list.contains(of("妳")));
    }

    @Test
    void failedUserDatabaseOpenOpensTheDictionaryFilesOnce() {
        // The singleton is closed and rebuilt on a host whose initialize throws, standing for a
        // user database that cannot be opened.
        Dictionary.instance.close();
        Dictionary.getInstance(null, new DictionaryHost() {
            public Logger getLogger() { return CharClassifierTest.LOGGER; }
            public File getDictionaryDir() { return new File("dist/Resources/Dictionary"); }
            public void initialize() throws IOException { throw new IOException("cannot open"); }
            public void release() {}
            public Database getDatabase() { return null; }
            public CharMapper getCharMapper() { return null; }
        });
        try {
            Dictionary.instance.ensureOpen();
            // The descriptor count after the first ensureOpen is the baseline, and two more calls
            // must not add to it. Reading /proc/self/fd needs a procfs, as on Linux.
            int open = new File("/proc/self/fd").list().length;
            Dictionary.instance.ensureOpen();
            Dictionary.instance.ensureOpen();
            assertEquals(open, new File("/proc/self/fd").list().length);
        } finally {
            // Closing and calling open restores the RowsDatabase host for the remaining tests,
            // whether or not the assertions passed.
            Dictionary.instance.close();
            open();
        }
    }

    @Test
    void candidateProviderCountsFrontCandidatesAndReadsNewListsAfterClear() {
        CandidateProvider shown = new CandidateProvider();
        shown.add(of("你"));
        assertEquals(1, shown.size());
        assertEquals(of("你"), shown.get(0));

        shown = new CandidateProvider();
        CandidateList list = newList();
        list.add(of("好"));
        // addAll copies from the list; after clear, the provider reads the new list's candidates
        // starting at index 0.
        shown.addAll(list);
        assertEquals(of("好"), shown.get(0));
        shown.clear();
        list = newList();
        list.add(of("們"));
        shown.addAll(list);
        assertEquals(of("們"), shown.get(0));
    }

    /** Answers every query with the rows the test set. */
    static final class RowsDatabase implements Database {
        public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
            final List<String[]> data = Arrays.asList(rows);
            return new Cursor() {
                // Starts before the first row. moveToFirst sets 0 and reports whether any row
                // exists, and moveToNext advances and is true while a row remains.
                int row = -1;
                public boolean moveToFirst() { row = 0; return !data.isEmpty(); }
                public boolean moveToNext() { return ++row < data.size(); }
                public boolean isAfterLast() { return row >= data.size(); }
                public boolean isValid() { return true; }
                public String getString(int column) { return data.get(row)[column]; }
                // Values are stored as strings, so getInt parses them and throws
                // NumberFormatException on non-numeric text.
                public int getInt(int column) { return Integer.parseInt(getString(column)); }
                public void close() {}
            };
        }
        public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
            return query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
        }
        /**
         * Raw SQL and every write throw UnsupportedOperationException, so a test passes only if
         * the code under test keeps to query.
         */
        public Cursor rawQuery(String sql, String[] selectionArgs) { throw new UnsupportedOperationException(); }
        public void execute(String sql, Object[] bindArgs) { throw new UnsupportedOperationException(); }
        public void execSQL(String sql) { throw new UnsupportedOperationException(); }
        public SqlStatement compileStatement(String sql) { throw new UnsupportedOperationException(); }
        public int deleteRows(String table, String whereClause, String[] whereArgs) { throw new UnsupportedOperationException(); }
    }
}
