package tw.torrevex.macos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tw.torrevex.candidates.Dictionary;
import tw.torrevex.input.source.Cursor;

class SettingsPhraseImportTest {
    @TempDir
    Path dir;

    @Test
    void phraseFileImportAddsPhrasesAndLogsMalformedLines() throws Exception {
        if (Dictionary.instance != null) {
            Dictionary.instance.close();
        }
        String malformed = "好人 ㄏㄠˇ";
        Path phrases = this.dir.resolve("phrases.txt");
        Files.write(phrases, ("你好 ㄋㄧˇ ㄏㄠˇ\n" + malformed + "\n").getBytes(StandardCharsets.UTF_16));
        runImport(dialog -> SettingsApp.importPhraseFile(dialog, phrases.toString()));

        UserDictionary userDictionary = UserDictionary.getInstance();
        userDictionary.initialize();
        Cursor cursor = userDictionary.getDatabase()
                .rawQuery("select phrase from user_phrase_2 where phrase=?", new String[] {"你好"});
        assertTrue(cursor.moveToFirst() && !cursor.isAfterLast());
        cursor.close();
        userDictionary.release();
        Charset charset = Charset.defaultCharset();
        List<String> log = Files.readAllLines(this.dir.resolve("ImportLog" + AppUtils.currentDate() + ".txt"), charset);
        assertEquals(List.of(new String(malformed.getBytes(charset), charset)), log);
    }

    @Test
    void phraseDatabaseThatCannotBeDecryptedShowsItsErrorOnce() throws Exception {
        // a path that exists but cannot be read as a file, so the decryption fails at its start;
        // the error dialog is closed, and nothing may be shown in it afterwards
        Path database = Files.createDirectory(this.dir.resolve("phrases.db"));
        runImport(dialog -> SettingsApp.importPhraseDatabase(dialog, database.toString()));
    }

    interface Import {
        void run(StatusDialog dialog) throws Exception;
    }

    /** Runs an import into the support folder and user.home of dir, in a status dialog that the user closes. */
    private void runImport(Import task) throws Exception {
        Method applyOption = TorrevexService.class.getDeclaredMethod("applyOption", String.class);
        applyOption.setAccessible(true);
        applyOption.invoke(TorrevexService.getInstance(), "applicationSupportDirectory=" + this.dir);
        applyOption.invoke(TorrevexService.getInstance(),
                "dictionaryDirectory=" + new File("dist/Resources/Dictionary").getAbsolutePath());
        String home = System.getProperty("user.home");
        System.setProperty("user.home", this.dir.toString());
        Display display = Display.getDefault();
        Shell parent = new Shell(display);
        try {
            StatusDialog dialog = new StatusDialog(parent, 67616, DialogStyle.DEFAULT, "", "");
            // the dialog's loop, entered when the import finishes, ends when its shell closes
            display.asyncExec(dialog.shell::dispose);
            task.run(dialog);
        } finally {
            System.setProperty("user.home", home);
            parent.dispose();
        }
    }
}
