/*
 * Looks up English words in three files from the host dictionary directory: a packed word table
 * and two index files read through FileChannels. Query fields give a run of entries in the second
 * index. readNextCandidate walks that run, maps each entry through the first index to a byte range
 * in the table, unpacks the 6-bit codes, and filters words when the query is longer than four
 * characters. nextCandidate returns exact-match entries prefixed "-", then table words, and
 * finally the query prefixed "+" when no exact match was seen, giving null once finished.
 */
package tw.torrevex.candidates;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;
import tw.torrevex.core.Logger;

public final class EnglishDictionary {

    /**
     * Opened lazily by ensureOpen and kept open afterwards. The table holds packed words, index1
     * holds 4-byte offsets into the table, and index2 holds 2-byte entry numbers.
     */
    private FileChannel   tabChannel;
    private FileChannel   index1Channel;
    private FileChannel   index2Channel;
    /**
     * Cached as int; tabSize ends the last word, and index1Size tells whether a following offset
     * entry exists.
     */
    private int           tabSize;
    private int           index1Size;
    private String        queryWord;
    // querying info
    private int indexOffset;
    /**
     * candidateCount is the length of the run, and cursor is the next entry to read from it.
     */
    private int candidateCount;
    private int cursor;
    private boolean finished;
    /**
     * Set when an exact-match entry or a table word equals queryWord; it suppresses the trailing
     * "+query" result.
     */
    private boolean exactMatchFound;
    private List<Candidate> exactMatches;
    private int exactIndex;
    /**
     * While pendingSkip is non-zero, nextCandidate returns null on each call until skipCount
     * reaches it.
     */
    private int pendingSkip;
    private int skipCount;

    private void ensureOpen()
        throws IOException
    {
        // Opens only the channels that are missing. On IOException it logs and rethrows, and
        // channels opened before the failure stay open for the next call. File sizes are cast to int.
        if(tabChannel == null || index1Channel == null || index2Channel == null) {
            try {
                final File dir = TorreVex.instance.getDictionaryDir();
                log.info("torrevex_EnglishDictionary", "English dictionary directory:"
                                + dir.getAbsolutePath());
                final File tab = new File(dir, "engdict.tab");
                final File idx = new File(dir, "engdict1.idx");
                final File idx2 = new File(dir, "engdict2.idx");
                if(tabChannel == null)
                    tabChannel = new FileInputStream(tab).getChannel();
                tabSize = (int)tabChannel.size();
                if(index1Channel == null)
                    index1Channel = new FileInputStream(idx).getChannel();
                index1Size = (int)index1Channel.size();
                if(index2Channel == null)
                    index2Channel = new FileInputStream(idx2).getChannel();
            } catch(IOException ioe) {
                log.info("torrevex_EnglishDictionary", "Open database failed.",
                		ioe);
                throw ioe;
            }
            // Runs only when some channel had been missing, so once all three are open it is
            // skipped.
            Dictionary.instance.loadEnglishWords(null);
        }
    }

    /**
     * Maps 'a'-'z' to 0-25 and '0'-'9' to 26-35, for example 'c' to 2 and '3' to 29; every other
     * character, upper case included, gives -1.
     */
    private static int charToCode(char c)
    {
        if(c >= 'a' && c <= 'z')
            return c - 97;
        if(c >= '0' && c <= '9')
            return (c - 48) + 26;
        else
            return -1;
    }

    public int countCandidates()
    {
        // Without an exact match, the trailing "+query" entry is counted as well, so 7 run entries
        // give 8.
        if(!exactMatchFound)
            return candidateCount + 1;
        if(candidateCount == 0 && exactMatches == null)
            return 0;
        return candidateCount;
    }

    /**
     * Each call yields one result: exact-match entries first, then table words, then "+query". A
     * null result means finished, a skip, or a failed read.
     */
    public String nextCandidate()
    {
        if(finished)
            return null;
        if(exactMatches != null) {
            if(exactIndex < exactMatches.size()) {
                Candidate candidate = exactMatches.get(exactIndex++);
                return (new StringBuilder()).append("-").append(candidate.candidate.toString()).toString();
            }
            // Once the exact-match list is used up, checks whether it held the query itself, so
            // that "+query" is not offered again. The list is then dropped so this runs only once.
            for(Candidate candidate : exactMatches) {
                if(candidate.candidate.equals(queryWord)) {
                    exactMatchFound = true;
                    break;
                }
            }
            exactMatches = null;
        }
        // With no table entries, the query finishes at once, offering "+query" unless an exact
        // match was already seen.
        if(candidateCount == 0) {
            if(exactMatchFound) {
                finished = true;
                return null;
            } else {
                finished = true;
                return (new StringBuilder()).append("+").append(queryWord).toString();
            }
        }
        try {
            if(pendingSkip != 0) {
            	skipCount++;
                if(skipCount < pendingSkip)
                    return null;
                pendingSkip = 0;
            }
            String candidate = readNextCandidate();
            if(candidate != null) {
                return candidate;
            } else {
                if(exactMatchFound) {
                    finished = true;
                    return null;
                } else {
                    finished = true;
                    return (new StringBuilder()).append("+").append(queryWord).toString();
                }
            }
        } catch(IOException ioe) {
            // An IOException is logged and returns null without setting finished, so a later call
            // tries again.
            log.warn("torrevex_EnglishDictionary", "getNextCandidate() failed",
            		ioe);
        }
        return null;
    }

    /**
     * Scans from cursor and returns the next accepted word, or null when the run is used up;
     * cursor always moves past each entry it examines.
     */
    private String readNextCandidate()
        throws IOException
    {
        ensureOpen();
        scan:
        while(cursor < candidateCount) {
            // Each index2 entry is a 16-bit number n whose table offset is the int at 6 + 4n in
            // index1; for example, n = 3 reads at 18.
            int candidatePtr = 6 + (readShortAt(indexOffset + cursor * 2) << 2);
            int nextCandidatePtr = candidatePtr + 4;
            int offset = readIntAt(candidatePtr);
            int nextOffset;
            // The word ends where the next offset starts, or at the table end for the last entry,
            // so size is the word's byte length.
            if(nextCandidatePtr < index1Size)
                nextOffset = readIntAt(nextCandidatePtr);
            else
                nextOffset = tabSize;
            int size = nextOffset - offset;
            ByteBuffer datum = ByteBuffer.allocate(size);
            tabChannel.read(datum, offset);
            byte bytes[] = datum.array();
            sb.setLength(0);
            // Words are packed as 6-bit codes: 1-26 upper case, 27-52 lower case, the rest punctuation.
            int bitCount = bytes.length << 3;
            int bitOffset = 0;
            // Each 6-bit code may straddle two bytes. At bitOffset 6 it is the low 2 bits of byte
            // 0 plus the top 4 bits of byte 1; at 12 it is the low 4 bits of byte 1 plus the top 2
            // bits of byte 2; at 18 it is the low 6 bits of byte 2.
            while(bitOffset + 6 <= bitCount) {
                int bit = bitOffset % 8;
                int leftBits = 8 - bit;
                if(leftBits > 6)
                    leftBits = 6;
                int rightBits = 6 - leftBits;
                int value;
                if(rightBits == 0) {
                    if(bit == 0)
                        value = (bytes[bitOffset / 8] & 0xff) >> 2;
                    else
                        value = bytes[bitOffset / 8] & 0x3f;
                } else {
                    int leftPart = bytes[bitOffset / 8] & ((1 << leftBits) - 1);
                    int rightPart = (bytes[(bitOffset / 8) + 1] & 0xff) >> 8 - rightBits;
                    value = (leftPart << rightBits) + rightPart;
                }
                // Code 0 is skipped and emits no character.
                if(value != 0) {
                    char c;
                    if(value > 0 && value <= 26)
                        c = (char)((value - 1) + 65);
                    else if(value >= 27 && value <= 52)
                        c = (char)((value - 27) + 97);
                    else {
                        switch(value) {
                            case 53:
                                c = ' ';
                                break;
                            case 54:
                                c = '-';
                                break;
                            case 55:
                                c = '\'';
                                break;
                            case 56:
                                c = '/';
                                break;
                            case 57:
                                c = '_';
                                break;
                            case 58:
                                c = '"';
                                break;
                            case 59:
                                c = '(';
                                break;
                            case 60:
                                c = ')';
                                break;
                            case 61:
                                c = '*';
                                break;
                            case 62:
                                c = '.';
                                break;
                            case 63:
                                c = '#';
                                break;
                            default:
                                c = '?';
                                break;
                        }
                    }
                    sb.append(c);
                }
                bitOffset += 6;
            }
            String word = sb.toString();
            // A word equal to the query is never returned here; it only sets exactMatchFound, and
            // the scan moves on.
            if(!word.equals(queryWord)) {
                // Queries of four characters or fewer accept every word that is not identical to
                // the query.
                if(queryWord.length() > 4) {
                    // Characters matched by this pattern are removed from both strings before they
                    // are compared.
                    String bareWord = word.replaceAll("['-\\.@]", "");
                    String bareQuery = queryWord.replaceAll("['-\\.@]", "");
                    // The loop below indexes bareWord by positions in bareQuery, so a shorter
                    // bareWord is skipped first.
                    if(bareWord.length() < bareQuery.length()) {
                        cursor++;
                        continue;
                    }
                    // Past the first four characters, a differing character is
                    // tolerated only when it appears in the lookup table.
                    for(int i = 4; i < bareQuery.length(); i++) {
                        char c = bareQuery.charAt(i);
                        c = Character.toLowerCase(c);
                        char c2 = bareWord.charAt(i);
                        c2 = Character.toLowerCase(c2);
                        if(c != c2) {
                            int j = charToCode(c);
                            if(j >= 0 && j < 36) {
                                for(j=0; j<lookup.length && lookup[j]!=c2; ++j)
                                    ;
                                // The word's character is not in lookup, so the word is rejected
                                // and the scan moves to the next entry.
                                if(j >= lookup.length) {
                                    cursor++;
                                    continue scan;
                                }
                            } else {
                                cursor++;
                                continue scan;
                            }
                        }
                    }

                    cursor++;
                    return word;
                } else {
                    cursor++;
                    return word;
                }
            } else {
                exactMatchFound = true;
            }
            cursor++;
        }
        return null;
    }

    /**
     * Reads a 4-byte big-endian int from index1 at an absolute offset; the positional read leaves
     * the channel position unchanged.
     */
    private int readIntAt(int offset)
        throws IOException
    {
        intBytes.rewind();
        index1Channel.read(intBytes, offset);
        return intBytes.getInt(0);
    }

    /**
     * Reads a 2-byte big-endian short from index2 at an absolute offset, using the same positional
     * read.
     */
    private short readShortAt(int offset)
        throws IOException
    {
        shortBytes.rewind();
        index2Channel.read(shortBytes, offset);
        return shortBytes.getShort(0);
    }

    /**
     * Set of characters accepted as substitutes in readNextCandidate's tolerance check; only
     * membership matters, not position.
     */
    private static final char lookup[] = {
        'b', 'p', 'm', 'f', 'd', 't', 'n', 'l', 'g', 'k',
        'h', 'j', 'q', 'x', 'z', 'c', 's', 'r', 'a', 'o',
        'e', 'i', 'u', 'v', 'y', 'w', 'B', 'P', 'M', 'F',
        'D', 'T', 'N', 'L', 'G', 'K', 'H', 'J', 'Q', 'X',
        'Z', 'C', 'S', 'R', 'A', 'O', 'E', 'I', 'U', 'V',
        'Y', 'W', '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', '.', '-', '\''
    };

    private static final Logger log = TorreVex.instance.getLogger();
    /**
     * The decode buffer is static, shared by every instance, and reset for each word.
     */
    private static final StringBuilder sb = new StringBuilder();
    private static ByteBuffer intBytes = ByteBuffer.allocate(4);
    private static ByteBuffer shortBytes = ByteBuffer.allocate(2);


}
