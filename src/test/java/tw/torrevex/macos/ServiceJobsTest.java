/*
 * Each test starts a fresh service through ServiceHarness.start, drives it with protocol lines
 * (send for front-end commands; press and type for keys) and checks the reply strings and the
 * candidate window together. A reply joins tokens with commas, and a token of "c" followed by text
 * carries the committed text: "ec,c你好" commits 你好. The helper offered reads the window's current
 * list, so it only gives a meaningful answer after keys have filled that list.
 */
package tw.torrevex.macos;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import tw.torrevex.candidates.Candidate;

/**
 * Front-end commands, typing, phrases, the symbol table and the candidate keys through the protocol
 * lines, on the service as the harness initializes it.
 */
class ServiceJobsTest {
    /**
     * Assigned at the start of each test; offered and every assertion read this harness, so
     * nothing carries over between tests.
     */
    private ServiceHarness h;

    /**
     * Scans the window's candidate list from the front and stops at the first candidate whose text
     * and type both match; an empty list gives false.
     */
    private boolean offered(String text, int type) {
        for (int i = 0; i < this.h.window().getCandidates().size(); ++i) {
            Candidate candidate = this.h.window().getCandidates().get(i);
            // The char type code is compared as an int, so a call such as offered("你好嗎", 'S')
            // widens 'S' and needs the same text and the same type.
            if (candidate.candidate.toString().equals(text) && candidate.type == type) return true;
        }
        return false;
    }

    @Test
    void frontEndCommandsSetAndReportTheModes() throws Exception {
        this.h = ServiceHarness.start();
        // The four qs digits read, in order, Chinese mode, traditional output, full shape and
        // activated, so 1101 is Chinese, traditional, half shape, activated.
        assertEquals("1101\n", this.h.send("0,qs"));
        // "ss 001" sets the first three flags to 0, 0, 1; the next qs therefore reports 0011 with
        // the activated digit unchanged.
        this.h.send("0,ss 001");
        assertEquals("EM", this.h.pushes());
        assertEquals("0011\n", this.h.send("0,qs"));
        this.h.send("0,ss 101");
        assertEquals("CM", this.h.pushes());
        // deactivate ends the candidate view of an open composition
        assertEquals("sc,c", this.h.press(83, "s"));
        this.h.send("0,deactivate");
        assertEquals("ec", this.h.pushes());
        assertFalse(this.h.window().isVisible());
    }

    @Test
    void zhuyinKeysComposeAndEnterCommitsTheHighlightedCandidate() throws Exception {
        this.h = ServiceHarness.start();
        // a backspace with nothing composed goes to the application
        assertEquals("n", this.h.press(8, ""));
        assertEquals("sc,c", this.h.press(83, "s"));
        // composing keys commit only empty text
        assertEquals("c", this.h.type("u3"));
        assertTrue(this.h.window().isVisible());
        // The reply "y" marks the key as handled, and the highlight moves to the next candidate,
        // which the following line captures.
        assertEquals("y", this.h.press(39, ""));
        Candidate second = this.h.window().getCurrent();
        // The committed text comes from the candidate that was highlighted after the move, not
        // from the first candidate of the list.
        assertEquals("ec,c" + second.candidate + ",ec", this.h.press(13, ""));
    }

    @Test
    void syllablesConvertToThePhrase() throws Exception {
        this.h = ServiceHarness.start();
        this.h.type("su3cl3");
        assertEquals("你好", this.h.window().getCurrent().candidate.toString());
        // The longer phrase must be offered with type 'S' in the same list, beside the
        // two-character conversion.
        assertTrue(offered("你好嗎", 'S'));
        assertEquals("ec,c你好", this.h.press(13, ""));
    }

    @Test
    void quoteKeyOpensTheSymbolTableAndADigitCommitsASymbol() throws Exception {
        this.h = ServiceHarness.start();
        assertEquals("sc", this.h.press(222, "'"));
        assertEquals("，", this.h.window().getCurrent().candidate.toString());
        // Only containment is checked, because the reply can carry more tokens than the commit of
        // 、.
        assertTrue(this.h.press(51, "3").contains("c、"));
        assertEquals("sc", this.h.press(222, "'"));
        // backspace closes the table without a commit
        assertEquals("ec", this.h.press(8, ""));
        assertFalse(this.h.window().isVisible());
    }

    @Test
    void homeAndEndKeysMoveToTheFirstAndLastCandidate() throws Exception {
        this.h = ServiceHarness.start();
        this.h.type("su3cl3");
        Candidate first = this.h.window().getCurrent();
        this.h.press(35, "");
        // End lands on the single-character candidate 妳, the last one offered for these two
        // syllables.
        assertEquals("妳", this.h.window().getCurrent().candidate.toString());
        this.h.press(36, "");
        // assertSame requires the very Candidate object that was first, not only equal text.
        assertSame(first, this.h.window().getCurrent());
        this.h.press(39, "");
        this.h.press(37, "");
        assertSame(first, this.h.window().getCurrent());
    }
}
