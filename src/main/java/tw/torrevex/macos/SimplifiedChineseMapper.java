package tw.torrevex.macos;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import tw.torrevex.candidates.CharMapper;

final class SimplifiedChineseMapper implements CharMapper {

    private Map<Character, Character> charMap;

    SimplifiedChineseMapper(final UserDictionary db) {
    }

    @Override
    public final char map(final char source) {
        try {
            // The table is loaded lazily on the first map call, and again after a failed load. After a
            // one-character BOM, the file is read as consecutive two-character pairs, source then target.
            if (charMap == null) {
                charMap = new HashMap<>();
                final File file = new File(TorrevexService.getInstance().getDictionaryDirectory(), "chinese_map.txt");
                try (final BufferedReader br = new BufferedReader(
                        new InputStreamReader(new FileInputStream(file), "UTF-16LE"),
                        512)) {
                    final char[] pair = new char[2];
                    br.read(); // Skip UTF-16 BOM
                    while (br.read(pair) != -1) {
                        charMap.put(pair[0], pair[1]);
                    }
                }
            }
            final Character result = charMap.get(source);
            // A character with no entry maps to (char) 0. Read or load failures return '?'
            // instead, so callers must treat both values as "no mapping".
            return (result == null) ? (char) 0 : result;
        } catch (IOException ex) {
            AppLogger.error("DictionaryInfo", "Cannot read chinese_map.txt");
            charMap = null;
            return '?';
        } catch (NullPointerException ex) {
            AppLogger.error("DictionaryInfo", "Cannot simplified Chinese failed");
            return '?';
        }
    }

}
