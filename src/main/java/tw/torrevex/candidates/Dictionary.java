/*
 * Looks up Bopomofo syllables in six read-only binary table files (phrase, suggestion and
 * single-word data, each with an index) and in the user tables of a database, and turns matches
 * into Candidate objects for candidate lists and providers. A lookup follows a fixed path:
 * ensureOpen opens the files and database on demand, an index walk or header table narrows a byte
 * range, and a table scan compares packed syllable codes from encodeSyllables with each entry
 * before reading its text, codes and log probability. Many lookups do not scan at once but
 * register a source with a CandidateList, and the matching read method later pulls one candidate
 * per call, storing its cursor back in the source. User choices are written to per-length
 * user_phrase tables, either directly or through a queue drained by the object's own low-priority
 * thread. One shared instance holds the open files, reusable byte buffers and compiled statements,
 * so reads that use those buffers must not overlap.
 */
package tw.torrevex.candidates;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import tw.torrevex.core.Logger;
import tw.torrevex.core.TextUtils;
import tw.torrevex.input.source.CandidateSource;
import tw.torrevex.input.source.CountedSource;
import tw.torrevex.input.source.Cursor;
import tw.torrevex.input.source.Database;
import tw.torrevex.input.source.FallbackQuery;
import tw.torrevex.input.source.PatternQuery;
import tw.torrevex.input.source.PhraseQuery;
import tw.torrevex.input.source.PhraseSource;
import tw.torrevex.input.source.QueryFactory;
import tw.torrevex.input.source.RangeSource;
import tw.torrevex.input.source.SqlStatement;
import tw.torrevex.input.source.WordSource;

/**
 * Extends Thread only to drain writeQueue in run(); all lookups run on the caller's thread, and
 * the thread is started by the constructor only when asyncEnabled is true.
 */
public final class Dictionary extends Thread {

    /**
     * Read in the constructor to decide whether the writer thread starts, and in
     * queueUserPhraseWrite to choose between queuing and writing at once, so it must be set before
     * the first getInstance call for queued writes to be processed.
     */
    public static boolean asyncEnabled = true;
    private Logger logger;

    /**
     * Columns read for a user phrase of N syllables: the phrase, then an m, v and s column per
     * syllable, then type. readUserPhrase reads them by position, so value 1 + 3j is the m of
     * syllable j and the last value is the type; columnsMax covers eight syllables.
     */
    private final String[] columns2 = {"phrase", "m1", "v1", "s1", "m2", "v2", "s2", "type"};
    private final String[] columns3 = {"phrase", "m1", "v1", "s1", "m2", "v2", "s2", "m3", "v3", "s3", "type"};
    private final String[] columns4 = {"phrase", "m1", "v1", "s1", "m2", "v2", "s2", "m3", "v3", "s3", "m4", "v4", "s4", "type"};
    private final String[] columns5 = {"phrase", "m1", "v1", "s1", "m2", "v2", "s2", "m3", "v3", "s3", "m4", "v4", "s4", "m5", "v5", "s5", "type"};
    private final String[] columns6 = {"phrase", "m1", "v1", "s1", "m2", "v2", "s2", "m3", "v3", "s3", "m4", "v4", "s4", "m5", "v5", "s5", "m6", "v6", "s6", "type"};
    private final String[] columns7 = {"phrase", "m1", "v1", "s1", "m2", "v2", "s2", "m3", "v3", "s3", "m4", "v4", "s4", "m5", "v5", "s5", "m6", "v6", "s6", "m7", "v7", "s7", "type"};
    private final String[] columnsMax = {"phrase", "m1", "v1", "s1", "m2", "v2", "s2", "m3", "v3", "s3", "m4", "v4", "s4", "m5", "v5", "s5", "m6", "v6", "s6", "m7", "v7", "s7", "m8", "v8", "s8", "type"};

    /**
     * Same layout as the plain column sets with an extra i column ahead of each syllable's m, v
     * and s.
     */
    private final String[] indexedColumns4 = { "phrase", "i1", "m1", "v1", "s1", "i2", "m2", "v2", "s2", "i3", "m3", "v3", "s3", "i4", "m4", "v4", "s4", "type"};
    private final String[] indexedColumns5 = { "phrase", "i1", "m1", "v1", "s1", "i2", "m2", "v2", "s2", "i3", "m3", "v3", "s3", "i4", "m4", "v4", "s4", "i5", "m5", "v5", "s5", "type"};
    private final String[] indexedColumns6 = { "phrase", "i1", "m1", "v1", "s1", "i2", "m2", "v2", "s2", "i3", "m3", "v3", "s3", "i4", "m4", "v4", "s4", "i5", "m5", "v5", "s5", "i6", "m6", "v6", "s6", "type"};
    private final String[] indexedColumns7 = { "phrase", "i1", "m1", "v1", "s1", "i2", "m2", "v2", "s2", "i3", "m3", "v3", "s3", "i4", "m4", "v4", "s4", "i5", "m5", "v5", "s5", "i6", "m6", "v6", "s6", "i7", "m7", "v7", "s7", "type"};
    private final String[] indexedColumnsMax = { "phrase", "i1", "m1", "v1", "s1", "i2", "m2", "v2", "s2", "i3", "m3", "v3", "s3", "i4", "m4", "v4", "s4", "i5", "m5", "v5", "s5", "i6", "m6", "v6", "s6", "i7", "m7", "v7", "s7", "i8", "m8", "v8", "s8", "type"};

    /**
     * Set by the constructor and reused by getInstance, so every caller shares one set of open
     * files, buffers and statements.
     */
    public static Dictionary instance;

    /**
     * Supplies the logger, dictionary directory, database and char mapper; it is told to
     * initialize when the files open and to release when close gives up the database.
     */
    private DictionaryHost host;

    /**
     * Source of the current input: syllables, keys, time grid and caches. createCandidateList
     * falls back to CharClassifier.instance when this is null, but other lookups use it without a
     * check, so one of those two must set it first.
     */
    private CharClassifier inputState;

    /**
     * Fetched lazily from host on the first convertToSimplified call.
     */
    private CharMapper converter;

    // ----------------------------------------------------------------------------------------------------------------------------------

    private RandomAccessFile phrasesTab;
    /**
     * phrases.idx holds a header with an 8-byte first/last child pair per first symbol from byte
     * 6, then 17-byte tree nodes: one code byte followed by four little-endian ints for first
     * child, last child, first phrase entry and last phrase entry.
     */
    private RandomAccessFile phrasesIdx;
    /**
     * phrases_sug.tab holds, per leading character, a 2-byte link count, a table of 4-byte string
     * offsets when the count exceeds one, then 0x0000-terminated UTF-16LE strings each followed by
     * 4 more bytes; phrases_sug.idx gives the start of each character's block.
     */
    private RandomAccessFile phrasesSugTab;
    private RandomAccessFile phrasesSugIdx;

    /**
     * words.tab holds 8-byte records from byte 2: one UTF-16LE character, a packed syllable code
     * as built by encodeSyllables, and a little-endian float log probability.
     */
    private RandomAccessFile wordsTab;
    /**
     * words.idx holds 37 header slots of 4 bytes, one per symbol from U+3105 to U+3129, each with
     * a start in the second record list and a start in the syllable table; the syllable count at
     * 148; 4-byte syllable entries from 150; then the body length and two lists of 2-byte record
     * numbers.
     */
    private RandomAccessFile wordsIdx;

    private Database database;

    /**
     * Used only by the synchronized queryUserPhraseCandidatesOfLength to build its selection text.
     */
    private StringBuilder keyBuilder = new StringBuilder(128);
    /**
     * Reused by convertToSimplified; the result is copied out with toString before returning.
     */
    private StringBuilder outputBuilder = new StringBuilder(94);
    /**
     * Shared by convertString and readSuggestionString; each clears it first, so the two must not
     * run at the same time.
     */
    private StringBuilder textBuilder = new StringBuilder();

    /**
     * Scratch buffers shared by every read helper; each helper seeks and then fills one, so reads
     * must stay on one thread at a time.
     */
    private byte[] oneByteBuf = new byte[1];
    private byte[] twoByteBuf = new byte[2];
    private byte[] fourByteBuf = new byte[4];
    /**
     * Indexed by phrase length minus two and sized 2 × length bytes for lengths 2 to 14, so
     * readPhraseString reads exactly the phrase's UTF-16LE characters.
     */
    private byte[][] syllableBufs = new byte[13][];
    private byte[] charBuf = new byte[2];

    /**
     * Turns the 4-byte little-endian log probabilities stored in the tables into floats.
     */
    private ByteBuffer floatBuf = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);

    /**
     * Compiled statements cached by phrase length, the unnumbered ones serving the combined
     * user_phrase table; addUserPhrase compiles each on first use and resets it on reuse,
     * openDatabase forgets them and close closes them.
     */
    private SqlStatement insertUserPhrase;
    private SqlStatement insertUserPhrase2;
    private SqlStatement insertUserPhrase3;
    private SqlStatement insertUserPhrase4;
    private SqlStatement insertUserPhrase5;
    private SqlStatement insertUserPhrase6;
    private SqlStatement insertUserPhrase7;
    private SqlStatement insertUserPhrase8;

    /**
     * Update counterparts of the insert statements above, with the same life cycle.
     */
    private SqlStatement updateUserPhrase;
    private SqlStatement updateUserPhrase2;
    private SqlStatement updateUserPhrase3;
    private SqlStatement updateUserPhrase4;
    private SqlStatement updateUserPhrase5;
    private SqlStatement updateUserPhrase6;
    private SqlStatement updateUserPhrase7;
    private SqlStatement updateUserPhrase8;

    /**
     * Pending writes for run(): an entry with phones is a user phrase to add, while an entry with
     * null phones carries a time grid in its phrase field for snapTimeGrid.
     */
    private BlockingQueue<PhraseEntry> writeQueue = new LinkedBlockingQueue<>();

    /**
     * Maps an input key to lists of syllable prefixes that have no phrase; isKnownMissing consults
     * it before any file is read.
     */
    private Map<String, List<List<String>>> suggestionIndex = new HashMap<>();
    /**
     * Five-syllable user phrases keyed by the first non-wildcard code of each syllable; null turns
     * every cache path off, and clearUserPhraseCache sets it to null.
     */
    private Map<String, List<PhraseEntry>> userPhraseCache;

    private Settings settings;

    /**
     * Takes the logger from host, allocates the phrase buffers and starts the writer thread at
     * minimum priority if asyncEnabled; files and database are opened later, on the first
     * ensureOpen.
     */
    private Dictionary(Settings settings, DictionaryHost host) {
        this.settings = settings;
        this.host = host;

        logger = host.getLogger();

        logger.debug("torrevex_Dictionary", "Create Dictionary");

        // i runs from 2 to 14, so syllableBufs[0] gets 4 bytes and syllableBufs[12] gets 28.
        for (int i = 2; i <= 14; ++i)
            syllableBufs[i - 2] = new byte[i << 1];

        if (asyncEnabled) {
            this.setName("Dictionary");
            this.setPriority(Thread.MIN_PRIORITY);
            this.start();
        }

        // always clear user phrase cache
        clearUserPhraseCache();


        // Assigned after the writer thread has started; getInstance stores the same object again.
        instance = this;
    }
    /**
     * Creates the shared instance once; later calls keep its open files, buffers and caches but
     * swap in the new settings and host.
     */
    public static Dictionary getInstance(Settings settings, DictionaryHost host){
        if(instance == null){
            instance = new Dictionary(settings,host);
        }
        else{
            instance.settings = settings;
            instance.host = host;
        }
        return instance;
    }

    /**
     * Opens each table file that is not open yet, then asks host to initialize and takes its
     * database. A failure is logged instead of thrown, leaving the unopened fields null so the
     * next ensureOpen tries again.
     */
    private synchronized void openDatabase(File dictDir) {
        try {
            logger.debug("torrevex_Dictionary", "Dictionary.open()");

            // a retry after a failed open keeps the files that did open
            if (phrasesTab == null)
                phrasesTab = new RandomAccessFile(new File(dictDir, "phrases.tab"), "r");
            if (phrasesIdx == null)
                phrasesIdx = new RandomAccessFile(new File(dictDir, "phrases.idx"), "r");

            if (phrasesSugTab == null)
                phrasesSugTab = new RandomAccessFile(new File(dictDir, "phrases_sug.tab"), "r");
            if (phrasesSugIdx == null)
                phrasesSugIdx = new RandomAccessFile(new File(dictDir, "phrases_sug.idx"), "r");

            if (wordsTab == null)
                wordsTab = new RandomAccessFile(new File(dictDir, "words.tab"), "r");
            if (wordsIdx == null)
                wordsIdx = new RandomAccessFile(new File(dictDir, "words.idx"), "r");

            // Reached only after all six files are open; if any file throws, host is not
            // initialized in this attempt.
            host.initialize();

            database = host.getDatabase();

        } catch (Exception e) {
            logger.warn("torrevex_Dictionary", "Open database failed.", e);

        } finally {
            // Runs on success and failure alike: forgetting the statements makes addUserPhrase
            // compile fresh ones against the database now held.
            insertUserPhrase = null;
            insertUserPhrase2 = null;
            insertUserPhrase3 = null;
            insertUserPhrase4 = null;
            insertUserPhrase5 = null;
            insertUserPhrase6 = null;
            insertUserPhrase7 = null;
            insertUserPhrase8 = null;

            updateUserPhrase = null;
            updateUserPhrase2 = null;
            updateUserPhrase3 = null;
            updateUserPhrase4 = null;
            updateUserPhrase5 = null;
            updateUserPhrase6 = null;
            updateUserPhrase7 = null;
            updateUserPhrase8 = null;
        }
    }



    /**
     * Lets the caller supply the input state before any lookup needs it.
     */
    public final void setInputState(CharClassifier classifier) {
        this.inputState = classifier;
    }

    /**
     * Two null checks when already open, so lookups call it freely before touching files or
     * database.
     */
    public final void ensureOpen() {
        if (wordsIdx == null || database == null)
            openDatabase(host.getDictionaryDir());
    }

    /**
     * Closes the six files, then every cached statement, then gives up the database through host,
     * nulling each field so a later ensureOpen reopens everything.
     */
    public final void close() {
        try {
            if (phrasesTab != null) {
                phrasesTab.close();
                phrasesTab = null;
            }
            if (phrasesIdx != null) {
                phrasesIdx.close();
                phrasesIdx = null;
            }

            if (phrasesSugTab != null) {
                phrasesSugTab.close();
                phrasesSugTab = null;
            }
            if (phrasesSugIdx != null) {
                phrasesSugIdx.close();
                phrasesSugIdx = null;
            }

            if (wordsTab != null) {
                wordsTab.close();
                wordsTab = null;
            }
            if (wordsIdx != null) {
                wordsIdx.close();
                wordsIdx = null;
            }

            if (insertUserPhrase != null) {
                insertUserPhrase.close();
                insertUserPhrase = null;
            }

            if (insertUserPhrase2 != null) {
                insertUserPhrase2.close();
                insertUserPhrase2 = null;
            }

            if (insertUserPhrase3 != null) {
                insertUserPhrase3.close();
                insertUserPhrase3 = null;
            }

            if (insertUserPhrase4 != null) {
                insertUserPhrase4.close();
                insertUserPhrase4 = null;
            }

            if (insertUserPhrase5 != null) {
                insertUserPhrase5.close();
                insertUserPhrase5 = null;
            }

            if (insertUserPhrase6 != null) {
                insertUserPhrase6.close();
                insertUserPhrase6 = null;
            }

            if (insertUserPhrase7 != null) {
                insertUserPhrase7.close();
                insertUserPhrase7 = null;
            }

            if (insertUserPhrase8 != null) {
                insertUserPhrase8.close();
                insertUserPhrase8 = null;
            }

            if (updateUserPhrase != null) {
                updateUserPhrase.close();
                updateUserPhrase = null;
            }

            if (updateUserPhrase2 != null) {
                updateUserPhrase2.close();
                updateUserPhrase2 = null;
            }

            if (updateUserPhrase3 != null) {
                updateUserPhrase3.close();
                updateUserPhrase3 = null;
            }

            if (updateUserPhrase4 != null) {
                updateUserPhrase4.close();
                updateUserPhrase4 = null;
            }

            if (updateUserPhrase5 != null) {
                updateUserPhrase5.close();
                updateUserPhrase5 = null;
            }

            if (updateUserPhrase6 != null) {
                updateUserPhrase6.close();
                updateUserPhrase6 = null;
            }

            if (updateUserPhrase7 != null) {
                updateUserPhrase7.close();
                updateUserPhrase7 = null;
            }

            if (updateUserPhrase8 != null) {
                updateUserPhrase8.close();
                updateUserPhrase8 = null;
            }

            // host.release runs only when a database was taken, keeping it paired with the
            // initialize done on open.
            if (database != null) {
                host.release();
                database = null;
            }

            logger.warn("torrevex_Dictionary", "Dictionary.close() finished.");

        } catch (Exception e) {
        }
    }

    /**
     * Walks the phrase index tree one syllable at a time using only the first symbol of each
     * syllable, returning {1, node, firstEntry, lastEntry} for the last syllable's node, or four
     * -1 values when a step finds nothing or a read fails. Medial, vowel and tone are left for the
     * caller's table scan.
     */
    private int[] locatePhraseTabPosition(List<String> syllables) {
        int[] ret = new int[]{-1, -1, -1, -1};

        try {
            int n = syllables.size();

            // 找到第一个字的位置
            char zySymbol = syllables.get(0).charAt(0);
            int symbolIdx = CharClassifier.toCode(zySymbol) - 1;
            // The header starts at byte 6 with 8 bytes per first symbol: a toCode result of 5
            // gives index 4 and offset 6 + 4 × 8 = 38.
            int firstSymbolPos = 6 + (symbolIdx << 3);

            // First and last child node of that symbol; a first of -1 means no phrase starts with
            // it.
            int prevFirstPos = readPhraseIdxInt(firstSymbolPos);
            int prevLastPos = readPhraseIdxInt(firstSymbolPos + 4);

            int pos = 0;

            // 剩下的字逐个往下找
            for (int i = 1; i < n; ++i) {
                if (prevFirstPos == -1)
                    return ret; // -1 表示找不到

                int code = CharClassifier.toCode(syllables.get(i).charAt(0));

                // 以下是个二分查找过程
                boolean found = false;
                int lo = prevFirstPos;
                int hi = prevLastPos;
                int mid;

                do {
                    // Halving the node count and scaling back by 17 keeps mid on a node boundary:
                    // lo = 100 and hi = 168 span five nodes, (68 / 17) / 2 × 17 = 34, so mid =
                    // 134, the middle node.
                    mid = lo + (hi - lo) / 17 / 2 * 17;
                    phrasesIdx.seek(mid);
                    phrasesIdx.readFully(oneByteBuf);
                    // The code byte is compared as a signed Java byte, so child codes must stay
                    // below 128 to order correctly.
                    if (code == oneByteBuf[0]) {
                        found = true;
                        break;
                    } else if (code > oneByteBuf[0]) {
                        lo = mid + 17;
                    } else {
                        hi = mid - 17;
                    }
                } while (lo <= hi);

                if (!found)
                    return ret; // -1 表示找不到

                // pos ends on the node of the last syllable; its children are read only when
                // another syllable remains.
                pos = mid;
                if (i >= n - 1)
                    break;

                prevFirstPos = readPhraseIdxInt(pos + 1);
                prevLastPos = readPhraseIdxInt(pos + 1 + 4);
            }

            // Bytes 9 and 13 of the final node give the inclusive first and last phrase table
            // offsets; first is -1 when no phrase ends at this node.
            int first = readPhraseIdxInt(pos + 1 + 4 + 4);
            int last = readPhraseIdxInt(pos + 1 + 4 + 4 + 4);

            ret[0] = 1;
            ret[1] = pos;
            ret[2] = first;
            ret[3] = last;

        } catch (IOException e) {
            logger.warn("torrevex_Dictionary", "locatePhraseTabPositionFromSyllables() failed", e);
            return ret;
        }

        return ret;
    }


    /**
     * Finds the suggestion block for the first character of source.word and stores its offset and
     * link count on the source; returns false when the index holds -1 or a read fails. The
     * character must lie at or above U+4E00 (19968), because the slot is computed from its
     * distance to that code point.
     */
    public final boolean lookupSuggestedPhraseIdx(WordSource source) {

        try {
            String head = source.word;
            char ch0 = head.charAt(0);

            // lookup the data offset in phrases_sug.idx
            final int sIdx = (ch0 - 19968) * 6 + 6 /* idx header */;
            // Each character has a 6-byte slot after a 6-byte header: U+4E01 gives (1 × 6) + 6 =
            // 12, and only the first 4 bytes of the slot are read.
            phrasesSugIdx.seek(sIdx);
            phrasesSugIdx.readFully(fourByteBuf);


            // Little-endian assembly; bytes FF FF FF FF give -1.
            int offset = ((fourByteBuf[3] & 0xFF) << 24)
                    | ((fourByteBuf[2] & 0xFF) << 16)
                    | ((fourByteBuf[1] & 0xFF) << 8)
                    | (fourByteBuf[0] & 0xFF);

            // -1 -1 -1 -1 means no match
            if (offset == -1) {
                return false;
            }

            phrasesSugTab.seek(offset);
            phrasesSugTab.readFully(twoByteBuf);

            // The block starts with a 2-byte little-endian link count, the number of suggestions
            // stored under that character.
            int size = ((twoByteBuf[1] & 0xFF) << 8) | (twoByteBuf[0] & 0XFF);

            source.linkCount = size;
            source.offset = offset;

        } catch (IOException e) {
            logger.warn("torrevex_Dictionary", "lookupSuggestedSystemPhraseIdx() failed", e);
            return false;
        }

        return true;
    }


    /**
     * Points the source at the cached user phrases stored under source.phrase and rewinds its
     * cursor; returns false when the cache is off or holds nothing for that key, so the caller can
     * use other sources.
     */
    public final boolean loadCachedUserPhrase(PhraseSource source) {
        if (userPhraseCache == null)
            return false;

        List<PhraseEntry> phraseList = userPhraseCache.get(source.phrase);
        if (phraseList == null || phraseList.isEmpty()) {
            logger.debug("torrevex_Dictionary", "UPC non-exist: " + source.phrase);
            return false;
        } else {
            logger.debug("torrevex_Dictionary", "UPC exist: " + source.phrase);
        }

        // setup phrases (the same as rangeSource)
        source.cursor = 0;
        source.entries = phraseList;

        return true;
    }

    /**
     * Prepares a range source for readSystemPhrases: it locates the phrase table span for the
     * syllables and packs each syllable with encodeSyllables so later scans compare shorts instead
     * of strings. Returns false when no span exists.
     */
    public final boolean fillRangeSource(RangeSource source) {
        List<String> syllables = source.syllables;

        if (isKnownMissing(source.key, syllables)) {
            logger.debug("torrevex_Dictionary", "Hit non-exist:"
                    + TextUtils.join(",", syllables));
            // low 2 above high 1 is an empty range, so any scan that tests cursor <= high reads
            // nothing.
            source.low = 2;
            source.high = 1;
            return false;
        }


        // Only the first symbol of each syllable steers the index walk; the other parts are
        // checked when entries are read.
        int[] range = locatePhraseTabPosition(syllables);

        if (range[0] == -1)
            return false;

        int lo = range[2];
        int hi = range[3];

        if (lo == -1) {
            return false;
        }

        int n = syllables.size();
        source.low = lo;
        source.high = hi;
        // Entry layout: 2n bytes of phrase characters, 2n bytes of syllable codes, 4 bytes of log
        // probability, so three syllables give 16-byte entries.
        source.entrySize = 2 * n + 2 * n + 4;

        // Packed once here and reused by every readSystemPhrases call on this source.
        short[] weights = new short[n];
        for (int i = 0; i < n; ++i)
            weights[i] = encodeSyllables(syllables.get(i));
        source.weights = weights;

        return true;
    }


    /**
     * True when some prefix list stored for key covers every syllable, each syllable starting with
     * the prefix at its position. For syllables ㄅㄚ and ㄅㄚˋ a stored list ㄅ, ㄅ matches both, i
     * reaches 2 and the lookup is skipped; a list ㄅ, ㄇ stops at i = 1 and does not.
     */
    private boolean isKnownMissing(String key, List<String> syllables) {
        List<List<String>> skippedPrefixes = suggestionIndex.get(key);
        if (skippedPrefixes == null)
            return false;

        for (List<String> prefixes : skippedPrefixes) {
            int i = 0;
            for (String prefix : prefixes) {
                if (!syllables.get(i).startsWith(prefix))
                    break;
                i++;
            }
            if (i >= syllables.size())
                return true;
        }

        return false;
    }


    /**
     * Scans source.entries from source.cursor for the next cached user phrase whose syllables fit
     * the typed ones, adds it to list and returns true; entries that do not fit, or whose text is
     * already present, are passed over. The cursor is saved back, so repeated calls walk the list
     * one candidate at a time and return false once it is spent.
     */
    public final boolean readCachedUserPhrases(PhraseSource source, CandidateList list) {
        final List<String> syllables = source.syllables;
        char[][] syllablesCodes = source.codes;

        // Code arrays are built once per source and kept on it, since every call rescans with
        // them.
        if (syllablesCodes == null) {
            syllablesCodes = new char[syllables.size()][];
            int k = 0;
            for (String syllable : syllables)
                syllablesCodes[k++] = CharClassifier.toCodes(syllable);
            source.codes = syllablesCodes;
        }

        final int syllableCount = syllables.size();
        boolean added = false;

        int cursor = source.cursor;
        outer:
        while (cursor < source.entries.size()) {
            PhraseEntry entry = source.entries.get(cursor);
            for (int i = 0; i < syllableCount; i++) {
                // Slots 1, 2 and 3 of a code array hold medial, vowel and tone; slot 0 is
                // consulted only in the bare-initial rule below.
                char medial = syllablesCodes[i][1];
                char vowel = syllablesCodes[i][2];
                char tone = syllablesCodes[i][3];
                // A missing tone is compared as a space, so an empty slot and a typed space are
                // the same.
                tone = (tone == 0) ? ' ' : tone;
                boolean anyTone = tone == '*';
                char entryMedial = entry.phones[i][1];
                char entryVowel = entry.phones[i][2];


                // A '*' tone accepts any tone, and then a '*' medial or vowel accepts any entry
                // value.
                if (anyTone) {
                    if ((medial == '*' || medial == entryMedial)
                            && (vowel == '*' || vowel == entryVowel)) {
                        continue;
                    }
                } else {
                    char entryTone = entry.phones[i][3];
                    entryTone = (entryTone == 0) ? ' ' : entryTone;
                    // With a real tone, an initial up to U+3112 whose medial and vowel are both
                    // '*' fits any entry with that tone; otherwise medial and vowel must equal the
                    // entry's, and the tones must match in every case.
                    if (((syllablesCodes[i][0] <= '\u3112' && medial == '*' && vowel == '*')
                            || (medial == entryMedial && vowel == entryVowel))
                            && tone == entryTone) {
                        continue;
                    }
                }

                // One failed syllable rejects the whole entry and moves on to the next.
                ++cursor;
                continue outer;
            }

            Candidate candidate = CandidateFactory.create(entry.phrase);
            // When the list belongs to a provider, the provider decides duplicates, so a phrase
            // already offered by another list is not added again; the existing one only has its
            // input phonetics refreshed.
            CandidateProvider provider = list.getProvider();

            Candidate oldone = null;

            // 只有确定产生的候选字不存在的时候才加进去
            if (provider != null) {
                oldone = provider.findCandidate(candidate);
                if (oldone != null) {
                    logger.debug("torrevex_Dictionary", "readCachedUserPhraseFromCursor(): Already exist in candidate list group:"
                            + entry.phrase);
                    applyInputPhonetics(source, list, provider, oldone);
                    ++cursor;
                    continue;
                }
            } else {
                logger.debug("torrevex_Dictionary", "Candidate list without associating a group:" + entry.phrase);
                if (list.contains(candidate)) {
                    ++cursor;
                    continue;
                }
            }

            // Codes come from the entry via copyPhones, the type from the choice stored with it,
            // and the log probability is the fixed value also given to other user phrases.
            candidate.codes = entry.copyPhones();
            candidate.type = entry.selectedType;
            candidate.logProb = -8.650733f;
            logger.debug("torrevex_Dictionary", "Retrieve cached user phrase: " + candidate);
            applyInputPhonetics(source, list, provider, candidate);
            list.addCandidate(candidate);

            // position counts candidates taken from this source; the cursor moves past the added
            // entry so the next call resumes after it.
            ++source.position;
            added = true;
            ++cursor;
            // one candidate per call
            break;
        }
        source.cursor = cursor;

        return added;
    }

    /**
     * True when the last character is a space or one of the four tone marks; null gives false.
     */
    private static boolean endsWithTone(CharSequence input) {
        if (input != null) {
            String lastChar = String.valueOf(input.charAt(input.length() - 1));
            if (" \u02ca\u02c7\u02cb\u02d9".contains(lastChar))
                return true;
        }
        return false;
    }


    /**
     * Sets a candidate's input phonetics and forecasting flag from the list's input text. An
     * unfinished list gives the whole input without forecasting; a finished list whose input lacks
     * a final tone while the source key has one gives the input minus its last character without
     * forecasting; otherwise the whole input with forecasting. Other source types, or a null key,
     * leave the candidate untouched.
     */
    private void applyInputPhonetics(CandidateSource source,
                                     CandidateList candiList, CandidateProvider provider, Candidate candi) {

        String key = null;
        if (source instanceof RangeSource) {
            key = ((RangeSource) source).key;
        } else if (source instanceof PatternQuery) {
            key = ((PatternQuery) source).word;
        } else if (source instanceof PhraseSource) {
            key = ((PhraseSource) source).key;
        }
        if (key == null)
            return;

        CharSequence input = candiList.getInputText();
        if (!candiList.isComplete()) {
            candi.setInputPhonetics(input);
            candi.forecasting = false;
        } else if (!endsWithTone(input) && endsWithTone(key)) {
            candi.setInputPhonetics(input.subSequence(0, input.length() - 1));
            candi.forecasting = false;

        } else {
            candi.setInputPhonetics(input);
            candi.forecasting = true;
        }
    }


    /**
     * Scans the phrase table from source.low to source.high for the next entry matching the packed
     * syllables, adds it and returns true; entries already present through the provider or list
     * are stepped over. source.low moves past whatever was read so later calls resume there, and
     * low above high means the range is spent. Read errors are logged and return false.
     */
    public final boolean readSystemPhrases(RangeSource source, String input, CandidateList list) {
        try {
            List<String> syllables = source.syllables;

            if (isKnownMissing(input, syllables)) {
                logger.debug("torrevex_Dictionary", "Hit non-exist:"
                        + TextUtils.join(",", syllables));
                // Puts low past high so the source reads as spent.
                source.low = source.high + 1;
                return false;
            }

            boolean added = false;
            final int symbolCount = syllables.size();
            int cursor = source.low;
            int hi = source.high;

            short[] weights = source.weights;
            final int entryLength = source.entrySize;

            outer:
            while (cursor <= hi) {
                short code, entryCode;
                boolean anyTone;
                boolean exact = true;

                for (int i = 0; i < symbolCount; ++i) {
                    code = weights[i];
                    // Syllable codes start after the phrase characters: with three syllables,
                    // syllable i's code sits at cursor + 6 + 2i.
                    entryCode = (short) readPhraseTabShort(cursor + 2 * symbolCount + 2 * i);

                    // Packed layout: bits 0-2 tone, bits 3-6 vowel (mask 120), bits 7-8 medial
                    // (mask 384), bits 9 and up initial. Initial bits are not compared, since the
                    // range came from an index walk on each syllable's first symbol.
                    int tone = code & 7;
                    anyTone = (tone == 0);
                    int medial = code & 384;
                    int vowel = code & 120;
                    int entryMedial = entryCode & 384;
                    int entryVowel = entryCode & 120;

                    boolean matched;
                    // Tone 0 means neither a tone mark nor a space was typed, since space packs as
                    // 1; a typed medial or vowel must then match, and an absent one (0) matches
                    // anything. Typing only ㄅ packs to 512 with medial, vowel and tone all 0, so
                    // every entry in the range passes.
                    if (anyTone) {
                        // A little help for tolerance.
                        matched = (medial == 0 || medial == entryMedial)
                                && (vowel == 0 || vowel == entryVowel);
                    } else {
                        // With a tone, a bare initial up to U+3112 fits any final with that tone;
                        // otherwise medial and vowel must equal the entry's, and the tone must
                        // match.
                        char init = syllables.get(i).charAt(0);
                        matched = ((init <= '\u3112' && medial == 0 && vowel == 0)
                                || (medial == entryMedial && vowel == entryVowel))
                                && tone == (entryCode & 7);
                    }

                    if (!matched) {
                        cursor += entryLength;
                        continue outer;
                    }

                    // exact stays true only when every syllable matched without a wildcard; it
                    // becomes isPinned.
                    if (medial != entryMedial || vowel != entryVowel)
                        exact = false;
                }

                // retrieve the candidate phrase

                String phrase = readPhraseString(cursor, symbolCount);
                Candidate candidate = CandidateFactory.create(phrase);

                CandidateProvider provider = list.getProvider();
                Candidate oldone = null;

                // Already present: only its phonetics are updated and the entry is skipped, after
                // its text has been read.
                if (provider != null) {
                    oldone = provider.findCandidate(candidate);
                    if (oldone != null) {
                        logger.debug("torrevex_Dictionary", "readSystemPhraseFromCursor(): " +
                                "Already exist in candidate list group:" + phrase);
                        applyInputPhonetics(source, list, provider, oldone);
                        cursor += entryLength;
                        continue;
                    }

                } else {
                    if (list.contains(candidate)) {
                        logger.debug("torrevex_Dictionary", "readSystemPhraseFromCursor(): " +
                                "Already exist, candidate list without associating a group:"
                                + phrase);
                        cursor += entryLength;
                        continue;
                    }
                }

                // rec starts at the codes block and, after the loop, points at the 4-byte log
                // probability.
                int rec = cursor + 2 * symbolCount;

                // One row per character of the phrase text, each decoded back from its packed
                // code.
                char[][] phones = new char[phrase.length()][4];

                for (int i = 0; i < symbolCount; ++i, rec += 2) {
                    entryCode = (short) readPhraseTabShort(rec);
                    phones[i] = CharClassifier.toCodes(decodeSyllables(entryCode)
                            .toString());
                }

                candidate.logProb = readPhraseTabFloat(rec);
                candidate.codes = phones;
                candidate.type = 'S';
                candidate.isPinned = exact;

                logger.debug("torrevex_Dictionary", "Retrieve system phrase: " + candidate);

                applyInputPhonetics(source, list, provider, candidate);
                list.addCandidate(candidate);

                ++source.index;
                added = true;

                cursor += entryLength;
                // one candidate per call
                break;
            }

            // Saved even when nothing was added, so a spent scan leaves low above high.
            source.low = cursor;

            return added;

        } catch (IOException e) {
            logger.warn("torrevex_Dictionary", "readSystemPhraseFromCursor() failed", e);
            return false;
        }
    }

    /**
     * Adjusts a candidate's input phonetics to the current input. When more syllables are typed
     * than the candidate has characters, it tries to extend the phonetics with suffix characters
     * whose symbols appear in the candidate's last syllable and marks it forecasting; otherwise it
     * trims phonetics longer than the input at the candidate's length and clears forecasting.
     * Exceptions are logged, not thrown.
     */
    public final void tryMorphToForecastingCandidate(Candidate candidate, CandidateProvider provider) {

        try {

            List<String> phonetics = inputState.getPhonetics();
            if (phonetics == null)
                return;
            CharSequence candiText = candidate.candidate;
            char[][] codes = candidate.codes;

            if (phonetics.size() > candiText.length()) {
                outer:
                {

                    String inputText = inputState.getInputText();
                    String phoneticsText = (candidate.getInputPhonetics() == null) ? null
                            : candidate.getInputPhonetics().toString();
                    // A forecasting candidate whose phonetics already cover the whole input text
                    // is left as it is.
                    if (candidate.forecasting && inputText != null
                            && phoneticsText != null
                            && phoneticsText.length() >= inputText.length()
                            && inputText.startsWith(phoneticsText)) {
                        logger.debug("torrevex_Dictionary", "Skip in tryMorphToForecastingCandidate(): " +
                                candidate);
                        return;
                    }

                    // suffixBuilders[j] lists the symbols that suffixChars.charAt(j) can stand for
                    // at this position; null means no suffixes, and the candidate stays unchanged.
                    StringBuilder[] suffixBuilders = inputState
                            .getSuffixBuilders(candiText.length());
                    if (suffixBuilders == null)
                        break outer;
                    String suffixChars = inputState
                            .getSuffixChars(candiText.length());
                    // The typed syllable for the candidate's last character, with any trailing
                    // tone mark or space removed.
                    String symbol = phonetics.get(candiText.length() - 1);
                    if (" \u02ca\u02c7\u02cb\u02d9".contains(symbol.substring(symbol.length() - 1)))
                        symbol = symbol.substring(0, symbol.length() - 1);
                    String symbols = "";
                    char c;
                    // Collects up to three symbols of the candidate's last syllable, dropping '*'
                    // and empty slots.
                    for (int i = 0; i < 3; ++i) {
                        c = codes[candiText.length() - 1][i];
                        if (c != '*' && c != 0)
                            symbols += c;
                    }
                    String inputting = inputState
                            .getPhoneticsAt(candiText.length());
                    // Walks the candidate's symbols beyond the typed ones, pairing each with the
                    // next suffix builder. Typed ㄓ against candidate symbols ㄓㄨㄥ starts at i = 1:
                    // ㄨ must appear in suffixBuilders[0] and ㄥ in suffixBuilders[1]; each hit
                    // appends one suffix char, and the first miss returns with the candidate as
                    // far as it got.
                    for (int i = symbol.length(), j = 0; i < symbols.length()
                            && j < suffixBuilders.length; ++i, ++j) {
                        char c2 = symbols.charAt(i);
                        if (suffixBuilders[j].indexOf(String.valueOf(c2)) != -1) {
                            inputting += suffixChars.charAt(j);

                            candidate.forecasting = true;
                            candidate.setInputPhonetics(inputting);
                            logger.debug("torrevex_Dictionary", "Merge outer to make it to a forecasting candidate: "
                                    + candidate);

                        } else
                            return;
                    }
                }

                return;
            } else {
                // The candidate covers at least as many syllables as typed: phonetics longer than
                // the input up to its length are cut back and forecasting is cleared.
                String phoneticsText = inputState
                        .getPhoneticsAt(candiText.length());
                String inputPhoneticsText = (candidate.getInputPhonetics() == null) ? null
                        : candidate.getInputPhonetics().toString();
                if (inputPhoneticsText != null
                        && inputPhoneticsText.length() > phoneticsText.length()) {
                    logger.debug("torrevex_Dictionary", "Adjust original inputPhonetics "
                            + candidate.getInputPhonetics() + " to " + phoneticsText + " of candidate: " + candidate);

                    candidate.forecasting = false;
                    candidate.setInputPhonetics(phoneticsText);
                }
            }

        } catch (Exception e) {
            logger.warn("torrevex_Dictionary", "tryMorphToForecastingCandidate() failed", e);
        }
    }


    /**
     * Returns the first phrase table entry in the index range whose packed syllables match the
     * input, or null. Matching is stricter than in readSystemPhrases: without a tone, medial and
     * vowel must equal the entry's, so an absent medial matches only an entry that has none.
     */
    private Candidate querySingleSystemPhrase(List<String> syllables) {
        try {
            int[] range = locatePhraseTabPosition(syllables);
            if (range[0] == -1)
                return null;
            int cursor = range[2];
            int hi = range[3];

            if (cursor == -1)
                return null;

            int n = syllables.size();
            short[] weights = new short[n];
            for (int i = 0; i < n; ++i)
                weights[i] = encodeSyllables(syllables.get(i));

            short code, entryCode;
            boolean anyTone;

            final int entryLength = 2 * n + 2 * n + 4;
            outer:
            while (cursor <= hi) {
                for (int i = 0; i < n; ++i) {
                    code = weights[i];
                    entryCode = (short) readPhraseTabShort(cursor + 2 * n + 2 * i);

                    int tone = code & 7;
                    anyTone = (tone == 0);
                    int medial = code & 384;
                    int vowel = code & 120;
                    int entryMedial = entryCode & 384;
                    int entryVowel = entryCode & 120;

                    boolean mismatched;
                    if (anyTone) {
                        mismatched = medial != entryMedial || vowel != entryVowel;
                    } else {
                        // With a tone, a bare initial up to U+3112 still accepts any final, but
                        // the tone must always match.
                        char init = syllables.get(i).charAt(0);
                        mismatched = ((init > '\u3112' || medial != 0 || vowel != 0)
                                && (medial != entryMedial || vowel != entryVowel))
                                || tone != (entryCode & 7);
                    }

                    if (mismatched) {
                        cursor += entryLength;
                        continue outer;
                    }
                }

                // The first match in table order wins.
                return readPhrase(cursor, n);
            }

            return null;

        } catch (IOException e) {
            logger.warn("torrevex_Dictionary", "querySingleSystemPhrase() failed", e);
            return null;
        }
    }


    /**
     * Registers lookup sources for a multi-syllable input instead of reading now: a system phrase
     * range source and then a user phrase source, each limited to 3 rows. key is the first symbol
     * of each syllable. A single syllable adds nothing.
     */
    public final void addPhraseCandidates(List<String> syllables, int limit, CandidateList list) {

        if (syllables.size() <= 1)
            return;

        ensureOpen();

        StringBuilder sb = new StringBuilder();
        for (String syllable : syllables)
            sb.append(syllable.charAt(0));
        String key = sb.toString();

        RangeSource query;

        // -----------------------------------------------------------------------
        // Query system phrases
        // -----------------------------------------------------------------------

        query = QueryFactory
                .createRangeSource(syllables, key, 3);

        // The system phrase source is added to the list before the user phrase source.
        list.addSource(query);


        // -----------------------------------------------------------------------
        // Query user phrases
        // -----------------------------------------------------------------------

        if (userPhraseCache != null && syllables.size() >= 5 && syllables.size() <= 5) {

            // The cache path is taken only for exactly five syllables with the cache on; every
            // other case queries the per-length user_phrase table.
            list.addSource(QueryFactory.createCachedQuery(syllables, key, 3));


        } else {
            // Passed as the selection argument of the pattern query.
            CharSequence selection = inputState.getFilteredInput(syllables, key);

            String phrase = TextUtils.join("", syllables);
            int rowLimit = 3;
            PatternQuery pq;
            String tableName;

            // Cases differ only in column set; key length equals the syllable count, and lengths
            // of 8 or more use columnsMax with table user_phrase_<length>.
            switch (key.length()) {
                case 2:
                    if (database != null) {
                        tableName = "user_phrase_" + key.length();
                        pq = QueryFactory.createPatternQuery(key, phrase, database, true,
                                tableName, columns2, selection.toString(), null, null, null,
                                "time_grid DESC, usage_cnt DESC", rowLimit);

                        list.addSource( pq);
                    }
                    break;
                case 3:
                    if (database != null) {
                        tableName = "user_phrase_" + key.length();
                        pq = QueryFactory.createPatternQuery(key, phrase, database, true,
                                tableName, columns3, selection.toString(), null, null, null,
                                "time_grid DESC, usage_cnt DESC", rowLimit);

                        list.addSource( pq);
                    }
                    break;

                case 4:
                    if (database != null) {
                        tableName = "user_phrase_" + key.length();
                        pq = QueryFactory.createPatternQuery(key, phrase, database, true,
                                tableName, columns4, selection.toString(), null, null, null,
                                "time_grid DESC, usage_cnt DESC", rowLimit);

                        list.addSource( pq);
                    }
                    break;

                case 5:
                    if (database != null) {
                        tableName = "user_phrase_" + key.length();
                        pq = QueryFactory.createPatternQuery(key, phrase, database, true,
                                tableName, columns5, selection.toString(), null, null, null,
                                "time_grid DESC, usage_cnt DESC", rowLimit);

                        list.addSource( pq);


                    }
                    break;

                case 6:
                    if (database != null) {
                        tableName = "user_phrase_" + key.length();
                        pq = QueryFactory.createPatternQuery(key, phrase, database, true,
                                tableName, columns6, selection.toString(), null, null, null,
                                "time_grid DESC, usage_cnt DESC", rowLimit);

                        list.addSource( pq);


                    }
                    break;

                case 7:
                    if (database != null) {
                        tableName = "user_phrase_" + key.length();
                        pq = QueryFactory.createPatternQuery(key, phrase, database, true,
                                tableName, columns7, selection.toString(), null, null, null,
                                "time_grid DESC, usage_cnt DESC", rowLimit);

                        list.addSource( pq);


                    }
                    break;

                case 8:
                default:
                    if (database != null) {
                        tableName = "user_phrase_" + key.length();
                        pq = QueryFactory.createPatternQuery(key, phrase, database, true,
                                tableName, columnsMax, selection.toString(), null, null, null,
                                "time_grid DESC, usage_cnt DESC", rowLimit);

                        list.addSource( pq);


                    }
                    break;
            }
        }
    }


    /**
     * Fills candidates with user phrases of the given length and, if still short of maxCandidates,
     * adds a range source over system phrases for the current input with a limit of 999.
     * candidates must be a CandidateList when that source is added.
     */
    public final void queryUserPhraseCandidates(int length, int maxCandidates,
                                                List<Candidate> candidates) {
        if (length <= 1)
            return;

        ensureOpen();

        inputState.setPhraseLength(length);

        queryUserPhraseCandidatesOfLength(length, maxCandidates, candidates);

        if (candidates.size() >= maxCandidates)
            return;

        // Added only when the user phrases left room in the list.
        RangeSource query = QueryFactory.createRangeSource(inputState
                        .getSyllablesOfLength(length), inputState
                        .getInputKey(),
                999);

        ((CandidateList) candidates).addSource(query);

    }

    /**
     * Reads the phrase table entry at pos for a phrase of length syllables: the text, each packed
     * code decoded to a code array, and the trailing log probability. Read errors are thrown to
     * the caller.
     */
    private Candidate readPhrase(int pos, int length) throws IOException {
        String phrase = readPhraseString(pos, length);
        int rec = pos + 2 * length; // candidate record

        Candidate candidate = CandidateFactory.create(phrase);

        char[][] phones = new char[phrase.length()][4];

        for (int i = 0; i < length; ++i, rec += 2) {

            short dataPair = (short) readPhraseTabShort(rec);
            phones[i] = CharClassifier.toCodes(decodeSyllables(dataPair)
                    .toString());
        }

        // rec has moved past the codes onto the 4-byte log probability.
        candidate.logProb = readPhraseTabFloat(rec);
        candidate.codes = phones;
        candidate.type = 'S';

        return candidate;
    }

    /**
     * Gathers phrases that extend the current input: user phrases of every length from lower to 8,
     * then every system phrase below the index node of the input's syllables, breadth first. Only
     * the typed syllables are compared, later ones are free. Results go straight into candidates,
     * skipping ones already there; any exception is logged and ends the search.
     */
    public final void queryPhraseRoughly(int maxCandidates, List<Candidate> candidates, int lower) {
        try {
            final int maxPhraseLen = inputState.getMaxPhraseLength();

            inputState.setPhraseLength(maxPhraseLen);


            for (int i = lower; i <= 8; i++) {
                queryUserPhraseCandidatesOfLength(i, maxCandidates, candidates);


            }


            // Syllables of the full input pick the node to start from.
            List<String> syllables = inputState.getSyllablesOfLength(maxPhraseLen);
            int[] range = locatePhraseTabPosition(syllables);
            if (range[0] == -1)
                return;
            // Bytes 1 and 5 of that node give its first and last child, the first level visited;
            // the node's own phrases are not read.
            int offset = range[1];
            int cursor = readPhraseIdxInt(offset + 1);
            int hi = readPhraseIdxInt(offset + 1 + 4);

            if (cursor == -1)
                return;

            final int symbolCount = syllables.size();
            final short[] weights = new short[symbolCount];
            for (int i = 0; i < symbolCount; ++i)
                weights[i] = encodeSyllables(syllables.get(i));

            // Each child level holds phrases one syllable longer than the input.
            final int newLength = symbolCount + 1;

            // Parallel queues: each node position is paired with the phrase length its entries
            // have.
            Queue<Integer> positions = new LinkedList<Integer>();
            Queue<Integer> lengths = new LinkedList<Integer>();

            // Children are consecutive 17-byte nodes, first to last inclusive.
            for (int i = cursor; i <= hi; i += 17) {
                positions.add(i);
                lengths.add(newLength);
            }

            Integer position;
            while ((position = positions.poll()) != null) {

                // Taken in step with positions, since both queues are filled together.
                int length = lengths.poll();
                // first list
                int addr = readPhraseIdxInt(position + 1 + 4 + 4);

                // Bytes 9 and 13 give the node's phrase entries, and the entry length follows the
                // queued length: 4 syllables make 2·4 + 2·4 + 4 = 20 bytes.
                if (addr != -1) {
                    int lastAddr = readPhraseIdxInt(position + 1 + 4 + 4 + 4);

                    // entry length in the phrase table
                    final int entryLength = 2 * length + 2 * length + 4;

                    short code, entryCode;
                    boolean anyTone;
                    for (cursor = addr; cursor <= lastAddr; cursor += entryLength) {

                        boolean failed = false;
                        // Only the first weights.length syllables are compared, with the same
                        // wildcard rules as readSystemPhrases.
                        for (int i = 0; i < weights.length; ++i) {
                            code = weights[i];
                            entryCode = (short) readPhraseTabShort(cursor + 2 * length + 2 * i);

                            int tone = code & 7;
                            anyTone = (tone == 0);
                            int medial = code & (3 << 7);
                            int vowel = code & (15 << 3);
                            int entryMedial = entryCode & (3 << 7);
                            int entryVowel = entryCode & (15 << 3);

                            boolean matched;
                            if (anyTone) {
                                matched = (medial == 0 || medial == entryMedial)
                                        && (vowel == 0 || vowel == entryVowel);
                            } else {
                                char init = syllables.get(i).charAt(0);
                                matched = ((init <= '\u3112' && medial == 0 && vowel == 0)
                                        || (medial == entryMedial && vowel == entryVowel))
                                        && tone == (entryCode & 7);
                            }

                            if (!matched) {
                                failed = true;
                                break;
                            }
                        }

                        if (failed)
                            continue;

                        Candidate candidate = readPhrase(cursor, length);
                        // Duplicates are judged by the list's own contains; no provider is
                        // consulted here.
                        if (!candidates.contains(candidate)) {
                            candidate.setInputPhonetics(((CandidateList) candidates).getInputText());
                            candidates.add(candidate);
                        }
                    }
                }

                // second list
                addr = readPhraseIdxInt(position + 1);
                // Bytes 1 and 5 give the node's children, queued one syllable longer, so the walk
                // reaches the deepest level of the tree.
                int lastAddr = readPhraseIdxInt(position + 1 + 4);

                if (addr != -1) {
                    length++;
                    for (cursor = addr; cursor <= lastAddr; cursor += 17) {
                        positions.add(cursor);
                        lengths.add(length);
                    }
                }

            } // end while

        } catch (Exception e) {
            logger.warn("torrevex_Dictionary", "queryPhraseRoughly() failed", e);
        }
    }

    /**
     * Returns 0 for null or empty text; readUserPhrase relies on that to spot a missing type.
     */
    private static char firstCharOrNull(String source) {
        if (source == null || source.length() == 0)
            return 0;
        return source.charAt(0);
    }

    /**
     * Drops the five-syllable user phrase cache; with it null, every cache path in lookups and
     * writes is skipped.
     */
    private synchronized void clearUserPhraseCache() {
        logger.debug("torrevex_Dictionary", "Clear user phrase cache");
        userPhraseCache = null;
    }


    /**
     * Builds next-word suggestions from the committed words. For each run of trailing committed
     * words, longest first, it adds user phrases that begin with the run and are greater than it,
     * then suggestions for the run, all into one provider. Committed words A, B, C give the keys
     * ABC, BC and C.
     */
    public final synchronized CandidateProvider createCandidateList() {
        if (inputState == null) {
            inputState = CharClassifier.instance;
        }
        CandidateProvider provider = new CandidateProvider();
        provider.setForecastEnabled(true);
        StringBuilder keyBuilder = new StringBuilder(12);
        CandidateList candidateList;

        List<String> words;
        // The outer loop shrinks from all committed words to the last one; the inner loop joins
        // words from len - wordCount to the end.
        int len = (words = inputState.getCommittedWords()).size();
        for (int wordCount = len; wordCount > 0; --wordCount) {
            keyBuilder.setLength(0);
            for (int j = len - wordCount; j < len; j++) {
                keyBuilder.append(words.get(j));
            }
            String key = keyBuilder.toString();
            // Single quotes are doubled because the key is pasted into SQL string literals.
            String quotedKey = key.replace("'", "''");


            // -----------------------------------------------------------------------
            // Query user phrases
            // -----------------------------------------------------------------------

            candidateList = new CandidateList(this, provider);

            // phrase > key drops the run itself, leaving only longer phrases that begin with it.
            candidateList.addSource(QueryFactory.createUserPhraseQuery(key, database, true, "user_phrase",
                    new String[]{"phrase"}, "phrase>'" + quotedKey + "' AND phrase LIKE '" + quotedKey + "%'",
                    null, null, null, "time_grid DESC, usage_cnt DESC", 0));


            provider.addAll(candidateList);


            // -----------------------------------------------------------------------
            // Query suggestions
            // -----------------------------------------------------------------------

            candidateList = new CandidateList(this, provider);

            // Suggestions for the same run go into a fresh list that shares the provider.
            candidateList.addSource(QueryFactory.createSuggestionQuery(key));


            provider.addAll(candidateList);
        }


        return provider;
    }

    /**
     * Builds a user phrase query for one length with the current key as selection. With
     * maxCandidates above 1 the query is handed to the list to run later; with 1 it runs now,
     * reading rows until candidates reaches the limit, and is released afterwards. Lengths above 8
     * have no table and return at once.
     */
    private synchronized void queryUserPhraseCandidatesOfLength(int length, Integer maxCandidates,
                                                                List<Candidate> candidates) {

        if (length > 8)
            return;

        ensureOpen();

        if (database == null)
            return;

        // keyBuilder is a shared field, and this method is synchronized, so two callers cannot mix
        // its contents.
        keyBuilder.setLength(0);
        keyBuilder.append(inputState.getKeyString());

        String tableName;
        String[] columns;
        switch (length) {
            case 2:
                columns = columns2;
                break;
            case 3:
                columns = columns3;
                break;
            case 4:
                columns = columns4;
                break;
            case 5:
                columns = columns5;
                break;
            case 6:
                columns = columns6;
                break;
            case 7:
                columns = columns7;
                break;
            default:
                columns = columnsMax;
                break;
        }
        tableName = "user_phrase_" + length;
        // The row limit is what is still missing: maxCandidates 10 with 4 candidates asks for 6
        // rows.
        PatternQuery query = QueryFactory.createPatternQuery(inputState
                        .getInputKey(), inputState.getInputText(),
                database, true, tableName, columns, keyBuilder.toString(),
                null, null, null, "time_grid DESC, usage_cnt DESC",
                maxCandidates - candidates.size());

        // Deferred path: candidates must be a CandidateList, and the query is left open for it.
        if (maxCandidates > 1) {
            ((CandidateList) candidates).addSource(query);
            return;
        }
        if (query.prepare()) {
            for (; !query.isExhausted(); query.advance()) {
                readUserPhrase(query, inputState.getInputKey(), candidates);
                if (candidates.size() >= maxCandidates)
                    break;
            }
        }
        query.release();
    }


    /**
     * Turns one fallback row into a candidate: column 0 is the phrase, column 1 a single syllable.
     * Returns whether addCandidate actually added it.
     */
    public final boolean addFallbackCandidate(FallbackQuery query,
                                              List<Candidate> list) {


        String phrase = query.getValue(0);
        String syllables = query.getValue(1);

        Candidate candidate = CandidateFactory.create(phrase);
        char[][] codes = new char[1][];
        codes[0] = CharClassifier.toCodes(syllables);
        candidate.codes = codes;

        // The fixed log probability shared with user phrases.
        candidate.logProb = -8.650733f;

        return addCandidate(list, candidate);

    }


    /**
     * Reads word records through the index slots from source.start to source.end in 2-byte steps
     * and adds the first one that passes the tone filter and is new. Returns true after one
     * addition, with source.increment() called and source.start left on that slot; false when the
     * range is spent or a read fails.
     */
    public final boolean readSystemWord(CountedSource source, CandidateList list) {
        try {

            while (source.start < source.end) {
                boolean added;
                // Each index slot holds a record number; records are 8 bytes after a 2-byte
                // header, so record 3 sits at 2 + 24 = 26.
                int seek = 2 + 8 * readWordsIdxShort(source.start);
                String phrase = readWordsString(seek);
                String symbol = decodeSyllables(
                        (short) readWordsTabShort(seek + 2)).toString();
                float logProb = readWordsTabFloat(seek + 4);


                // A null key means no tone filter.
                if (source.key == null) {
                    added = addWord(list, phrase, symbol, logProb);
                    if (added) {
                        source.increment();
                        return true;
                    }
                } else {
                    String lastSymbol = symbol.substring(symbol.length() - 1);
                    // A key of space accepts only syllables without a tone mark; any other key
                    // must equal the syllable's last character. With key ˇ, a record decoding to
                    // ㄋㄧˇ passes and one decoding to ㄋㄧ does not.
                    if ((source.key.equals(" ") && !"\u02ca\u02c7\u02cb\u02d9".contains(lastSymbol)) || source.key.equals(lastSymbol)) {
                        added = addWord(list, phrase, symbol, logProb);
                        if (added) {
                            source.increment();
                            return true;
                        }
                    }
                }
                source.start += 2;
            }

            return false;

        } catch (Exception e) {
            logger.warn("torrevex_Dictionary", "readSystemWordFromCursor failed", e);
            return false;
        }
    }

    /**
     * Turns the current row of a user phrase query into a candidate and adds it to candidates,
     * which must be a CandidateList. Returns false when the phrase is already in candidates or its
     * provider. Typed phonetic keys fill slot 0 of each syllable by position; the row's m, v and s
     * values fill slots 1 to 3.
     */
    public final boolean readUserPhrase(PatternQuery query, String input,
                                        List<Candidate> candidates) {
        String phrase;
        Candidate candidate = CandidateFactory.create(phrase = query.getValue(0));
        if(candidates.contains(candidate))
            return false;

        char[][] phones;
        phones = new char[phrase.length()][4];

        int start = 0;
        // start advances for every input character, phonetic or not, so slot 0 of syllable i can
        // only take input character i.
        for(char key : input.toCharArray()){
            if(CharClassifier.classOf(key)== InputMode.PHONETIC){
                phones[start][0] = key;
            }
            start++;
        }

        // Column 0 is the phrase, so the per-syllable triples start at column 1.
        int k = 1;
        for (int j = 0; j < phrase.length(); j++) {
            phones[j][1] = firstCharOrNull(query.getValue(k++));
            phones[j][2] = firstCharOrNull(query.getValue(k++));
            phones[j][3] = firstCharOrNull(query.getValue(k++));
        }

        candidate.codes = phones;
        // The type is the column right after the last syllable's triple.
        candidate.type = firstCharOrNull(query.getValue(k));
        candidate.logProb = -8.650733f;

        // A row without a type is given 'U' here and in the database.
        if (candidate.type == 0) {
            snapUserPhrase(candidate, phrase);
        }

        // The provider, when present, decides duplicates across lists; an existing match only has
        // its phonetics refreshed.
        CandidateList list = (CandidateList) candidates;
        CandidateProvider provider = list.getProvider();

        if (provider != null) {
            Candidate oldone = provider.findCandidate(candidate);
            if (oldone != null) {
                logger.debug("torrevex_Dictionary", "readUserPhraseFromCursor(): Already exist in candidate list group:"
                        + phrase);
                applyInputPhonetics(query, list, provider, oldone);
                return false;
            }
        } else {
            if (list.contains(candidate)) {
                logger.debug("torrevex_Dictionary", "readUserPhraseFromCursor(): Already exist, candidate list without associating a group:"
                        + phrase);
                return false;
            }
        }

        logger.debug("torrevex_Dictionary", "Retrieve user phrase: " + candidate);

        applyInputPhonetics(query, list, provider, candidate);
        list.add(candidate);


        return true;
    }

    /**
     * Sets the candidate's type to 'U' and writes it to the row in user_phrase_<length>; the type
     * is set even if the update fails.
     */
    private void snapUserPhrase(Candidate candidate, String phrase) {
        try {
            candidate.type = 'U';
            database.execute("UPDATE user_phrase_" + phrase.length() + " SET type=? where phrase=?",
                    new Object[]{String.valueOf(candidate.type), phrase});
        } catch (Exception e) {
            logger.warn("torrevex_Dictionary", "Cannot find in system phrase: " + phrase, e);
            candidate.type = 'U';
        }
    }

    /**
     * Packs a syllable string into a short: initial at bit 9 and up, medial 1-3 at bits 7-8, vowel
     * 1-13 at bits 3-6, tone at bits 0-2 with space 1, ˊ 2, ˇ 3, ˋ 4, ˙ 5. Missing parts stay 0,
     * so no tone typed gives tone 0. U+3109 U+311C U+02D9 packs to 5 << 9 | 3 << 3 | 5 = 2589.
     */
    private short encodeSyllables(CharSequence str) {
        int value = 0;
        int tone = 0;
        String zhuyinString = str.toString();
        int code;
        for (char zhuyinCharacter : zhuyinString.toCharArray()) {
            // Codes 1-21 are initials U+3105 to U+3119, 22-34 vowels U+311A to U+3126, 35-37
            // medials U+3127 to U+3129, and 38-42 the tone marks and space.
            switch (zhuyinCharacter) {
                case '\u3105':
                    code = 0 + 1;
                    break;
                case '\u3106':
                    code = 1 + 1;
                    break;
                case '\u3107':
                    code = 2 + 1;
                    break;
                case '\u3108':
                    code = 3 + 1;
                    break;
                case '\u3109':
                    code = 4 + 1;
                    break;
                case '\u310a':
                    code = 5 + 1;
                    break;
                case '\u310b':
                    code = 6 + 1;
                    break;
                case '\u310c':
                    code = 7 + 1;
                    break;
                case '\u310d':
                    code = 8 + 1;
                    break;
                case '\u310e':
                    code = 9 + 1;
                    break;
                case '\u310f':
                    code = 10 + 1;
                    break;
                case '\u3110':
                    code = 11 + 1;
                    break;
                case '\u3111':
                    code = 12 + 1;
                    break;
                case '\u3112':
                    code = 13 + 1;
                    break;
                case '\u3113':
                    code = 14 + 1;
                    break;
                case '\u3114':
                    code = 15 + 1;
                    break;
                case '\u3115':
                    code = 16 + 1;
                    break;
                case '\u3116':
                    code = 17 + 1;
                    break;
                case '\u3117':
                    code = 18 + 1;
                    break;
                case '\u3118':
                    code = 19 + 1;
                    break;
                case '\u3119':
                    code = 20 + 1;
                    break;
                case '\u311a':
                    code = 21 + 1;
                    break;
                case '\u311b':
                    code = 22 + 1;
                    break;
                case '\u311c':
                    code = 23 + 1;
                    break;
                case '\u311d':
                    code = 24 + 1;
                    break;
                case '\u311e':
                    code = 25 + 1;
                    break;
                case '\u311f':
                    code = 26 + 1;
                    break;
                case '\u3120':
                    code = 27 + 1;
                    break;
                case '\u3121':
                    code = 28 + 1;
                    break;
                case '\u3122':
                    code = 29 + 1;
                    break;
                case '\u3123':
                    code = 30 + 1;
                    break;
                case '\u3124':
                    code = 31 + 1;
                    break;
                case '\u3125':
                    code = 32 + 1;
                    break;
                case '\u3126':
                    code = 33 + 1;
                    break;
                case '\u3127':
                    code = 34 + 1;
                    break;
                case '\u3128':
                    code = 35 + 1;
                    break;
                case '\u3129':
                    code = 36 + 1;
                    break;

                case '\u02ca':
                    code = 38;
                    break;
                case '\u02c7':
                    code = 39;
                    break;
                case '\u02cb':
                    code = 40;
                    break;
                case '\u02d9':
                    code = 41;
                    break;
                case ' ':
                    code = 42;
                    break;
                default:
                    code = -1;
                    break;
            }

            code = (short) code;
            // Each range is rebased to start at 1: vowel code 24 becomes 3, medial code 36 becomes
            // 2. Fields are ORed, so the order of symbols in the input does not change the result.
            if (code <= 21)
                value |= code << 9;
            else if (code <= 34)
                value |= (code - 21) << 3;
            else if (code <= 37)
                value |= (code - 34) << 7;
            else {
                switch (code) {
                    case 38:
                        tone = 2;
                        break;
                    case 39:
                        tone = 3;
                        break;
                    case 40:
                        tone = 4;
                        break;
                    case 41:
                        tone = 5;
                        break;
                    case 42:
                        tone = 1;
                        break;
                }
            }
        }

        // Tone fills bits 0-2, left clear by every other field.
        return (short) (value | tone);
    }

    /**
     * Inverts encodeSyllables into initial, medial, vowel and tone mark, in that order. A field
     * value v maps to its range's first code point plus v − 1: 2589 gives initial 5 → U+3109,
     * vowel 3 → U+311C and tone 5 → U+02D9. Tone 1 (space) and 0 add nothing, so the result never
     * ends in a space.
     */
    public static CharSequence decodeSyllables(short code) {
        StringBuilder zhuyinBuilder = new StringBuilder(4);
        int index;

        if ((index = code >> 9) != 0)
            zhuyinBuilder.append((char) (12549 + (index - 1)));
        if ((index = code >> 7 & 3) != 0)
            zhuyinBuilder.append((char) (12583 + (index - 1)));
        if ((index = code >> 3 & 15) != 0)
            zhuyinBuilder.append((char) (12570 + (index - 1)));

        switch (code & 7) {
            case 1:
            default:
                break;
            case 2:
                zhuyinBuilder.append('\u02ca');
                break;
            case 3:
                zhuyinBuilder.append('\u02c7');
                break;
            case 4:
                zhuyinBuilder.append('\u02cb');
                break;
            case 5:
                zhuyinBuilder.append('\u02d9');
                break;
        }

        return zhuyinBuilder;
    }

    /**
     * Wraps a word and its one syllable into a candidate and passes it to addCandidate, whose
     * result tells whether it was new.
     */
    private boolean addWord(List<Candidate> candidates, String word,
                            String phonetics, float score) {
        Candidate candidate = CandidateFactory.create(word);
        char[][] phones = new char[1][];
        phones[0] = CharClassifier.toCodes(phonetics);
        candidate.codes = phones;
        candidate.logProb = score;

        return addCandidate(candidates, candidate);
    }


    /**
     * Adds the candidate unless it already exists and reports whether it was new. In a
     * CandidateList tied to a provider the provider decides: an existing match is reused and only
     * takes the list's input phonetics and forecasting flag. Otherwise the list's own contains
     * decides. For one specific character an extra copy flagged isUncertain is added just before
     * the candidate.
     */
    private static boolean addCandidate(List<Candidate> candidates,
                                        Candidate candidate) {

        CandidateList cl;
        CandidateProvider provider;

        if (candidates instanceof CandidateList) {
            cl = (CandidateList) candidates;
            provider = cl.getProvider();
            if (provider != null) { // candidate list that this belongs to is exist

                Candidate oldone = provider.findCandidate(candidate);
                if (oldone != null) { // and this candidate is exist
                    candidate = oldone;
                } else {
                    if ("\u55ce".equals(candidate.candidate)) {
                        Candidate newone = CandidateFactory.create(candidate);
                        newone.isUncertain = true;
                        newone.setInputPhonetics(cl.getInputText());
                        newone.forecasting = cl.isComplete();
                        candidates.add(newone);
                    }
                    candidates.add(candidate);
                }

                // Runs for the reused match as well as for a new candidate.
                candidate.setInputPhonetics(cl.getInputText());
                candidate.forecasting = cl.isComplete();

                if (oldone == null)
                    return true;
                else
                    return false;

            } else { // candidate list that this belongs to is not exist
                // Without a provider the phonetics are set here and the plain duplicate check
                // below follows.
                candidate.setInputPhonetics(cl.getInputText());
                candidate.forecasting = cl.isComplete();
            }
        }
        // normal list
        if (!candidates.contains(candidate)) {

            if ("\u55ce".equals(candidate.candidate)) {
                Candidate newone = CandidateFactory.create(candidate);
                newone.isUncertain = true;
                candidates.add(newone);
            }

            candidates.add(candidate);
            return true;
        }

        return false;
    }


    /**
     * Offers the part of a user phrase after prefix as a suggestion labelled with prefix. Rows as
     * long as the prefix, rows not starting with it and remainders the provider already holds give
     * false.
     */
    public final boolean readUserSuggestedCandidateWithPrefix(
            PhraseQuery query, String prefix, CandidateProvider provider,
            List<Candidate> candidates) {
        try {
            String symbols = query.getValue(0);
            if (symbols.length() == prefix.length())
                return false; // filter duplicate

            if (!symbols.startsWith(prefix))
                return false;

            symbols = symbols.substring(prefix.length());
            Candidate candidate = CandidateFactory.create(symbols);
            if (!provider.contains(candidate)) {
                candidate.label = prefix;

                candidates.add(candidate);
                return true;
            }

            return false;

        } catch (Exception e) {

            logger.warn("torrevex_Dictionary", "readUserSuggestedCandidateWithPrefix", e);
            return false;
        }
    }


    /**
     * Yields one suggestion per call from the block found by lookupSuggestedPhraseIdx, keeping its
     * place in source.offset. Stored strings omit the leading character, so c is prepended before
     * comparing with prefix. A one-character prefix reads the strings in order; a longer one
     * binary-searches the offset table on the first call and steps through it afterwards. Returns
     * true only when a new candidate was added.
     */
    public final boolean readSystemSuggestedCandidateWithPrefix(
            WordSource source, String prefix, CandidateProvider provider,
            List<Candidate> candidates) {
        try {
            String symbol;
            int linkCount = source.linkCount;
            int idx = source.offset;
            char c = prefix.charAt(0);

            // Every string in the block begins with this character, so strings are read in storage
            // order, up to linkCount of them.
            if (prefix.length() == 1) {
                if (!source.started) {
                    source.started = true;
                    // The first call skips the 2-byte count and, with more than one link, the
                    // offset table: 5 links at offset 1000 put the first string at 1000 + 20 + 2 =
                    // 1022.
                    idx += ((linkCount == 1) ? 0 : (4 * linkCount)) + 2; // other links + link count
                }
                int readCount = source.readCount;
                if (readCount >= linkCount) {
                    source.exhausted = true;
                    return false;
                }
                symbol = readSuggestionString(idx);
                // The next string starts after the characters, the 2-byte terminator and 4
                // trailing bytes: a 3-character string moves idx by 6 + 2 + 4 = 12.
                idx += symbol.length() * 2 + 2 + 4; // string bytes + terminating 0x0000 + 4
                source.readCount = readCount + 1;
                symbol = c + symbol;

            } else if (linkCount == 1) {
                // A single link has no offset table; its one string follows the count and is the
                // only possible match.
                idx += 2; // link count
                source.started = true;
                symbol = c + readSuggestionString(idx);
                source.exhausted = true;
            } else if (!source.started) {
                source.started = true;

                // lo and hi are the first and last 4-byte slots of the offset table: 5 links at
                // 1000 give lo = 1002, hi = 1018 and a first mid of 1002 + ((16 / 4 / 2) << 2) =
                // 1010.
                int lo = idx + 2;
                int hi = idx + 2 + 4 * (linkCount - 1);
                source.lastLinkOffset = hi;

                boolean found = false;
                int mid;

                // 第一次 binary search，找到 prefix 並且沒有完全相等字串的
                do {
                    mid = lo + (((hi - lo) / 4 / 2) << 2);// 每次4 bytes
                    int offset = readSuggestionTabInt(mid);
                    symbol = c + readSuggestionString(offset);

                    // Any string that extends prefix stops the search, not necessarily the
                    // earliest; the backward scan below walks to the earliest adjacent one.
                    if (symbol.startsWith(prefix)
                            && !symbol.equals(prefix)) {
                        found = true;
                        break;
                    }
                    // A string equal to prefix counts as below it, so the search moves past it.
                    if (prefix.compareTo(symbol) >= 0)
                        // prefix >= symbol
                        lo = mid + 4;
                    else
                        // prefix < symbol
                        hi = mid - 4;
                } while (lo <= hi);

                if (!found) {
                    source.exhausted = true;
                    return false; // not found
                }

                // 找到第一個
                int pos;
                // Steps back slot by slot while strings still extend prefix; on the first that
                // does not, pos moves forward onto the earliest match.
                for (pos = mid - 4; lo <= pos; pos -= 4) {
                    int offset = readSuggestionTabInt(pos);
                    String psym = c + readSuggestionString(offset);
                    if (!psym.startsWith(prefix) || psym.equals(prefix)) {
                        pos += 4;
                        break;
                    }
                    symbol = psym;
                }
                // symbol holds that earliest match, and offset is left on the slot after it.
                idx = pos + 4;

            } else {
                // Later calls read the next slot; stepping past lastLinkOffset marks the source
                // exhausted after this one.
                int offset = readSuggestionTabInt(idx); // next addr
                symbol = c + readSuggestionString(offset);
                idx += 4;
                if (idx > source.lastLinkOffset)
                    source.exhausted = true;
            }

            source.offset = idx;

            // A string equal to prefix is skipped without ending the source.
            if (symbol.equals(prefix))
                return false;

            // The first string that stops extending prefix ends the source.
            if (!symbol.startsWith(prefix)) {
                source.exhausted = true;
                return false;
            }
            symbol = symbol.substring(prefix.length());
            boolean found = false;
            Candidate candidate = CandidateFactory.create(symbol);
            if (!provider.contains(candidate)) {
                candidate.label = prefix;
                candidates.add(candidate);
                found = true;
            }

            // Once candidates holds 80 items no more suggestions are read from this source.
            if (candidates.size() >= 80)
                source.exhausted = true;

            return found;

        } catch (IOException e) {
            logger.warn("torrevex_Dictionary", "readSystemSuggestedCandidateWithPrefix", e);
            return false;
        }
    }

    /**
     * Finds words for a single symbol, optionally followed by a tone mark or space, using the
     * words.idx header slot of that symbol to get a slice of the second record list. With
     * maxCandidates 1 it scans at once and stops at the first word addWord accepts; otherwise it
     * hands the slice to a word query on the list.
     */
    private void queryWordWithSinglePhonetic(int maxCandidates, String phonetic,
                                             List<Candidate> candidates) {
        int lower, upper, loL;
        String extraSymbol = null;

        try {
            final int idxStart = 150;
            // The syllable count at byte 148 gives the end of the 4-byte syllable entries from
            // 150, where the body length sits; the second record list starts bodyLength 2-byte
            // slots after that field.
            int off = idxStart + 4 * readWordsIdxShort(148);
            final int bodyLength = readWordsIdxShort(off);
            int bodyIdx = off + 2 + 2 * bodyLength;
            // Symbols map to 0 from U+3105 up, so ㄆ (U+3106) reads its slice start at byte 4 and
            // its end from the next slot at byte 8; the last index, 36, ends at bodyLength.
            loL = phonetic.charAt(0) - 12549;

            int start = readWordsIdxShort(4 * loL);
            int end;
            if (loL < 36)
                end = readWordsIdxShort(4 * (loL + 1));
            else
                end = bodyLength;

            // A trailing tone mark or space becomes the filter on each record's last decoded
            // character.
            if (phonetic.length() > 1) {
                String lastSymbol = phonetic.substring(phonetic.length() - 1);
                if (" \u02ca\u02c7\u02cb\u02d9".contains(lastSymbol))
                    extraSymbol = lastSymbol;
            }

            // Slice bounds in bytes, with 2-byte record slots.
            lower = bodyIdx + (start << 1);
            upper = bodyIdx + (end << 1);

            if (maxCandidates == 1) {

                for (int seek = lower; seek < upper; seek += 2) {
                    // Record numbers map to words.tab bytes as 2 + 8 × n, as in readSystemWord.
                    int offset = 2 + readWordsIdxShort(seek) * 8;
                    String phrase = readWordsString(offset);
                    String symbol = decodeSyllables(
                            (short) readWordsTabShort(offset + 2)).toString();
                    float logProb = readWordsTabFloat(offset + 4);

                    if (extraSymbol == null) {
                        addWord(candidates, phrase, symbol, logProb);
                        if (candidates.size() >= maxCandidates)
                            return;
                    } else {
                        String lastSymbol = symbol.substring(symbol.length() - 1);
                        if ((extraSymbol.equals(" ") && !"\u02ca\u02c7\u02cb\u02d9".contains(lastSymbol))
                                || extraSymbol.equals(lastSymbol)) {
                            addWord(candidates, phrase, symbol, logProb);
                            if (candidates.size() >= maxCandidates)
                                return;
                        }
                    }
                }

                return;
            }

            // Deferred path: candidates must be a CandidateList.
            CandidateList list = (CandidateList) candidates;
            list
                    .addSource(QueryFactory.createWordQuery(maxCandidates,
                            lower, upper, phonetic, extraSymbol));


        } catch (Exception e) {


            logger.warn("torrevex_Dictionary", "queryWordWithSinglePhonetic", e);
        }
    }

    /**
     * Looks up a full syllable: strips a trailing tone mark or space, scans the syllable entries
     * for the input's first symbol until one decodes to the rest, and takes that entry's slice of
     * the first record list. With maxCandidates above 1 the slice goes to a word query; with 1 it
     * is scanned now, filtered by the stripped mark. Returns after the first matching syllable
     * entry.
     */
    private void queryWordWithMultiplePhonetics(int maxCandidates,
                                                String phonetics, List<Candidate> candidates) {

        try {
            String extraSymbol = null;
            String syllable;
            // The last character decides whether the input carries a tone mark or space to strip
            // and filter by.
            String toneOrSpace = phonetics.substring(phonetics.length() - 1);
            if (" \u02ca\u02c7\u02cb\u02d9".contains(toneOrSpace)) {
                syllable = phonetics.substring(0, phonetics.length() - 1);
                extraSymbol = toneOrSpace;
            } else {
                syllable = phonetics;
            }

            final int idxStart = 150;
            final int syllableCount = readWordsIdxShort(148);
            final int idxEnd = idxStart + 4 * syllableCount;
            final int bodyLength = readWordsIdxShort(idxEnd);
            final int bodyIdx = idxEnd + 2;

            // Bytes 2-3 of the symbol's header slot give its first syllable entry; the next
            // symbol's slot gives the end, or syllableCount for index 36.
            int lo = phonetics.charAt(0) - 12549;
            int start = readWordsIdxShort(4 * lo + 2);
            int end;
            if (lo < 36)
                end = readWordsIdxShort(4 * (lo + 1) + 2);
            else
                end = syllableCount;
            int lower = idxStart + (start << 2);
            int upper = idxStart + (end << 2);

            // Entries from lower to upper inclusive, 4 bytes each: a packed syllable code, then
            // its first record slot.
            for (; lower <= upper; lower += 4) {

                String symbol = decodeSyllables((short) readWordsIdxShort(lower))
                        .toString();

                // Compared with the input minus any trailing tone mark or space.
                if (!symbol.equals(syllable))
                    continue;

                // found
                int first = readWordsIdxShort(lower + 2);
                // A slice ends where the next entry's slice begins, at lower + 6, or at bodyLength
                // for the last entry.
                int last;
                if (lower + 4 >= idxEnd)
                    last = bodyLength;
                else
                    last = readWordsIdxShort(lower + 6);

                // The first record list starts just after the bodyLength field.
                int seekStart = bodyIdx + (first << 1);
                int seekEnd = bodyIdx + (last << 1);

                // Deferred path: candidates must be a CandidateList, and the whole slice goes to
                // the word query.
                if (maxCandidates > 1) {
                    CandidateList list = (CandidateList) candidates;
                    list.addSource(QueryFactory.createWordQuery(maxCandidates,
                            seekStart, seekEnd, phonetics, extraSymbol));
                    return;
                }

                for (int seek = seekStart; seek < seekEnd; seek += 2) {
                    int offset = 2 + readWordsIdxShort(seek) * 8;
                    String sym = decodeSyllables((short) readWordsTabShort(offset + 2))
                            .toString();
                    float logProb = readWordsTabFloat(offset + 4);

                    if (extraSymbol == null) {
                        addWord(candidates, readWordsString(offset), sym, logProb);
                    } else {
                        String lastSymbol = sym.substring(sym.length() - 1);
                        if ((extraSymbol.equals(" ") && !"\u02ca\u02c7\u02cb\u02d9".contains(lastSymbol))
                                || extraSymbol.equals(lastSymbol)) {
                            addWord(candidates, readWordsString(offset), sym, logProb);
                        }
                    }
                    if (candidates.size() >= maxCandidates)
                        return;
                }

                return;
            }

        } catch (Exception e) {
            logger.warn("torrevex_Dictionary", "queryWordWithMultiplePhonetics", e);
        }

    }

    // core reading functions

    private int readPhraseTabShort(int pos) throws IOException {
        // Two bytes, little-endian, returned as an unsigned value from 0 to 65535; callers cast to
        // short to get packed codes back.
        phrasesTab.seek(pos);
        phrasesTab.readFully(twoByteBuf);
        return ((twoByteBuf[1] & 0xFF) << 8) | (twoByteBuf[0] & 0xFF);
    }

    private float readPhraseTabFloat(int pos) throws IOException {
        phrasesTab.seek(pos);
        phrasesTab.readFully(fourByteBuf);
        // Rewound before put and again before getFloat, since both move the buffer's position.
        floatBuf.rewind();

        floatBuf.put(fourByteBuf);
        floatBuf.rewind();
        return floatBuf.getFloat();
    }

    private String readPhraseString(int pos, int length) throws IOException {
        // Reads 2 × length bytes of UTF-16LE text and passes it through convertString; length must
        // be 2 to 14 to pick a buffer.
        byte[] buf = syllableBufs[length - 2];
        phrasesTab.seek(pos);
        phrasesTab.readFully(buf);
        return convertString(new String(buf, "UTF-16LE"));
    }

    /**
     * Four bytes, little-endian, as a signed int, so FF FF FF FF reads as -1, the index's no-entry
     * mark.
     */
    private int readPhraseIdxInt(int pos) throws IOException {
        phrasesIdx.seek(pos);
        phrasesIdx.readFully(fourByteBuf);
        return ((fourByteBuf[3] & 0xFF) << 24)
                | ((fourByteBuf[2] & 0xFF) << 16)
                | ((fourByteBuf[1] & 0xFF) << 8)
                | (fourByteBuf[0] & 0xFF);
    }

    /**
     * Two bytes, little-endian, unsigned, as in readPhraseTabShort.
     */
    private int readWordsIdxShort(int pos) throws IOException {
        wordsIdx.seek(pos);
        wordsIdx.readFully(twoByteBuf);
        return ((twoByteBuf[1] & 0xFF) << 8) | (twoByteBuf[0] & 0xFF);
    }

    private int readSuggestionTabInt(int pos) throws IOException {
        // Four bytes, little-endian, used for offsets inside the suggestion table.
        phrasesSugTab.seek(pos);
        phrasesSugTab.readFully(fourByteBuf);
        return ((fourByteBuf[3] & 0xFF) << 24)
                | ((fourByteBuf[2] & 0xFF) << 16)
                | ((fourByteBuf[1] & 0xFF) << 8)
                | (fourByteBuf[0] & 0xFF);
    }

    private String readSuggestionString(int pos) throws IOException {
        // Reads 2-byte UTF-16LE units from pos until a 0x0000 unit, converting each with
        // convertChar; the file pointer ends just past the terminator.
        phrasesSugTab.seek(pos);
        textBuilder.setLength(0);
        for (; ; ) {
            phrasesSugTab.readFully(charBuf);
            // Only a unit with both bytes zero ends the string.
            if (charBuf[0] == 0 && charBuf[1] == 0) {
                break;
            }
            String s = new String(charBuf, "UTF-16LE");
            textBuilder.append(convertChar(s.charAt(0)));
        }

        return textBuilder.toString();
    }


    public final int readSuggestionIdxShort(int pos) throws IOException {
        // Two bytes, little-endian, unsigned, from the suggestion index.
        phrasesSugIdx.seek(pos);
        phrasesSugIdx.readFully(twoByteBuf);
        return ((twoByteBuf[1] & 0xFF) << 8) | (twoByteBuf[0] & 0xFF);
    }

    private int readWordsTabShort(int pos) throws IOException {
        wordsTab.seek(pos);
        wordsTab.readFully(twoByteBuf);
        return ((twoByteBuf[1] & 0xFF) << 8) | (twoByteBuf[0] & 0xFF);
    }

    private float readWordsTabFloat(int pos) throws IOException {
        // Same float decoding as readPhraseTabFloat, from words.tab.
        wordsTab.seek(pos);
        wordsTab.readFully(fourByteBuf);
        floatBuf.rewind();

        floatBuf.put(fourByteBuf);
        floatBuf.rewind();
        return floatBuf.getFloat();
    }

    public final String readWordsString(int pos) throws IOException {
        // Reads only the first 2-byte character of a record, with no convertChar step.
        wordsTab.seek(pos);
        wordsTab.readFully(charBuf);
        return new String(charBuf, "UTF-16LE");
    }

    // word queries


    public final void loadEnglishWords(Set<String> englishWords) {
        // Replaces the set's contents with every word in user_english_word; the set is left as it
        // was when the database is unavailable. The cursor is closed on every path.
        ensureOpen();
        if (database == null)
            return;
        Cursor cursor = null;
        try {
            englishWords.clear();
            cursor = database.query(true, "user_english_word",
                    new String[]{"word"}, null, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                for (; !cursor.isAfterLast(); cursor.moveToNext()) {
                    englishWords.add(cursor.getString(0));
                }
            }

        } finally {
            if (cursor != null)
                cursor.close();
        }
    }


    /**
     * Looks up the user's own words for the current syllable in user_word, newest and most used
     * first. A lone symbol first offers a fixed common word for nine of them. With maxCandidates
     * above 1 the cursor goes to a text query on the list; otherwise rows are added until the
     * limit.
     */
    private synchronized void queryUserWords(int maxCandidates,
                                             List<Candidate> candidates) {
        ensureOpen();

        if (database == null) return;

        try {
            String syllable = inputState.getCurrentInput();
            char firstChar = syllable.charAt(0);

            int lo = CharClassifier.toCode(firstChar);
            // Input whose first toCode value is 38 or more is not looked up.
            if (lo >= 38)
                return;

            // acceleration for single symbol
            if (syllable.length() == 1) {
                // Fixed word, syllable and score for nine symbols; other symbols add nothing here.
                String common = null;
                String commonPhonetics = null;
                float freq = -8.650733f;
                switch (firstChar) {
                    case '\u3105':
                        common = "\u4e0d";
                        commonPhonetics = "\u3105\u3128\u02cb";
                        freq = -9.323673f;
                        break;
                    case '\u3109':
                        common = "\u7684";
                        commonPhonetics = "\u3109\u311c\u02d9";
                        freq = -6.5221314f;
                        break;
                    case '\u310a':
                        common = "\u4ed6";
                        commonPhonetics = "\u310a\u311a";
                        freq = -5.9539433f;
                        break;
                    case '\u310b':
                        common = "\u4f60";
                        commonPhonetics = "\u310b\u3127\u02c7";
                        freq = -7.8253646f;
                        break;
                    case '\u310c':
                        common = "\u4e86";
                        commonPhonetics = "\u310c\u311c\u02d9";
                        freq = -6.0775504f;
                        break;
                    case '\u310f':
                        common = "\u548c";
                        commonPhonetics = "\u310f\u3122\u02cb";
                        freq = -7.487231f;
                        break;
                    case '\u3115':
                        common = "\u662f";
                        commonPhonetics = "\u3115\u02cb";
                        freq = -7.871696f;
                        break;
                    case '\u3127':
                        common = "\u4e00";
                        commonPhonetics = "\u3127";
                        freq = -9.526341f;
                        break;
                    case '\u3128':
                        common = "\u6211";
                        commonPhonetics = "\u3128\u311b\u02c7";
                        freq = -7.4620767f;
                        break;
                }

                if (common != null) {
                    // Deferred path adds straight to the CandidateList with codes built from the
                    // fixed syllable; the immediate path goes through addWord and its duplicate
                    // check.
                    if (maxCandidates > 1) {
                        ((CandidateList) candidates).addCandidate(common,
                                new char[][]{CharClassifier.toCodes(commonPhonetics)}, freq);
                    } else {
                        addWord(candidates, common, commonPhonetics, freq);
                        if (candidates.size() >= maxCandidates)
                            return;
                    }
                }
            }

            String tableName;
            String whereClause = null;
            String[] whereArgs;
            final char toneOrSpace = syllable.charAt(syllable.length() - 1);
            // firstTone is set when the input ends in a space.
            boolean firstTone = (toneOrSpace == ' ');

            // An input ending in a code of 38 or more is complete and must equal the stored
            // spelling; anything else matches as a prefix with LIKE.
            boolean complete = (CharClassifier.toCode(toneOrSpace) >= 38);

            if (complete) {
                whereClause = "icmcvwsn=?";
                whereArgs = new String[]{syllable.trim()};
            } else {
                whereClause = "icmcvwsn LIKE ?";
                whereArgs = new String[]{syllable.trim() + "%"};
            }

            // Two symbols whose first has a toCode of 14 or less: with a space, any stored
            // spelling that starts with that symbol and ends without a tone mark; with a tone
            // mark, the pattern is the symbol, % and the mark, as in 'ㄅ%ˇ' for ㄅˇ.
            if (lo <= 14 && syllable.length() == 2) {
                final char last = syllable.charAt(1);
                if (complete) {
                    if (firstTone) {
                        whereClause = "icmcvwsn LIKE ?"
                                + " AND substr(icmcvwsn,-1,1) NOT IN ('\u02ca','\u02c7','\u02cb','\u02d9')";
                        whereArgs = new String[]{firstChar + "%"};
                    } else {
                        whereClause = "icmcvwsn LIKE ?";
                        whereArgs = new String[]{firstChar + "%" + last};
                    }
                }
            }


            tableName = "user_word";

            // The row limit is maxCandidates, sorted by time grid and then usage count.
            Cursor cursor = database.query(true, tableName, new String[]{"word",
                            "icmcvwsn"}, whereClause, whereArgs, null, null,
                    "time_grid DESC, usage_cnt DESC", Integer
                            .toString(maxCandidates));
            if (cursor != null && cursor.moveToFirst()) {

                if (maxCandidates > 1) {
                    // the text query keeps the cursor
                    CandidateList list = (CandidateList) candidates;
                    list.addSource(QueryFactory.createTextQuery(cursor, syllable));
                    return;
                }
                // Immediate path: each row gives word and spelling, scored with the fixed user
                // value; the cursor is closed on every exit.
                for (; !cursor.isAfterLast(); cursor.moveToNext()) {
                    addWord(candidates, cursor.getString(0), cursor.getString(1), -8.650733f);
                    if (candidates.size() >= maxCandidates) {
                        cursor.close();
                        return;
                    }
                }
                cursor.close();
                return;
            }
            if (cursor != null)
                cursor.close();

        } catch (Exception e) {
            logger.warn("torrevex_Dictionary", "queryUserWords() failed", e);
            return;
        }
    }

    /**
     * Finds single-character candidates for the current syllable: user words first, then system
     * words. A lone symbol, or a symbol from U+3105 to U+3112 followed by a tone mark or space,
     * uses the per-symbol slice; other input uses the full syllable lookup. With U+02D9 as second
     * symbol, some first symbols get nothing and three get a fixed candidate.
     */
    public final void queryCandidates(int maxCandidates,
                                      List<Candidate> candidates) {

        queryUserWords(maxCandidates, candidates);

        String phonetics = inputState.getCurrentInput();
        if (phonetics.length() == 1) {
            queryWordWithSinglePhonetic(maxCandidates, phonetics, candidates);
            return;
        }

        char firstSymbol = phonetics.charAt(0);

        // With U+02D9 as the second symbol, first symbols listed in special get nothing, and ㄐ, ㄒ
        // and ㄙ each get one fixed candidate whose input phonetics is its full syllable.
        if (phonetics.length() == 2 && phonetics.charAt(1) == '\u02d9') {
            String special = "\u3108\u310e\u310f\u3111\u3113\u3114\u3116\u3118\u311d\u3127\u3128\u3129\u311c\u311f\u3120\u3121\u3122\u3123\u3124\u3125\u3126";
            if (special.contains(String.valueOf(firstSymbol)))
                return;
            if (firstSymbol == 'ㄐ') {
                Candidate newone = CandidateFactory.create("\u59ca");
                newone.codes = new char[][]{CharClassifier
                        .toCodes("\u3110\u3127\u311d\u02d9")};
                newone.setInputPhonetics("\u3110\u3127\u311d\u02d9");
                candidates.add(newone);
                return;
            }
            if (firstSymbol == 'ㄒ') {
                Candidate newone = CandidateFactory.create("\u897f");
                newone.codes = new char[][]{CharClassifier
                        .toCodes("\u3112\u3127\u02d9")};
                newone.setInputPhonetics("\u3112\u3127\u02d9");
                candidates.add(newone);
                return;
            }
            if (firstSymbol == 'ㄙ') {
                Candidate newone = CandidateFactory.create("\u601d");
                newone.codes = new char[][]{CharClassifier
                        .toCodes("\u3119\u02d9")};
                newone.setInputPhonetics("\u3119\u02d9");
                candidates.add(newone);
                return;
            }
        }

        // A symbol up to U+3112 followed by a tone mark or space uses the per-symbol slice
        // filtered by that mark.
        if (phonetics.length() == 2 && firstSymbol >= 'ㄅ' && firstSymbol <= 'ㄒ'
                && " \u02ca\u02c7\u02cb\u02d9".contains(phonetics.substring(1))) {
            queryWordWithSinglePhonetic(maxCandidates, phonetics, candidates);
        } else {
            queryWordWithMultiplePhonetics(maxCandidates, phonetics, candidates);
        }

    }

    /**
     * Same routing as the other queryCandidates, for given phonetics and without the user word
     * lookup.
     */
    public final void queryCandidates(String phonetics, int maxSize,
                                      List<Candidate> candidates) {
        if (phonetics.length() == 1) {
            queryWordWithSinglePhonetic(maxSize, phonetics, candidates);
            return;
        }

        char firstSymbol = phonetics.charAt(0);

        if (phonetics.length() == 2 && phonetics.charAt(1) == '\u02d9') {
            String special = "\u3108\u310e\u310f\u3111\u3113\u3114\u3116\u3118\u311d\u3127\u3128\u3129\u311c\u311f\u3120\u3121\u3122\u3123\u3124\u3125\u3126";
            if (special.contains(String.valueOf(firstSymbol)))
                return;
            if (firstSymbol == 'ㄐ') {
                Candidate newone = CandidateFactory.create("\u59ca");
                newone.codes = new char[][]{CharClassifier
                        .toCodes("\u3110\u3127\u311d\u02d9")};
                newone.setInputPhonetics("\u3110\u3127\u311d\u02d9");
                candidates.add(newone);
                return;
            }
            if (firstSymbol == 'ㄒ') {
                Candidate newone = CandidateFactory.create("\u897f");
                newone.codes = new char[][]{CharClassifier
                        .toCodes("\u3112\u3127\u02d9")};
                newone.setInputPhonetics("\u3112\u3127\u02d9");
                candidates.add(newone);
                return;
            }
            if (firstSymbol == 'ㄙ') {
                Candidate newone = CandidateFactory.create("\u601d");
                newone.codes = new char[][]{CharClassifier
                        .toCodes("\u3119\u02d9")};
                newone.setInputPhonetics("\u3119\u02d9");
                candidates.add(newone);
                return;
            }
        }

        if (phonetics.length() == 2 && firstSymbol >= 'ㄅ' && firstSymbol <= 'ㄒ'
                && " \u02ca\u02c7\u02cb\u02d9".contains(phonetics.substring(1))) {
            queryWordWithSinglePhonetic(maxSize, phonetics, candidates);
        } else {
            queryWordWithMultiplePhonetics(maxSize, phonetics, candidates);
        }
    }

    /**
     * Returns the best single word for a syllable, or null. It routes like queryCandidates with a
     * limit of 1 into a fresh list, so words are added at once and no source is registered; the
     * fixed U+02D9 answers also carry a fixed log probability here.
     */
    private Candidate queryFirstCandidate(String phonetic) {
        List<Candidate> candidates = new ArrayList<Candidate>(1);

        if (phonetic.length() == 1) {
            queryWordWithSinglePhonetic(1, phonetic, candidates);

        } else {

            char firstSymbol = phonetic.charAt(0);

            if (phonetic.length() == 2 && phonetic.charAt(1) == '\u02d9') {
                String special = "\u3108\u310e\u310f\u3111\u3113\u3114\u3116\u3118\u311d\u3127\u3128\u3129\u311c\u311f\u3120\u3121\u3122\u3123\u3124\u3125\u3126";
                if (special.contains(String.valueOf(firstSymbol)))
                    return null;

                if (firstSymbol == 'ㄐ') {
                    Candidate candidate = CandidateFactory.create("\u59ca");
                    candidate.codes = new char[][]{CharClassifier
                            .toCodes("\u3110\u3127\u311d\u02d9")};
                    candidate.setInputPhonetics("\u3110\u3127\u311d\u02d9");
                    candidate.logProb = -11.44899f;

                    return candidate;
                }
                if (firstSymbol == 'ㄒ') {
                    Candidate candidate = CandidateFactory.create("\u897f");
                    candidate.codes = new char[][]{CharClassifier
                            .toCodes("\u3112\u3127\u02d9")};
                    candidate.setInputPhonetics("\u3112\u3127\u02d9");
                    candidate.logProb = -9.607477f;
                    return candidate;
                }
                if (firstSymbol == 'ㄙ') {
                    Candidate candidate = CandidateFactory.create("\u601d");
                    candidate.codes = new char[][]{CharClassifier
                            .toCodes("\u3119\u02d9")};
                    candidate.setInputPhonetics("\u3119\u02d9");
                    candidate.logProb = -10.201897f;
                    return candidate;
                }
            }

            // Negated form of the per-symbol condition in queryCandidates.
            if (phonetic.length() != 2 || firstSymbol < 'ㄅ' || firstSymbol > 'ㄒ'
                    || !" \u02ca\u02c7\u02cb\u02d9".contains(phonetic.substring(1))) {
                queryWordWithMultiplePhonetics(1, phonetic, candidates);
            } else {
                queryWordWithSinglePhonetic(1, phonetic, candidates);
            }

        }

        // An empty list means no word was found for the syllable.
        if (candidates.size() == 0)
            return null;

        return candidates.get(0);
    }

    /**
     * Returns the largest time_grid across user_word, user_phrase_2 to 8 and user_phrase; 0 when
     * no row is read, -1 when the database is missing or the query fails.
     */
    public final synchronized int getMaxTimeGrid() {
        Cursor cursor = null;
        try {
            ensureOpen();
            if (database == null)
                return -1;
            int timeSnap = 0;
            // ifnull turns an empty table's NULL maximum into 0, so the outer max compares numbers
            // only.
            if ((cursor = database
                    .rawQuery(
                            "select max((select ifnull(max(time_grid),0) from user_word),(select ifnull(max(time_grid),0) from user_phrase_2),(select ifnull(max(time_grid),0) from user_phrase_3),(select ifnull(max(time_grid),0) from user_phrase_4),(select ifnull(max(time_grid),0) from user_phrase_5),(select ifnull(max(time_grid),0) from user_phrase_6),(select ifnull(max(time_grid),0) from user_phrase_7),(select ifnull(max(time_grid),0) from user_phrase_8),(select ifnull(max(time_grid),0) from user_phrase))",
                            null)).moveToFirst()
                    && !cursor.isAfterLast()) {
                timeSnap = cursor.getInt(0);

            }

            return timeSnap;
        } catch (Exception e) {
            logger.debug("torrevex_Dictionary", "getMaxTimeGrid failed.", e);

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return -1;
    }

    /**
     * Records one use of a single word, its spelling being the codes without '*' and empty slots.
     * An existing word and spelling row gets its usage count raised and its time grid renewed;
     * otherwise a new row starts at count 1. Empty or skippable words and a missing database do
     * nothing.
     */
    public final synchronized void addUserWord(CharSequence word,
                                               char[] codes) {
        if (word == null || word.length() == 0)
            return;

        ensureOpen();
        if (database == null) {
            return;
        }

        if (CharClassifier.isSkippable(word))
            return;

        StringBuilder spellBuilder = new StringBuilder(5);
        for (char ch : codes) {
            if (ch != '*' && ch != 0) {
                spellBuilder.append(ch);
            }
        }

        Cursor cursor = null;
        try {

            cursor = database.query("user_word", new String[]{"word"},
                    "word=? AND icmcvwsn=?", new String[]{word.toString(),
                            spellBuilder.toString()}, null, null, null);
            if (cursor.moveToFirst() && !cursor.isAfterLast()) {

                database
                        .execute(
                                "UPDATE user_word SET usage_cnt=usage_cnt+1,time_grid=? WHERE word=? AND icmcvwsn=?",
                                new Object[]{inputState.getTimeGrid(), word, spellBuilder.toString()});
            } else {
                // Insert order: word, spelling, time grid, usage count 1.
                database
                        .execute(
                                "INSERT INTO user_word VALUES (?,?,?,?)",
                                new Object[]{word, spellBuilder.toString().trim(),
                                        inputState.getTimeGrid(), 1});
            }

        } catch (Exception e) {
            logger.warn("torrevex_Dictionary", "addUserWord() failed", e);

        } finally {
            if (cursor != null)
                cursor.close();
        }
    }


    /**
     * Parameters: 1 time grid, 2 type, 3 phrase; usage_cnt is raised by one in SQL.
     */
    private static SqlStatement createUpdateStatement(
            Database database, String table) {
        return database
                .compileStatement((new StringBuilder(
                        "UPDATE "))
                        .append(table)
                        .append(
                                " SET usage_cnt=usage_cnt+1,time_grid=?,type=? WHERE phrase=?")
                        .toString());
    }

    /**
     * One placeholder per column: phrase, time grid, count, four per syllable and type, 3 + 4 ×
     * length + 1 in all, so length 2 gives 12.
     */
    private static SqlStatement createInsertStatement(
            Database database, String table,
            int length) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("INSERT INTO ");
        sqlBuilder.append(table);
        sqlBuilder.append(" VALUES (?,?,?");
        int size = length << 2;
        for (int i = 0; i < size; ++i) {
            sqlBuilder.append(",?");
        }
        sqlBuilder.append(",?)");

        return database.compileStatement(sqlBuilder.toString());
    }

    /**
     * Writer loop: blocks on writeQueue and handles one entry at a time, so queued writes run in
     * order. A phrase waits 333 ms before it is written; a time-grid entry is applied at once.
     * Exceptions are logged and the loop carries on.
     */
    @Override
    public final void run() {
        for (; ; ) {
            try {
                for (; ; ) {
                    PhraseEntry taskToDo = writeQueue.take();
                    if (taskToDo.phones != null) { // non-timegrid delay


                        synchronized (this) {
                            try {
                                // wait releases this object's monitor while sleeping, so
                                // synchronized lookups can run during the 333 ms.
                                this.wait(333);
                            } catch (Exception e) {
                            }


                        }

                        // The type goes as a one-character string, the form addUserPhrase binds.
                        addUserPhrase(taskToDo.phrase, taskToDo.phones,
                                Character.toString(taskToDo.selectedType));
                    } else { // timegrid-immediately
                        // For this kind of entry the phrase field carries the time grid.
                        snapTimeGrid(taskToDo.phrase);
                    }
                }

            } catch (Exception e) {

                logger.warn("torrevex_Dictionary", e.getMessage(), e);
            }
        }
    }

    /**
     * Records a chosen phrase of two or more characters by copying four codes per character into
     * new arrays, then queues the copy for run() when asyncEnabled or writes it at once. codes
     * must supply at least four values per character. Nothing happens when the database cannot be
     * opened.
     */
    public final void queueUserPhraseWrite(CharSequence phrase, char[][] codes,
                                           char selectedType) {
        try {
            ensureOpen();
            if (database == null)
                return;

            if (phrase.length() <= 1)
                return;

            char[][] phones = new char[phrase.length()][4];
            for (int i = 0; i < phrase.length(); ++i) {
                for (int j = 0; j < 4; ++j) {
                    phones[i][j] = codes[i][j];
                }
            }

            // Queued entries always have phones, which run() reads as a phrase write rather than a
            // time-grid update.
            if (asyncEnabled) {
                writeQueue.put(new PhraseEntry(phrase.toString(), phones,
                        selectedType));
            } else {
                addUserPhrase(phrase.toString(), phones, Character.toString(selectedType));
            }

        } catch (InterruptedException e) {
            logger.warn("torrevex_Dictionary", e.getMessage(), e);
        }
    }


    /**
     * Deletes a phrase from the five-syllable cache (every equal entry), from user_phrase and from
     * user_phrase_<length> for lengths 2 to 8. Failures are logged.
     */
    public final void removeUserPhrase(Candidate candidate) {
        CharSequence phrase = candidate.candidate;
        if (phrase == null)
            return;

        try {
            if (userPhraseCache != null
                    && phrase.length() >= 5 && phrase.length() <= 5) {

                // The key is each syllable's first code that is neither '*' nor empty, the same
                // key addUserPhrase files it under.
                StringBuilder keyBuilder = new StringBuilder(phrase.length());
                for (int i = 0; i < phrase.length(); ++i) {
                    char c0 = candidate.codes[i][0];
                    char c1 = candidate.codes[i][1];
                    char c2 = candidate.codes[i][2];
                    if (c0 != '*' && c0 != 0)
                        keyBuilder.append(c0);
                    else if (c1 != '*' && c1 != 0)
                        keyBuilder.append(c1);
                    else if (c2 != '*' && c2 != 0)
                        keyBuilder.append(c2);
                }
                String key = keyBuilder.toString();

                List<PhraseEntry> phraseList = userPhraseCache.get(key);

                if (phraseList != null) {
                    // Removal relies on PhraseEntry equality, and remove is repeated until no
                    // equal entry is left.
                    PhraseEntry entry = new PhraseEntry(phrase.toString(), candidate.codes,
                            candidate.type);
                    while (phraseList.remove(entry)) ;
                    logger.debug("torrevex_Dictionary", "Remove user phrase from cache: head="
                                    + key + ", phrase=" + phrase
                    );
                }
            }

            database.execute("delete from user_phrase where phrase=?",
                    new Object[]{phrase.toString()});

            int length = phrase.length();
            if (length >= 2 && length <= 8) {
                database.execute("delete from user_phrase_" + length + " where phrase=?",
                        new Object[]{phrase.toString()});
            }

        } catch (Exception e) {

            logger.warn("torrevex_Dictionary", "Cannot remove phrase: " + phrase, e);
        }
    }

    /**
     * Records one use of a phrase of up to 8 characters. An existing row in user_phrase_<length>
     * is updated (count + 1, time grid, type); otherwise a row is inserted with every code, and a
     * five-character 'U' or 'C' phrase is also cached. user_phrase is then updated or inserted by
     * phrase alone. Statements are cached per length and reset before each reuse.
     */
    public final synchronized void addUserPhrase(CharSequence phrase, char[][] codes, String selectedType) {
        Cursor cursor = null;
        try {

            ensureOpen();

            if (database == null)
                return;

            boolean exists = false;
            int length = phrase.length();
            if (length > 8)
                return;
            String tableName = "user_phrase_" + length;

            // Existence in the per-length table uses the selection from getCodeSelection with the
            // phrase as its argument; user_phrase is checked by phrase alone.
            cursor = database
                    .query(tableName, new String[]{"phrase"}, inputState
                                    .getCodeSelection(codes), new String[]{phrase.toString()},
                            null, null, null);
            exists = cursor.moveToFirst() && !cursor.isAfterLast();
            cursor.close();
            cursor = null;

            cursor = database.query("user_phrase", new String[]{"phrase"}, "phrase=?",
                    new String[]{phrase.toString()}, null, null, null);

            boolean existsInUserPhrase = cursor.moveToFirst() && !cursor.isAfterLast();
            cursor.close();
            cursor = null;

            SqlStatement updateAction = null;
            if (exists) { // direct update


                switch (length) {
                    case 2:
                        if (updateUserPhrase2 == null) {
                            updateUserPhrase2 = createUpdateStatement(database, tableName);

                        } else {
                            updateUserPhrase2.reset();
                        }

                        updateAction = updateUserPhrase2;
                        break;

                    case 3:
                        if (updateUserPhrase3 == null) {
                            updateUserPhrase3 = createUpdateStatement(database, tableName);

                        } else {
                            updateUserPhrase3.reset();
                        }

                        updateAction = updateUserPhrase3;
                        break;


                    case 4:
                        if (updateUserPhrase4 == null) {
                            updateUserPhrase4 = createUpdateStatement(database, tableName);

                        } else {
                            updateUserPhrase4.reset();
                        }

                        updateAction = updateUserPhrase4;
                        break;


                    case 5:
                        if (updateUserPhrase5 == null) {
                            updateUserPhrase5 = createUpdateStatement(database, tableName);

                        } else {
                            updateUserPhrase5.reset();
                        }

                        updateAction = updateUserPhrase5;
                        break;


                    case 6:
                        if (updateUserPhrase6 == null) {
                            updateUserPhrase6 = createUpdateStatement(database, tableName);

                        } else {
                            updateUserPhrase6.reset();
                        }

                        updateAction = updateUserPhrase6;
                        break;


                    case 7:
                        if (updateUserPhrase7 == null) {
                            updateUserPhrase7 = createUpdateStatement(database, tableName);

                        } else {
                            updateUserPhrase7.reset();
                        }

                        updateAction = updateUserPhrase7;
                        break;


                    case 8:
                        if (updateUserPhrase8 == null) {
                            updateUserPhrase8 = createUpdateStatement(database, tableName);

                        } else {
                            updateUserPhrase8.reset();
                        }

                        updateAction = updateUserPhrase8;
                        break;


                }

                // Update binds: time grid, type, phrase.
                updateAction.bindLong(1, inputState.getTimeGrid());
                updateAction.bindString(2, selectedType);
                updateAction.bindString(3, phrase.toString());
            } else { // insert


                // Only five-character phrases of type U or C are cached, under the same key
                // removeUserPhrase builds.
                if (userPhraseCache != null && length >= 5 && length <= 5
                        && (selectedType.equals("U") || selectedType.equals("C"))) {
                    StringBuilder keyBuilder = new StringBuilder(phrase.length());
                    for (int i = 0; i < phrase.length(); ++i) {
                        char c0 = codes[i][0];
                        char c1 = codes[i][1];
                        char c2 = codes[i][2];
                        if (c0 != '*' && c0 != 0)
                            keyBuilder.append(c0);
                        else if (c1 != '*' && c1 != 0)
                            keyBuilder.append(c1);
                        else if (c2 != '*' && c2 != 0)
                            keyBuilder.append(c2);
                    }
                    String key = keyBuilder.toString();

                    List<PhraseEntry> phraseList = userPhraseCache.get(key);

                    if (phraseList == null) {
                        phraseList = new ArrayList<PhraseEntry>();
                        userPhraseCache.put(key, phraseList);
                    }

                    PhraseEntry phoneticPhrase = new PhraseEntry(
                            phrase.toString(), codes, selectedType.charAt(0));
                    phraseList.add(phoneticPhrase);
                    logger.debug("torrevex_Dictionary", "Add user phrase to cache: head=" + key
                                    + ", phrase=" + phoneticPhrase
                    );
                }

                switch (length) {
                    case 2:
                        if (insertUserPhrase2 == null) {
                            insertUserPhrase2 = createInsertStatement(database, tableName, 2);
                        } else {
                            insertUserPhrase2.reset();
                        }

                        updateAction = insertUserPhrase2;
                        break;

                    case 3:
                        if (insertUserPhrase3 == null) {
                            insertUserPhrase3 = createInsertStatement(database, tableName, 3);
                        } else {
                            insertUserPhrase3.reset();
                        }

                        updateAction = insertUserPhrase3;
                        break;


                    case 4:
                        if (insertUserPhrase4 == null) {
                            insertUserPhrase4 = createInsertStatement(database, tableName, 4);
                        } else {
                            insertUserPhrase4.reset();
                        }

                        updateAction = insertUserPhrase4;
                        break;


                    case 5:
                        if (insertUserPhrase5 == null) {
                            insertUserPhrase5 = createInsertStatement(database, tableName, 5);
                        } else {
                            insertUserPhrase5.reset();
                        }

                        updateAction = insertUserPhrase5;
                        break;


                    case 6:
                        if (insertUserPhrase6 == null) {
                            insertUserPhrase6 = createInsertStatement(database, tableName, 6);
                        } else {
                            insertUserPhrase6.reset();
                        }

                        updateAction = insertUserPhrase6;
                        break;


                    case 7:
                        if (insertUserPhrase7 == null) {
                            insertUserPhrase7 = createInsertStatement(database, tableName, 7);
                        } else {
                            insertUserPhrase7.reset();
                        }

                        updateAction = insertUserPhrase7;
                        break;


                    case 8:
                        if (insertUserPhrase8 == null) {
                            insertUserPhrase8 = createInsertStatement(database, tableName, 8);
                        } else {
                            insertUserPhrase8.reset();
                        }

                        updateAction = insertUserPhrase8;
                        break;


                }

                // Insert binds start with phrase, time grid and a count of 1.
                updateAction.bindString(1, phrase.toString());
                updateAction.bindLong(2, inputState.getTimeGrid());
                updateAction.bindLong(3, 1);
                // Codes bind from slot 4, four per character in order; '*', empty and space become
                // NULL. For 2 characters, slots 4 to 11 hold codes and 12 the type.
                int bindIndex = 4;
                for (int i = 0; i < length; ++i) {
                    for (char c : codes[i]) {
                        if (c == 0 || c == '*' || c == ' ')
                            updateAction.bindNull(bindIndex++);
                        else
                            updateAction.bindString(bindIndex++, String.valueOf(c));
                    }
                }
                if (selectedType == null)
                    updateAction.bindNull(bindIndex);
                else
                    updateAction.bindString(bindIndex, selectedType);
            }

            // The per-length write runs before the user_phrase write; both read the time grid from
            // inputState.
            updateAction.execute();

            if (existsInUserPhrase) {
                // important property: increase usage_cnt whether exists in
                // phrase_n

                if (updateUserPhrase == null) {
                    updateUserPhrase = createUpdateStatement(database, "user_phrase");
                } else {
                    updateUserPhrase.reset();
                }

                updateUserPhrase.bindLong(1, inputState.getTimeGrid());
                updateUserPhrase.bindString(2, selectedType);
                updateUserPhrase.bindString(3, phrase.toString());
                updateUserPhrase.execute();
            } else {
                // A new phrase enters user_phrase with count 1: phrase, time grid, count, type.
                if (insertUserPhrase == null) {
                    insertUserPhrase = database.compileStatement("INSERT INTO user_phrase VALUES (?,?,?,?)");
                } else {
                    insertUserPhrase.reset();
                }

                insertUserPhrase.bindString(1, phrase.toString());
                insertUserPhrase.bindLong(2, inputState.getTimeGrid());
                insertUserPhrase.bindLong(3, 1);
                if (selectedType == null)
                    insertUserPhrase.bindNull(4);
                else
                    insertUserPhrase.bindString(4, selectedType);
                insertUserPhrase.execute();
            }

        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * 動態規劃求解最大聯立詞匹配的節點
     * (dynamic programming to compute significant phrase with maximum probability)
     */
    public final Candidate queryPhrase(List<String> syllables) {
        // Tries, in order: the first candidate of a cached list, the candidate cache, the best
        // word for one syllable, a whole system phrase, and for two syllables the two best words
        // joined. For three or more it tries every split, recursing on both sides and keeping the
        // pair with the highest summed log probability. Misses are cached as well.
        Candidate candidate = null;

        int n = syllables.size();


        CandidateList candidateList;

        String key;
        // The key is the syllables joined and also becomes the input phonetics of the result.
        if (n == 1) {
            key = syllables.get(0);
        } else {
            StringBuilder mixedKeyBuilder = new StringBuilder();
            for (String s : syllables)
                mixedKeyBuilder.append(s);
            key = mixedKeyBuilder.toString();
        }


        // slots
        if (n > 1 && (candidateList = inputState.candidateListCache.get(key)) != null) {

            // A copy is made from the cached list's first candidate, so the list's own object is
            // not changed.
            Candidate candi = candidateList.getCandidate(0);
            if (candi != null) {
                candidate = CandidateFactory.create(candi);
                candidate.setInputPhonetics(key);

                return candidate;
            }
        }


        // A cached entry is returned as the same object, so callers share it; one with null text
        // is a cached miss and gives null.
        if ((candidate = inputState.candidateCache.get(key)) != null) {
            candidate.setInputPhonetics(key);
            return (candidate.candidate == null) ? null : candidate;

        } else if (n == 1) {
            candidate = queryFirstCandidate(syllables.get(0));
            if (candidate != null) {
                inputState.candidateCache.put(key, candidate);
            } else {
                inputState.candidateCache.put(key, Candidate.EMPTY);
            }
            return candidate;
        } else if (n == 2) {
            candidate = querySingleSystemPhrase(syllables);
            if (candidate != null) {

                inputState.candidateCache.put(key, (candidate != null) ? candidate : null);
                candidate.setInputPhonetics(key);

                return candidate;
            }

            // Falls back to joining the best word of each syllable; either side missing caches a
            // miss.
            Candidate candidateL = queryFirstCandidate(syllables.get(0));
            if (candidateL == null) {
                inputState.candidateCache.put(key, Candidate.EMPTY);
                return null;
            }

            Candidate candidateR = queryFirstCandidate(syllables.get(1));

            if (candidateR == null) {
                inputState.candidateCache.put(key, Candidate.EMPTY);
                return null;
            }


            // Joined words are locked, unlike a phrase found whole.
            candidate = candidateL.merge(candidateR);
            inputState.candidateCache.put(key, candidate);
            candidate.setInputPhonetics(key);
            candidate.isLocked = true;

            return candidate;
        }

        // n >= 3
        candidate = querySingleSystemPhrase(syllables);
        if (candidate != null) {

            inputState.candidateCache.put(key, (candidate != null) ? candidate : null);
            candidate.setInputPhonetics(key);

            return candidate;
        }

        // Starts below any real log probability, so the first valid split always wins the first
        // comparison.
        float optScore = Float.NEGATIVE_INFINITY;
        Candidate optCandidate = null;
        Candidate candidateL;
        Candidate candidateR;
        float weight;
        List<String> leftSyllables, rightSyllables;

        // Split points run from n-1 down to 1: for ABC, first AB|C, then A|BC. Strict > keeps the
        // earlier one on ties, the one with the longer left side, and the cache lets repeated
        // sub-keys return without searching again.
        for (int i = n - 1; i > 0; --i) {
            leftSyllables = syllables.subList(0, i);
            rightSyllables = syllables.subList(i, n);
            candidateL = queryPhrase(leftSyllables);
            if (candidateL != null) {
                candidateR = queryPhrase(rightSyllables);
                // The right side is looked up only when the left side exists.
                if (candidateR != null && (weight = candidateL.logProb + candidateR.logProb) > optScore) {
                    candidate = candidateL.merge(candidateR);
                    optScore = weight;
                    optCandidate = candidate;
                }
            }
        }

        if (optCandidate != null) {
            candidate = optCandidate;
            candidate.setInputPhonetics(key);
            inputState.candidateCache.put(key, candidate);
            candidate.isLocked = true;
        } else {
            // No split worked, so the miss is cached and null is returned.
            inputState.candidateCache.put(key, Candidate.EMPTY);
        }

        return candidate;
    }

    // <database user phrase time grids functions>



    private synchronized void snapTimeGrid(String timeGrid) {
        // Rounds old time grids down to a multiple of 10 in user_word and user_phrase_2 to 8. A
        // row is old when its grid is below timeGrid / 10 × 8: with integers and timeGrid 1000 the
        // bound is 800, so 795 becomes 790 and 805 stays. timeGrid is pasted into the SQL, so it
        // must be numeric text.
        logger.info("torrevex_Dictionary", "snapTimeGrid(" + timeGrid + ")");
        int snapSize = 10; // time grid

        try {
            StringBuilder clause = new StringBuilder();
            clause.append(" SET time_grid=time_grid/");
            clause.append(snapSize);
            clause.append("*");
            clause.append(snapSize);
            clause.append(" WHERE time_grid<");
            clause.append(timeGrid);
            clause.append("/");
            clause.append(snapSize);
            clause.append("*");
            clause.append(8);

            StringBuilder sb = new StringBuilder();
            sb.append("UPDATE user_word");
            sb.append(clause);
            database.execSQL(sb.toString());
            // The same SET and WHERE clause is appended to each per-length table in turn.
            for (int i = 2; i <= 8; ++i) {
                sb.setLength(0);
                sb.append("UPDATE user_phrase_");
                sb.append(i);
                sb.append(clause);
                database.execSQL(sb.toString());
            }

        } catch (Exception e) {
            logger.warn("torrevex_Dictionary", "snapTimeGridTask() failed", e);
        }

    }


    /**
     * Maps each character through the host's CharMapper and keeps the original when the mapper
     * gives 0 or '?'. U+4E7E followed by one of thirteen listed characters is kept as is. The
     * result is a new String, so outputBuilder can be reused.
     */
    public final CharSequence convertToSimplified(CharSequence phrase) {
        if (converter == null) {
            converter = host.getCharMapper();
        }
        outputBuilder.setLength(0);
        for (int i = 0; i < phrase.length(); ++i) {
            Character c = phrase.charAt(i);
            char d;
            if (c == '\u4e7e' && i + 1 < phrase.length()) {
                char nx = phrase.charAt(i + 1);
                switch (nx) {
                    case '\u5143':
                    case '\u5366':
                    case '\u5716':
                    case '\u5764':
                    case '\u5b85':
                    case '\u65b7':
                    case '\u65e6':
                    case '\u66dc':
                    case '\u7d05':
                    case '\u7db1':
                    case '\u8c61':
                    case '\u9020':
                    case '\u9686':
                        outputBuilder.append(c);
                        break;
                    default:
                        d = converter.map(c);
                        d = (d == 0 || d == '?') ? c : d;
                        outputBuilder.append(d);
                        break;
                }
            } else {
                d = converter.map(c);
                d = (d == 0 || d == '?') ? c : d;
                outputBuilder.append(d);
            }
        }

        return outputBuilder.toString();
    }

    /**
     * Passes every character through convertChar; textBuilder is cleared at the start of each
     * call.
     */
    private String convertString(String text) {
        textBuilder.setLength(0);
        final int n = text.length();
        for (int i = 0; i < n; ++i) {
            char c = text.charAt(i);
            textBuilder.append(convertChar(c));
        }
        return textBuilder.toString();
    }

    /**
     * Transforms one table character: its UTF-16BE unit is XORed with 0x3021 and 9876 is added,
     * then charFromCode turns the sum back into a char; the unit 0x3021 becomes 0 + 9876. An
     * encoding failure gives '?'.
     */
    private char convertChar(char c) {
        try {
            byte[] bytes = String.valueOf(c).getBytes("UTF-16BE");
            int codepoint = ((bytes[0] & 0xFF) << 8) + (bytes[1] & 0xFF);
            int base = 9876;
            codepoint = (codepoint ^ 0x3021) + base;
            return charFromCode(codepoint);
        } catch (UnsupportedEncodingException e) {
            return '?';
        }
    }

    /**
     * Builds a char from the low 16 bits of code read big-endian; higher bits are dropped, so a
     * sum over 0xFFFF wraps, as 0x10005 gives 0x0005.
     */
    private static char charFromCode(int code) {
        try {
            return new String(new byte[]{(byte) ((code >> 8) & 0xFF),
                    (byte) (code & 0xFF)}, "UTF-16BE").charAt(0);
        } catch (UnsupportedEncodingException e) {
            return '?';
        }

    }

}
