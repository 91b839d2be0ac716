/*
 * Drives Bopomofo key events through the StateMachine singleton and checks what the CharClassifier
 * composes, offers and commits. The anonymous session and store stand in for the front end:
 * candidate lists land in shown, committed text in sent and the preedit in composing. The user
 * database is copied once per class and reused, so words learned in one test remain for later
 * tests. start clears the singletons before each test.
 */
package tw.torrevex.candidates;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tw.torrevex.core.InputMethodSession;
import tw.torrevex.core.Logger;
import tw.torrevex.input.candidate.CandidateStore;
import tw.torrevex.input.source.Cursor;
import tw.torrevex.input.source.Database;
import tw.torrevex.input.state.KeyEvent;
import tw.torrevex.input.state.StateMachine;
import tw.torrevex.macos.db.SqliteDictionary;

/**
 * Keys go through the state machine on the standard layout, with the shipped dictionary and a copy
 * of its user database. The session and store do what the service and candidate window do.
 */
public class CharClassifierTest {
    @TempDir
    static Path dir;
    /**
     * Static so the copy and its connection outlive each test; start creates it only on the first
     * run.
     */
    static SqliteDictionary database;

    final StringBuilder sent = new StringBuilder();
    String composing = "";
    /**
     * Set by setCandidates and closeSession, cleared by finishComposing; hasCandidates treats null
     * and empty alike.
     */
    List<Candidate> shown;
    CharClassifier classifier;

    final CandidateStore store = new CandidateStore() {
        public void setCandidates(List<Candidate> candidates) { shown = candidates; }
        public List<Candidate> getCandidates() { return shown; }
        public void clear() {}
        // Reports a candidate at every index and selects it on the spot, so asking whether a label
        // has a candidate already performs the choice.
        public boolean hasCandidateAt(int i) { select(shown.get(i)); return true; }
        public Candidate getCurrent() { return shown.get(0); }
        public Candidate getCandidateAt(int i) { return shown.get(i); }
        public boolean isSelectedAt(int i) { return false; }
    };

    final InputMethodSession session = new InputMethodSession() {
        public boolean isActive() { return true; }
        public boolean isComposing() { return true; }
        public void commitText(CharSequence text) { sent.append(text); }
        public void setComposingText(CharSequence text) { composing = text.toString(); }
        public void finishComposing() {
            // Commits the raw composing buffer, then returns the classifier to an active, empty
            // state and drops the shown list.
            commitText(classifier.getComposingBuffer());
            classifier.setActive(true);
            classifier.reset();
            shown = null;
        }
        public void reset() { composing = ""; }
        public void handleKey(KeyEvent event) {}
        public void showCandidates(CharSequence candidates) {}
        public void handleChar(char c) { commitText(String.valueOf(c)); }
        public void closeSession() {
            // Fetches up to 999 candidates for whatever input remains; the result, possibly null,
            // becomes shown.
            List<Candidate> candidates = classifier.getCandidates(999);
            shown = (candidates == null && classifier.hasPendingInput()) ? null : candidates;
        }
        public CandidateStore getComposition() { return store; }
        public boolean hasCandidates() { return shown != null && !shown.isEmpty(); }
        public boolean canUndo() { return false; }
    };

    /**
     * accept either completes the input or leaves part of it pending. On completion the full input
     * is committed, added to the history and the classifier finished. Otherwise the preedit shows
     * the chosen text plus the rest: choosing 妳 from ㄋㄧˇㄏㄠˇ gives 妳好. Either way the candidates
     * are then refreshed.
     */
    void select(Candidate candidate) {
        if (classifier.accept(candidate)) {
            sent.append(classifier.getInput());
            // The history entry must be added before commitHistory runs;
            // committedPhraseIsStoredAndOfferedAgain relies on this pair.
            classifier.getHistory().add(classifier.getInput().toString());
            classifier.commitHistory();
            classifier.setActive(true);
            classifier.finish();
        } else {
            session.setComposingText(classifier.getPendingText());
        }
        session.closeSession();
    }

    public static final Logger LOGGER = new Logger() {
        public void debug(String tag, String msg) {}
        public void debug(String tag, String msg, Throwable tr) {}
        public void info(String tag, String msg) {}
        public void info(String tag, String msg, Throwable tr) {}
        public void warn(String tag, String msg) {}
        public void warn(String tag, String msg, Throwable tr) {}
    };

    static final Settings SETTINGS = new Settings() {
        public boolean isCandidateMode() { return false; }
        public int getKeyboardLayout() { return 1; }
        public boolean isTraditionalChinese() { return true; }
        public boolean isAutoCommit() { return false; }
        public boolean isSmartSelect() { return false; }
        public boolean isOutputFullShapePunctuation() { return false; }
    };

    @BeforeEach
    void start() throws Exception {
        // The copy is made only once, since Files.copy fails when the target already exists.
        if (database == null) {
            File db = dir.resolve("user_words_phrases.db").toFile();
            Files.copy(new File("dist/Resources/Dictionary/user_words_phrases.db").toPath(), db.toPath());
            database = new SqliteDictionary(db);
        }
        Dictionary.asyncEnabled = false;
        classifier = CharClassifier.getInstance(session, SETTINGS, new DictionaryHost() {
            public Logger getLogger() { return LOGGER; }
            public File getDictionaryDir() { return new File("dist/Resources/Dictionary"); }
            public void initialize() {}
            public void release() {}
            public Database getDatabase() { return database; }
            public CharMapper getCharMapper() { return null; }
        });
        // another test may have opened the Dictionary on its own host
        Dictionary.instance.close();
        Dictionary.instance.ensureOpen();
        // The classifier and state machine are static instances, so the buffers and state a
        // previous test left are cleared here.
        classifier.setActive(true);
        classifier.reset();
        classifier.clearBuffer();
        StateMachine.getInstance(session, SETTINGS, LOGGER).init();
    }

    void type(String keys) {
        for (char c : keys.toCharArray())
            StateMachine.instance.handleEvent(new KeyEvent(1, c));
    }

    // the window reads a lazy list until get returns null
    int indexOf(String text) {
        // With shown holding 尼, 泥 and more, indexOf("泥") returns 1.
        for (int i = 0; shown.get(i) != null; ++i) {
            if (shown.get(i).candidate.toString().equals(text))
                return i;
        }
        return -1;
    }

    void choose(String text) {
        // an arrow key opens the selection, a label key picks
        StateMachine.instance.handleEvent(new KeyEvent(8, 39));
        // indexOf is evaluated after the arrow event, on the list that event left shown.
        StateMachine.instance.handleEvent(new KeyEvent(10, indexOf(text)));
    }

    @Test
    void typingNiHaoComposesItAndEnterCommitsIt() {
        type("ㄋㄧˇㄏㄠˇ");
        assertEquals("你好", composing);
        assertEquals("", sent.toString());
        StateMachine.instance.handleEvent(new KeyEvent(2, 10));
        assertEquals("你好", sent.toString());
    }

    @Test
    void singleSyllableOffersItsCharactersBestFirst() {
        type("ㄋㄧˊ");
        // This is a second-tone reading; 你 is third tone, so it must be absent while 尼 and 泥 lead.
        assertEquals("尼", shown.get(0).candidate.toString());
        assertEquals("泥", shown.get(1).candidate.toString());
        assertEquals(-1, indexOf("你"));
    }

    @Test
    void choosingACharacterLeavesTheSecondSyllablePending() {
        type("ㄋㄧˇㄏㄠˇ");
        // Picking one character of a two-syllable reading keeps it pending. The preedit shows it
        // followed by the other syllable, whose characters are offered next.
        choose("妳");
        assertEquals("妳", classifier.getPending().toString());
        assertEquals("妳好", composing);
        assertEquals("好", shown.get(0).candidate.toString());
        assertEquals("", sent.toString());
    }

    @Test
    void committedPhraseIsStoredAndOfferedAgain() {
        // no phrase of the dictionary reads ㄊㄞˊ ㄖㄣˊ
        type("ㄊㄞˊㄖㄣˊ");
        // One pick per syllable; only the second completes the input, so sent stays empty until
        // then.
        choose("台");
        choose("人");
        assertEquals("台人", sent.toString());
        type("ㄊㄞˊㄖㄣˊ");
        assertEquals("台人", shown.get(0).candidate.toString());
    }

    @Test
    void choosingOneReadingOfACharacterCountsOnlyThatReading() {
        type("ㄏㄠˋ");
        choose("好");
        type("ㄏㄠˇ");
        choose("好");
        // Read after 好 has been chosen once under each reading; the third choice, under ㄏㄠˇ, must
        // leave this count unchanged.
        int other = usage("ㄏㄠˋ");
        type("ㄏㄠˇ");
        choose("好");
        assertEquals(other, usage("ㄏㄠˋ"));
    }

    int usage(String reading) {
        // Reads usage_cnt from the first matching row; the row must exist, because the result of
        // moveToFirst is not checked.
        Cursor cursor = database.query("user_word", new String[]{"usage_cnt"}, "word=? AND icmcvwsn=?",
                new String[]{"好", reading}, null, null, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    @Test
    void backspaceRemovesTheLastSymbol() {
        type("ㄋㄧˇㄏ");
        // Removes only ㄏ, the start of the second syllable, which leaves one full syllable that
        // composes to 你.
        StateMachine.instance.handleEvent(new KeyEvent(6, 0));
        assertEquals("ㄋㄧˇ", classifier.getBuffer().toString());
        assertEquals("你", composing);
    }

    @Test
    void aMedialAfterAFinalStartsANewSyllable() {
        // ㄥ is a final, so the ㄨ after it cannot join ㄓㄨㄥ and opens ㄨㄣˊ instead.
        type("ㄓㄨㄥㄨㄣˊ");
        assertEquals(Arrays.asList("ㄓㄨㄥ", "ㄨㄣˊ"), classifier.getPhonetics());
        assertEquals("中文", composing);
    }

    @Test
    void abbreviatedSyllableFiltersOnlyInitialAndTone() {
        // The first syllable ㄋˇ constrains only i1 and s1. The second, ㄨ with a blank tone, gets
        // m2 for its medial and IS NULL for each empty slot.
        assertEquals("i1='ㄋ' AND s1='ˇ' AND i2 IS NULL AND m2='ㄨ' AND v2 IS NULL AND s2 IS NULL",
                classifier.getFilteredInput(Arrays.asList("ㄋˇ", "ㄨ "), "ㄋㄨ"));
    }

    @Test
    void codeSelectionQuotesOnlyTableSymbols() {
        // Slots run initial, medial, final, tone. The quote, the 0 and the blank all become IS
        // NULL, and only ㄚ is quoted. toCodes marks a missing initial with *. With nothing typed,
        // getCandidates gives null.
        assertEquals("phrase=? AND i1 IS NULL AND m1 IS NULL AND v1='ㄚ' AND s1 IS NULL",
                classifier.getCodeSelection(new char[][]{{'\'', 0, 'ㄚ', ' '}}));
        assertArrayEquals(new char[]{'*', 'ㄨ', 'ㄛ', 'ˇ'}, CharClassifier.toCodes("ㄨㄛˇ"));
        assertNull(classifier.getCandidates(999));
    }
}
