/*
 * Provides the user word and phrase dictionary to the candidate engine as one lazily created
 * shared instance, together with a logger, the dictionary directory and a simplified-Chinese
 * character mapper. initialize must run before getDatabase returns anything but null; release
 * closes the database and clears it so initialize can reopen it.
 */
package tw.torrevex.macos;

import java.io.File;
import java.io.IOException;
import com.almworks.sqlite4java.SQLiteException;
import tw.torrevex.core.Logger;
import tw.torrevex.candidates.CharMapper;
import tw.torrevex.candidates.DictionaryHost;
import tw.torrevex.input.source.Database;
import tw.torrevex.macos.db.SqliteDictionary;

public final class UserDictionary implements DictionaryHost {

    private static UserDictionary instance;
    private File dbFile;
    private SqliteDictionary dictionary;


    public static UserDictionary getInstance() {
        if (instance == null) {
            instance = new UserDictionary();
        }
        return instance;
    }

    @Override
    public Logger getLogger() {
        return AppLogger.logger;
    }

    @Override
    public File getDictionaryDir() {
        return new File(TorrevexService.getInstance().getDictionaryDirectory());
    }

    @Override
    public void initialize() throws IOException {
        try {
            if (dbFile == null) {
                dbFile = new File(TorrevexService.getInstance().getApplicationSupportDirectory(), "user_words_phrases.db");
            }
            // The bundled database is copied only when no copy exists yet, so an existing user
            // copy is never overwritten.
            if (!dbFile.exists()) {
                // Start from the bundled copy of the user dictionary
                final File src = new File(TorrevexService.getInstance().getDictionaryDirectory(), "user_words_phrases.db");
                AppUtils.copyFile(src, dbFile);
            }
            dictionary = new SqliteDictionary(dbFile);
        } catch (SQLiteException cause) {
            // SQLite open errors are rewrapped as IOException carrying the file path.
            throw new IOException("Cannot open: " + dbFile.getAbsolutePath(), cause);
        }
    }

    @Override
    public void release() {
        if (dictionary != null) {
            dictionary.close();
            dictionary = null;
        }
    }

    @Override
    public Database getDatabase() {
        return dictionary;
    }

    @Override
    public CharMapper getCharMapper() {
        // Each call returns a new mapper, which loads its table on its first map call.
        return new SimplifiedChineseMapper(this);
    }

}
