package tw.torrevex.candidates;

import java.io.File;
import java.io.IOException;
import tw.torrevex.core.Logger;
import tw.torrevex.candidates.Settings;

/**
 * What the dictionary classes need from their host: logging, files, settings, character mapping.
 */
public interface DictionaryHost {
    Logger getLogger();
    File getDictionaryDir();
    void initialize() throws IOException;
    void release();
    Settings getSettings();
    CharMapper getCharMapper();
}
