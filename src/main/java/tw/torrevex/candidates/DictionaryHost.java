package tw.torrevex.candidates;

import java.io.File;
import java.io.IOException;
import tw.torrevex.core.Logger;
import tw.torrevex.input.source.Database;

/**
 * What the dictionary classes need from their host: logging, files, the user database, character
 * mapping.
 */
public interface DictionaryHost {
    Logger getLogger();
    File getDictionaryDir();
    void initialize() throws IOException;
    void release();
    Database getDatabase();
    CharMapper getCharMapper();
}
