package tw.torrevex.macos;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * Punctuation, mode keys, full-shape output, simplified output, the licence gate and the keyboard
 * layouts through the protocol lines of the initialized service.
 */
class ServiceModesTest {
    private static final String SHIFT = "1000";

    /** Types ㄋㄧˇㄏㄠˇ on the standard layout and returns the Enter reply. */
    @Test
    void punctuationFollowsTheFullWidthPreferenceAndTheShape() throws Exception {
        ServiceHarness h = ServiceHarness.start();
        assertEquals("ec,c「", h.press(219, "["));
        assertEquals("ec,c！", h.press(49, "!", SHIFT));
        h = ServiceHarness.start("outputFullShapePunctuation=false");
        assertEquals("ec,c[", h.press(219, "["));
        h = ServiceHarness.start("outputFullShapePunctuation=false", "fullShape=true");
        assertEquals("ec,c［", h.press(219, "["));
    }

    @Test
    void modeKeysToggleChineseModeAndShape() throws Exception {
        ServiceHarness h = ServiceHarness.start();
        // a lone Shift with nothing composed switches to English and back
        h.down(16, "", SHIFT);
        assertEquals("EM,ec", h.up(16, "", "0000"));
        h.down(16, "", SHIFT);
        assertEquals("CM", h.up(16, "", "0000"));
        // Shift+Space switches the shape and leaves the mode alone
        h.down(16, "", SHIFT);
        assertEquals("y", h.down(32, " ", SHIFT));
        h.up(32, " ", SHIFT);
        assertEquals("n", h.up(16, "", "0000"));
        assertEquals("1111\n", h.send("0,qs"));
        // Esc clears the composition; a second Esc at once switches to English
        h.press(83, "s");
        assertEquals("ec", h.press(27, ""));
        assertEquals("EM", h.press(27, ""));
    }

    @Test
    void afterEscDeactivateOrAModeSwitchClearsAComposingOrTheSymbolTableKeysWorkAsAtStart() throws Exception {
        ServiceHarness h = ServiceHarness.start();
        h.press(83, "s");
        h.press(27, "");
        assertEquals("ec,c「", h.press(219, "["));
        assertEquals("sc", h.press(222, "'"));
        h.press(27, "");
        h.type("su3");
        assertEquals("ec,c你", h.press(13, ""));
        // the front end's deactivate closes an open symbol table as Esc does
        h = ServiceHarness.start();
        h.press(222, "'");
        h.send("0,deactivate");
        h.type("su3");
        assertEquals("ec,c你", h.press(13, ""));
        // after Esc has closed the table, a key that picks no symbol is not dropped
        h = ServiceHarness.start();
        h.press(222, "'");
        h.press(27, "");
        h.press(83, "s");
        h.press(39, "");
        assertEquals("c", h.press(85, "u"));
        // a lone Shift switching to English and back clears the composing
        h = ServiceHarness.start();
        h.press(83, "s");
        h.down(16, "", SHIFT);
        h.up(16, "", "0000");
        h.down(16, "", SHIFT);
        h.up(16, "", "0000");
        assertEquals("ec,c「", h.press(219, "["));
        // Caps Lock as the mode key: its release closes the symbol table
        h = ServiceHarness.start("modifierKey=3", "chineseMode=false");
        h.down(162, "", "0000");
        h.press(222, "'");
        h.up(162, "", "0000");
        h.down(162, "", "0000");
        h.type("su3");
        assertEquals("ec,c你", h.press(13, ""));
    }

    @Test
    void capsLockAsTheModeKeyTurnsChineseOnAndOff() throws Exception {
        ServiceHarness h = ServiceHarness.start("modifierKey=3", "chineseMode=false");
        assertEquals("CM", h.down(162, "", "0000"));
        assertEquals("EM,ec", h.up(162, "", "0000"));
    }

    @Test
    void englishModeWithFullShapeCommitsFullWidthDigitsAndSymbols() throws Exception {
        ServiceHarness h = ServiceHarness.start("chineseMode=false", "fullShape=true");
        assertEquals("c１", h.press(49, "1"));
        assertEquals("c！", h.press(49, "!", SHIFT));
        // a Command shortcut goes to the application unconverted
        assertEquals("n", h.press(67, "c", "0001"));
        h = ServiceHarness.start("chineseMode=false");
        assertEquals("n", h.press(49, "1"));
    }

    @Test
    void simplifiedOutputGoesThroughTheChineseMap() throws Exception {
        ServiceHarness h = ServiceHarness.start("traditionalChinese=false");
        h.type("ji3ap7");
        assertEquals("ec,c我们,ec", h.press(13, ""));
    }

    @Test
    void expiredLicenceKeepsChineseCommitsOut() throws Exception {
        ServiceHarness h = ServiceHarness.start("licenseStatus=2");
        h.type("su3cl3");
        assertEquals("ec", h.press(13, ""));
        assertEquals("ec", h.press(219, "["));
        assertEquals("1100\n", h.send("0,qs"));
        // signing out leaves the expired trial in force
        Account.clear();
        assertFalse(Account.isEnabled());
    }

    @Test
    void shiftLayoutTypesZhuyinFromItsOwnKeys() throws Exception {
        // layout 2: KeyHandler's keyCodeToShiftZhuyin table, EditingState's typeNumber
        ServiceHarness h = ServiceHarness.start("keyboardLayout=2");
        h.type("ne3hz3");
        assertEquals("ec,c你好", h.press(13, ""));
        assertEquals("ec,c5", h.press(53, "5"));
        assertEquals("ec,c，", h.press(188, "<", SHIFT));
    }

    @Test
    void letterLayoutsTypeZhuyinByPositionInTheSyllable() throws Exception {
        // layout 3 ETen 26-key (j is ㄖ or ˇ), layout 4 Hsu (f is ㄈ or ˇ): ㄋㄧˇㄏㄠˇ
        for (String[] layout : new String[][] {{"3", "nejhzj"}, {"4", "nefhwf"}}) {
            ServiceHarness h = ServiceHarness.start("keyboardLayout=" + layout[0]);
            h.type(layout[1]);
            assertEquals("ec,c你好", h.press(13, ""));
        }
    }
}
