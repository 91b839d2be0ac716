/*
 * Tests SqliteDictionary against a copy of the shipped user dictionary database: statements
 * compiled once and executed again, the three query forms with their cursors, deletion counts, and
 * quoted text passed as bound values. Each test copies the file into its own temporary folder, so
 * writes never reach the shipped file.
 */
package tw.torrevex.macos.db;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tw.torrevex.input.source.Cursor;
import tw.torrevex.input.source.SqlStatement;

class SqliteDictionaryTest {
    @TempDir
    Path dir;

    private SqliteDictionary open() throws Exception {
        File db = dir.resolve("user_words_phrases.db").toFile();
        // The copy needs a fresh target: Files.copy without options fails if the file exists, and
        // each test gets a new temporary folder.
        Files.copy(new File("dist/Resources/Dictionary/user_words_phrases.db").toPath(), db.toPath());
        return new SqliteDictionary(db);
    }

    @Test
    void runsTheEnginesStatementsAndQueriesOnTheShippedDatabase() throws Exception {
        SqliteDictionary db = open();
        // compiled once, bound and executed again (Dictionary.addUserPhrase)
        SqlStatement insert = db.compileStatement("INSERT INTO user_phrase VALUES (?,?,?,?)");
        insert.bindString(1, "你好");
        insert.bindLong(2, 7);
        insert.bindLong(3, 1);
        insert.bindNull(4);
        insert.execute();
        // Only parameters 1, 2 and 4 are rebound here, and the query below finds 再見 under
        // usage_cnt=1, so that test expects the third binding to carry over from the first
        // execute.
        insert.bindString(1, "再見");
        insert.bindLong(2, 9);
        insert.bindString(4, "U");
        insert.execute();
        insert.close();
        db.execute("UPDATE user_phrase SET type=? where phrase=?", new Object[] {"C", "你好"});

        // With both rows matching, time_grid DESC puts 再見 (9) before 你好 (7) and the limit "1"
        // keeps only it, so the next move finds no row.
        Cursor cursor = db.query(true, "user_phrase", new String[] {"phrase", "time_grid", "type"}, "usage_cnt=?",
            new String[] {"1"}, null, null, "time_grid DESC", "1");
        assertTrue(cursor.moveToFirst());
        assertEquals("再見", cursor.getString(0));
        assertEquals(9, cursor.getInt(1));
        assertFalse(cursor.moveToNext());
        assertTrue(cursor.isAfterLast());
        cursor.close();

        // a fresh cursor reaches its first row with moveToNext (BaseQuery)
        cursor = db.query("user_phrase", new String[] {"type"}, "phrase=?", new String[] {"你好"}, null, null, null);
        assertTrue(cursor.moveToNext());
        assertEquals("C", cursor.getString(0));
        cursor.close();

        // ifnull turns the max of an empty table into 0; the 9 expected is the highest time_grid
        // inserted above.
        cursor = db.rawQuery("select max((select ifnull(max(time_grid),0) from user_word),"
            + "(select ifnull(max(time_grid),0) from user_phrase))", null);
        assertTrue(cursor.moveToFirst() && !cursor.isAfterLast());
        assertEquals(9, cursor.getInt(0));
        cursor.close();

        // After the update only 你好 has type C, so one row is removed.
        assertEquals(1, db.deleteRows("user_phrase", "type='C'", null));
        db.close();
    }

    @Test
    void quotesInValuesStayData() throws Exception {
        SqliteDictionary db = open();
        // The quotes and the DROP statement are bound as a value, so they are stored as text
        // rather than run as SQL.
        db.execute("INSERT INTO user_english_word VALUES (?)", new Object[] {"it's'); DROP TABLE user_word;--"});
        Cursor cursor = db.query(false, "user_english_word", new String[] {"word"}, "word=?",
            new String[] {"it's'); DROP TABLE user_word;--"}, null, null, null, "");
        assertTrue(cursor.moveToFirst());
        cursor.close();
        // A count of 0 shows user_word still exists and was left empty.
        assertEquals(0, db.deleteRows("user_word", null, null));
        db.close();
    }
}
