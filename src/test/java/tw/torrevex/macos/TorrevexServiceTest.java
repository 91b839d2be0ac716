/*
 * Tests the service and Account singletons behind a harness started with licenseStatus=0 for each
 * test. One test checks that a "set" line applies an option. The other saves settings and modes,
 * snapshots account.properties, overwrites the saved values, then restores the snapshot and loads
 * it, so every value read back must come from the file.
 */
package tw.torrevex.macos;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TorrevexServiceTest {
    private ServiceHarness harness;
    private Path dir;

    /**
     * Both are the process-wide instances, so changes made through them persist beyond the test
     * that made them.
     */
    private final TorrevexService service = TorrevexService.getInstance();
    private final Account account = Account.getInstance();

    private String send(String... lines) throws Exception {
        return this.harness.send(lines);
    }

    @BeforeEach
    void setUp() throws Exception {
        // The harness's folder is kept, because account.properties is written into it.
        this.harness = ServiceHarness.start("licenseStatus=0");
        this.dir = this.harness.dir();
    }

    @Test
    void setCommandAppliesTheOption() throws Exception {
        // A "set" line takes the same key=value option form as the harness start options.
        send("0,set resourceDirectory=" + this.dir.resolve("res"));
        assertEquals(this.dir.resolve("res").toString(), this.service.getResourceDirectory());
    }

    @Test
    void accountSavesAndLoadsSettingsAndModes() throws Exception {
        this.account.saveSettings("綠與白", 75, "Sans", 20, 1, 3, 3, true, false, false, true, false, ModifierKey.CONTROL);
        this.account.setChineseMode(false);
        this.account.setFullShape(true);
        Path file = this.dir.resolve("account.properties");
        // Snapshot taken after the first settings and both mode changes.
        Path saved = Files.copy(file, this.dir.resolve("saved"));
        long version = this.account.getVersion();
        this.account.saveSettings("", 30, "Mono", 12, 0, 1, 1, false, true, true, false, true, ModifierKey.SHIFT);
        this.account.setChineseMode(true);
        // Each later save or mode change raises the version.
        assertTrue(this.account.getVersion() > version);

        // Restoring the snapshot before load checks that load replaces the newer in-memory values
        // with the file's values.
        Files.copy(saved, file, StandardCopyOption.REPLACE_EXISTING);
        this.account.load();
        assertEquals("綠與白", this.account.getThemeName());
        assertEquals(75, this.account.getDimensionPercentage());
        assertEquals(20, this.account.getFontSize());
        assertEquals(3, this.account.getCandidateLines());
        assertTrue(this.account.isTertiaryLayout());
        assertTrue(this.account.isShiftSelectEnabled());
        assertFalse(this.account.isOutputFullShapePunctuation());
        assertTrue(this.account.isInputInFullForm());
        assertEquals(ModifierKey.CONTROL, this.account.getModifierKey());
        assertFalse(this.account.isChineseMode());
        assertTrue(this.account.isFullShape());
        // qs replies the modes: English, traditional, full shape, not activated
        assertEquals("0110\n", send("0,qs"));
    }
}
