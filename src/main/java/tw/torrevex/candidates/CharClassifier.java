package tw.torrevex.candidates;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.torrevex.core.InputMethodSession;
import tw.torrevex.input.state.KeyEvent;

/**
 * The Zhuyin composition engine, one per process. It holds the typed symbols, splits them into
 * syllables in Zhuyin order (initial, medial, final, tone; a tone mark or a space ends a syllable),
 * converts them through the Dictionary, and keeps what a partial selection chose until the whole
 * input is consumed.
 */
public final class CharClassifier {
    public static CharClassifier instance = new CharClassifier();

    /**
     * Symbol codes: index + 1 is the code of each char, so ㄅ is 1, ㄚ 22, ㄧ 35, ˊ 38 and space 42,
     * the numbering Dictionary.encodeSyllables uses.
     */
    private static final String SYMBOLS = "\u3105\u3106\u3107\u3108\u3109\u310a\u310b\u310c\u310d\u310e\u310f"
            + "\u3110\u3111\u3112\u3113\u3114\u3115\u3116\u3117\u3118\u3119"
            + "\u311a\u311b\u311c\u311d\u311e\u311f\u3120\u3121\u3122\u3123\u3124\u3125\u3126"
            + "\u3127\u3128\u3129"
            + "\u02ca\u02c7\u02cb\u02d9 ";

    // Longest phrase the user tables hold (user_phrase_2 .. user_phrase_8)
    private static final int MAX_PHRASE_LENGTH = 8;

    // A key that would start one more syllable than this commits the composition first
    private static final int MAX_SYLLABLES = 20;

    /**
     * The symbols each letter a..z stands for on the letter layouts, ETen 26-key (layout 3) and Hsu
     * (layout 4, q unused): the first at the start of a syllable, else the first whose slot follows
     * the last typed one (ㄦ only stands alone).
     */
    private static final String[][] LETTER_KEYS = {
            {"\u311a", "\u3105", "\u3115\u3112", "\u3109\u02d9", "\u3127", "\u3108\u02ca", "\u3113\u3110",
                    "\u310f\u3126", "\u311e", "\u3116\u02c7", "\u310e\u02cb", "\u310c\u3125", "\u3107\u3122",
                    "\u310b\u3123", "\u311b", "\u3106\u3121", "\u3117\u311f", "\u311c", "\u3119", "\u310a\u3124",
                    "\u3129", "\u310d\u3111", "\u3118\u311d", "\u3128", "\u3114", "\u3120"},
            {"\u3118\u311f", "\u3105", "\u3115\u3112", "\u3109\u02ca", "\u3127\u311d", "\u3108\u02c7",
                    "\u310d\u311c", "\u310f\u311b", "\u311e", "\u3113\u3110\u02cb", "\u310e\u3124",
                    "\u310c\u3125\u3126", "\u3107\u3122", "\u310b\u3123", "\u3121", "\u3106", "", "\u3116",
                    "\u3119\u02d9", "\u310a", "\u3129", "\u3114\u3111", "\u3120", "\u3128", "\u311a", "\u3117"}};

    /**
     * Dictionary.queryPhrase results by syllable string (Candidate.EMPTY for none), and candidate
     * lists by syllable string whose first entry covers every syllable of the key.
     */
    final Map<String, Candidate> candidateCache = new HashMap<>();
    final Map<String, CandidateList> candidateListCache = new HashMap<>();

    private InputMethodSession session;
    private Settings settings;

    // Typed symbols not yet consumed by a selection
    private final StringBuilder buffer = new StringBuilder();
    private final List<String> syllables = new ArrayList<>();
    // Buffer offset just past each syllable
    private final List<Integer> syllableEnds = new ArrayList<>();

    // What partial selections chose so far, with one code row per char
    private final StringBuilder pending = new StringBuilder();
    private final List<char[]> pendingCodes = new ArrayList<>();
    private int pendingPieces;

    // The whole text once accept consumed the input
    private String input = "";
    // A merged conversion accepted whole, learned only through commitHistory
    private String unlearned;
    private char[][] unlearnedCodes;
    // Text the engine committed on its own during the last key
    private String committed = "";

    private final List<String> history = new ArrayList<>();
    private final List<String> words = new ArrayList<>();

    private int phraseLength;
    private long timeGrid = -1;
    private boolean active = true;

    private CharClassifier() {}

    /**
     * Gives the engine the session that shows its composition, and makes the Dictionary of these
     * settings and host query through it.
     */
    public static CharClassifier getInstance(InputMethodSession session, Settings settings, DictionaryHost host) {
        instance.session = session;
        instance.settings = settings;
        Dictionary.getInstance(settings, host).setInputState(instance);
        return instance;
    }

    // ----------------------------------------------------------------------------------------------
    // Symbol codes
    // ----------------------------------------------------------------------------------------------

    /**
     * 1..21 initials, 22..34 finals, 35..37 medials, 38..41 ˊˇˋ˙, 42 space; 0 for any other char.
     */
    public static int toCode(char c) {
        return SYMBOLS.indexOf(c) + 1;
    }

    /**
     * The syllable as [initial, medial, final, tone], '*' for an empty slot. The tone slot holds
     * ˊˇˋ˙, ' ' for a typed space, or '*' when no tone was typed. Chars outside the table are
     * ignored.
     */
    public static char[] toCodes(String syllable) {
        char[] codes = {'*', '*', '*', '*'};
        for (int i = 0; i < syllable.length(); ++i) {
            char c = syllable.charAt(i);
            if (toCode(c) > 0)
                codes[getSlot(c) - 1] = c;
        }
        return codes;
    }

    /**
     * The code of a Zhuyin symbol, tone or space; 43 for other punctuation and symbols; 0 for
     * letters, digits and ideographs. 38 and above ends a syllable or stands alone.
     */
    public static int classify(char c) {
        int code = toCode(c);
        if (code > 0)
            return code;
        return (c == 0 || Character.isLetterOrDigit(c)) ? 0 : 43;
    }

    public static InputMode classOf(char c) {
        int code = toCode(c);
        return (code >= 1 && code <= 21) ? InputMode.PHONETIC : InputMode.OTHER;
    }

    /**
     * 1 initial, 2 medial, 3 final, 4 tone (also space and any other char), the SymbolSlot order.
     */
    public static int getSlot(char c) {
        int code = toCode(c);
        if (code >= 1 && code <= 21)
            return SymbolSlot.INITIAL.ordinal() + 1;
        if (code >= 35 && code <= 37)
            return SymbolSlot.MEDIAL.ordinal() + 1;
        if (code >= 22 && code <= 34)
            return SymbolSlot.FINAL.ordinal() + 1;
        return SymbolSlot.TONE.ordinal() + 1;
    }

    /**
     * True for the Zhuyin symbols and the four tone marks, the keys that compose.
     */
    public static boolean isZhuyinChar(char c) {
        int code = toCode(c);
        return code >= 1 && code <= 41;
    }

    /**
     * True for a single Zhuyin symbol or tone mark, as a candidate that offers the typed symbol.
     */
    public static boolean isSymbol(CharSequence text) {
        return text != null && text.length() == 1 && isZhuyinChar(text.charAt(0));
    }

    /**
     * True when the text holds anything but ideographs (punctuation, symbols, Zhuyin, Latin), so
     * it is not learned.
     */
    public static boolean isSkippable(CharSequence text) {
        for (int i = 0; i < text.length(); ++i) {
            if (Character.UnicodeScript.of(text.charAt(i)) != Character.UnicodeScript.HAN)
                return true;
        }
        return false;
    }

    // ----------------------------------------------------------------------------------------------
    // Key buffer
    // ----------------------------------------------------------------------------------------------

    /**
     * Type 1 events carry the Zhuyin symbol, tone mark or space as their value; on the letter
     * layouts, the letter.
     */
    public final void process(KeyEvent keyEvent) {
        if (keyEvent.type == 1)
            this.addKey(this.toLayoutSymbol((char) keyEvent.value));
    }

    /**
     * On the letter layouts, the symbol of LETTER_KEYS the letter stands for here. A medial ㄧ or ㄩ
     * after a lone initial makes that the ㄐㄑㄒ of its key; a tone or space after a lone initial up
     * to ㄒ makes it the final of its key, as these layouts type it, so the abbreviated input of
     * such an initial with a tone is not available on them.
     */
    private char toLayoutSymbol(char c) {
        int layout = (this.settings == null) ? 1 : this.settings.getKeyboardLayout();
        if (layout != 3 && layout != 4)
            return c;
        String[] keys = LETTER_KEYS[layout - 3];
        char last = this.lastChar();
        int lastSlot = (this.active || toCode(last) == 0 || classify(last) >= 38) ? 0 : getSlot(last);
        if (c >= 'a' && c <= 'z') {
            String symbols = keys[c - 'a'];
            c = symbols.charAt(0);
            for (int i = 0; i < symbols.length(); ++i) {
                char s = symbols.charAt(i);
                if (getSlot(s) > lastSlot && s != '\u3126') {
                    c = s;
                    break;
                }
            }
        }
        if (lastSlot == 1) {
            for (String symbols : keys) {
                if (symbols.indexOf(last) < 0)
                    continue;
                for (int i = 0; i < symbols.length(); ++i) {
                    char s = symbols.charAt(i);
                    if ((c == '\u3127' || c == '\u3129') ? "\u3110\u3111\u3112".indexOf(s) >= 0
                            : classify(c) >= 38 && toCode(last) <= 14 && getSlot(s) == 3)
                        this.buffer.setCharAt(this.buffer.length() - 1, s);
                }
            }
        }
        return c;
    }

    /**
     * Adds one symbol. After setActive(true) the key starts a new composition. A key that would
     * start a syllable beyond MAX_SYLLABLES commits the composition first (see getComposingText).
     */
    public final void addKey(char c) {
        if (this.active)
            this.finish();
        if (this.syllables.size() >= MAX_SYLLABLES && classify(c) < 38 && this.startsSyllable(c)) {
            this.committed = this.getComposition().toString();
            this.finish();
        }
        this.append(c);
    }

    /**
     * Adds the char as typed, without starting a new composition. SymbolState appends a space as a
     * placeholder; a space or tone with no syllable before it belongs to no syllable.
     */
    public final void append(char c) {
        // A new composition ends the association with the committed words
        if (this.active)
            this.words.clear();
        this.active = false;
        this.buffer.append(c);
        this.split();
        this.show();
    }

    /**
     * Removes the last typed symbol; with none left, the last char a selection chose.
     */
    public final void deleteLast() {
        if (this.buffer.length() > 0) {
            this.buffer.setLength(this.buffer.length() - 1);
        } else if (this.pending.length() > 0) {
            this.pending.setLength(this.pending.length() - 1);
            this.pendingCodes.remove(this.pendingCodes.size() - 1);
        }
        this.split();
        if (this.isBlank())
            this.active = true;
        this.show();
    }

    public final char lastChar() {
        return (this.buffer.length() == 0) ? 0 : this.buffer.charAt(this.buffer.length() - 1);
    }

    /**
     * The typed symbols not yet consumed by a selection.
     */
    public final CharSequence getBuffer() {
        return this.buffer;
    }

    /**
     * True when no syllable is typed and nothing is selected.
     */
    public final boolean isBlank() {
        return this.syllables.isEmpty() && this.pending.length() == 0;
    }

    /**
     * True while the last syllable has no tone mark or space yet.
     */
    public final boolean isUnfinished() {
        return !this.syllables.isEmpty() && classify(this.lastChar()) < 38;
    }

    public final boolean isEnglishMode() {
        return this.isBlank();
    }

    /**
     * With true, the next key starts a new composition, and hasPendingInput reports it.
     */
    public final void setActive(boolean active) {
        this.active = active;
    }

    /**
     * True when the engine waits for a new composition: nothing is left to show.
     */
    public final boolean hasPendingInput() {
        return this.active;
    }

    /**
     * Ends the composition: typed symbols, selections, the accepted text and the caches go, and the
     * time grid moves on. The committed words for association stay.
     */
    public final void finish() {
        this.buffer.setLength(0);
        this.syllables.clear();
        this.syllableEnds.clear();
        this.pending.setLength(0);
        this.pendingCodes.clear();
        this.pendingPieces = 0;
        this.input = "";
        this.unlearned = null;
        this.unlearnedCodes = null;
        this.phraseLength = 0;
        this.candidateCache.clear();
        this.candidateListCache.clear();
        this.active = true;
        if (this.timeGrid >= 0)
            ++this.timeGrid;
    }

    /**
     * Drops the composition and, with notify, clears the composing text of the session.
     */
    public final void reset(boolean notify) {
        this.finish();
        if (notify)
            this.show();
    }

    public final void reset() {
        this.reset(false);
    }

    public final void clear() {
        this.reset(true);
    }

    /**
     * Drops the committed words, so no association follows.
     */
    public final void clearBuffer() {
        this.history.clear();
        this.words.clear();
    }

    // ----------------------------------------------------------------------------------------------
    // Text
    // ----------------------------------------------------------------------------------------------

    /**
     * Text the engine committed on its own during the last key (a composition that outgrew
     * MAX_SYLLABLES), returned once; otherwise empty, so the states commit nothing while composing.
     */
    public final CharSequence getComposingText() {
        String text = this.committed;
        this.committed = "";
        return text;
    }

    /**
     * The live composition: what selections chose, then the best conversion of the remaining
     * syllables (their symbols if nothing converts them).
     */
    public final CharSequence getComposition() {
        if (this.syllables.isEmpty())
            return this.pending.toString();
        Candidate candidate = Dictionary.instance.queryPhrase(this.getPhonetics());
        if (candidate == null || candidate.candidate == null)
            return this.pending + this.getInputText(this.syllables.size());
        return this.pending.toString() + candidate.candidate;
    }

    /**
     * What finishing the composition commits.
     */
    public final CharSequence getComposingBuffer() {
        return this.getComposition();
    }

    /**
     * The composition shown after a partial selection.
     */
    public final CharSequence getPendingText() {
        return this.getComposition();
    }

    /**
     * What partial selections chose so far; empty when nothing is chosen.
     */
    public final CharSequence getPending() {
        return this.pending;
    }

    /**
     * The whole text once accept returned true.
     */
    public final CharSequence getInput() {
        return this.input;
    }

    /**
     * The number of syllables still to convert.
     */
    public final int getPartialWordSize() {
        return this.syllables.size();
    }

    // ----------------------------------------------------------------------------------------------
    // Candidates and selection
    // ----------------------------------------------------------------------------------------------

    /**
     * Candidates for the remaining syllables, best first: phrases over all of them (the user's,
     * then the dictionary's), longer phrases that begin with them, phrases over fewer of them, and
     * the characters of the first syllable. With no syllable left: right after a commit in
     * candidate mode, the suggestions for the committed words that SuggestionState shows; else null.
     */
    public final List<Candidate> getCandidates(int max) {
        if (this.syllables.isEmpty()) {
            if (!this.active || this.words.isEmpty() || this.settings == null || !this.settings.isCandidateMode())
                return null;
            CandidateProvider suggestions = Dictionary.instance.createCandidateList();
            suggestions.candidateAt(0);
            return suggestions.isEmpty() ? null : suggestions;
        }

        CandidateList list = new CandidateList(Dictionary.instance);
        list.setInputText(this.getInputText(this.syllables.size()));

        int n = this.getMaxPhraseLength();
        if (n > 1) {
            Dictionary.instance.queryUserPhraseCandidates(n, max, list);
            // Phrases over every syllable go before the forecasts, which are added at once
            list.getCandidate(Integer.MAX_VALUE);
            if (n == this.syllables.size()) {
                Dictionary.instance.queryPhraseRoughly(max, list, n + 1);
                Candidate first = list.getCandidate(0);
                if (first != null && first.candidate.length() == n)
                    this.candidateListCache.put(this.getInputText(n), list);
            }
            for (int length = n - 1; length > 1; --length)
                Dictionary.instance.queryUserPhraseCandidates(length, max, list);
        }
        Dictionary.instance.queryCandidates(max, list);
        // The word sources count only once read: the window shows a list whose size is not 0
        list.getCandidate(0);
        this.phraseLength = 0;
        return list;
    }

    /**
     * The common words, shown when nothing is typed.
     */
    public final List<Candidate> getDefaultCandidates() {
        return new CommonWordList();
    }

    /**
     * Consumes the syllables the candidate covers and keeps its text pending. Returns true when the
     * whole input is consumed: getInput then holds the text, and the Dictionary learns it (a phrase
     * as a user phrase, a character as a user word), except a merged conversion taken whole, which
     * waits for commitHistory. With nothing typed (association, symbols) the text becomes the last
     * committed word.
     */
    public final boolean accept(Candidate candidate) {
        CharSequence text = candidate.candidate;
        if (this.syllables.isEmpty() && this.pending.length() == 0) {
            this.input = text.toString();
            this.words.add(this.input);
            return true;
        }

        int count = Math.min(text.length(), this.syllables.size());
        for (int i = 0; i < text.length(); ++i) {
            char[] codes;
            if (candidate.codes != null && i < candidate.codes.length)
                codes = candidate.codes[i];
            else if (i < count)
                codes = toCodes(this.syllables.get(i));
            else
                codes = new char[]{'*', '*', '*', '*'};
            this.pendingCodes.add(codes);
        }
        this.pending.append(text);
        ++this.pendingPieces;
        if (count > 0)
            this.buffer.delete(0, this.syllableEnds.get(count - 1));
        this.split();
        if (!this.syllables.isEmpty())
            return false;

        this.input = this.pending.toString();
        char[][] codes = this.pendingCodes.toArray(new char[0][]);
        char type = (this.pendingPieces == 1 && candidate.type != 0) ? candidate.type : 'U';
        if (this.pendingPieces == 1 && candidate.isLocked) {
            this.unlearned = this.input;
            this.unlearnedCodes = codes;
        } else {
            this.learn(this.input, codes, type);
        }
        this.buffer.setLength(0);
        this.pending.setLength(0);
        this.pendingCodes.clear();
        this.pendingPieces = 0;
        this.split();
        return true;
    }

    /**
     * The committed texts since the last commitHistory.
     */
    public final List<String> getHistory() {
        return this.history;
    }

    /**
     * Learns a merged conversion that accept held back, and makes the committed texts the words
     * that association starts from.
     */
    public final void commitHistory() {
        if (this.unlearned != null) {
            this.learn(this.unlearned, this.unlearnedCodes, 'U');
            this.unlearned = null;
            this.unlearnedCodes = null;
        }
        if (!this.history.isEmpty()) {
            this.words.clear();
            this.words.addAll(this.history);
            this.history.clear();
        }
    }

    /**
     * After the composition was committed as shown: it becomes the committed word for association.
     */
    public final void flushInput() {
        String text = this.getComposition().toString();
        if (text.length() > 0) {
            this.history.add(text);
            this.commitHistory();
        }
    }

    /**
     * The committed words association starts from, oldest first.
     */
    public final List<String> getCommittedWords() {
        return this.words;
    }

    private void learn(String text, char[][] codes, char type) {
        if (text.length() == 0 || isSkippable(text))
            return;
        if (text.length() == 1)
            Dictionary.instance.addUserWord(text, codes[0]);
        else
            Dictionary.instance.queueUserPhraseWrite(text, codes, type);
    }

    // ----------------------------------------------------------------------------------------------
    // Query context read by the Dictionary
    // ----------------------------------------------------------------------------------------------

    /**
     * The remaining syllables.
     */
    public final List<String> getPhonetics() {
        return new ArrayList<>(this.syllables);
    }

    /**
     * The symbols of the syllables a phrase query covers (see setPhraseLength).
     */
    public final String getInputText() {
        return this.getInputText(this.getPhraseLength());
    }

    /**
     * The first symbol of each syllable a phrase query covers.
     */
    public final String getInputKey() {
        StringBuilder key = new StringBuilder();
        for (String syllable : this.getSyllablesOfLength(this.getPhraseLength()))
            key.append(syllable.charAt(0));
        return key.toString();
    }

    /**
     * The syllable single characters are offered for: the first remaining one.
     */
    public final String getCurrentInput() {
        return this.syllables.isEmpty() ? "" : this.syllables.get(0);
    }

    public final List<String> getSyllablesOfLength(int length) {
        return new ArrayList<>(this.syllables.subList(0, Math.min(length, this.syllables.size())));
    }

    /**
     * How many syllables the following phrase queries cover; 0 means all of them.
     */
    public final void setPhraseLength(int length) {
        this.phraseLength = length;
    }

    public final int getMaxPhraseLength() {
        return Math.min(this.syllables.size(), MAX_PHRASE_LENGTH);
    }

    /**
     * The symbols of the first count syllables.
     */
    public final String getPhoneticsAt(int count) {
        return this.getInputText(count);
    }

    /**
     * Per key after the first count syllables, the symbols it may stand for, or null when every
     * key names one symbol: always, since the letter layouts turn each letter into one symbol as
     * it is typed (toLayoutSymbol), so no key after a syllable is left to join it.
     */
    public final StringBuilder[] getSuffixBuilders(int count) {
        return null;
    }

    /**
     * The keys typed after the first count syllables.
     */
    public final String getSuffixChars(int count) {
        String text = this.getInputText(this.syllables.size());
        return text.substring(this.getInputText(count).length());
    }

    /**
     * WHERE clause over user_phrase_N matching the syllables a phrase query covers.
     */
    public final String getKeyString() {
        return this.getFilteredInput(this.getSyllablesOfLength(this.getPhraseLength()), this.getInputKey());
    }

    /**
     * WHERE clause over user_phrase_N for the first key.length() syllables, with the tolerance
     * of the dictionary's phrase matching: without a tone, only the typed medial and final are
     * compared; with one, an initial up to ㄒ alone matches any medial and final, otherwise both
     * must be equal; the tone must be equal, a space meaning first tone. Every value is a quoted
     * symbol of the fixed table.
     */
    public final String getFilteredInput(List<String> syllables, String key) {
        StringBuilder where = new StringBuilder();
        int count = Math.min(key.length(), syllables.size());
        for (int i = 0; i < count; ++i) {
            char[] codes = toCodes(syllables.get(i));
            int n = i + 1;
            boolean hasMedial = codes[1] != '*';
            boolean hasFinal = codes[2] != '*';
            appendCondition(where, "i" + n, codes[0], 1, 21);
            if (codes[3] == '*') {
                if (hasMedial)
                    appendCondition(where, "m" + n, codes[1], 35, 37);
                if (hasFinal)
                    appendCondition(where, "v" + n, codes[2], 22, 34);
            } else {
                if (hasMedial || hasFinal || toCode(codes[0]) > 14) {
                    appendCondition(where, "m" + n, codes[1], 35, 37);
                    appendCondition(where, "v" + n, codes[2], 22, 34);
                }
                appendCondition(where, "s" + n, codes[3], 38, 41);
            }
        }
        return (where.length() == 0) ? "1=1" : where.toString();
    }

    /**
     * WHERE clause for one stored reading of a phrase: phrase=? and every column of each syllable
     * equal to its code, NULL for an empty slot, first tone or any code not of that column.
     */
    public final String getCodeSelection(char[][] codes) {
        StringBuilder where = new StringBuilder("phrase=?");
        for (int i = 0; i < codes.length && i < MAX_PHRASE_LENGTH; ++i) {
            int n = i + 1;
            appendCondition(where, "i" + n, codes[i][0], 1, 21);
            appendCondition(where, "m" + n, codes[i][1], 35, 37);
            appendCondition(where, "v" + n, codes[i][2], 22, 34);
            appendCondition(where, "s" + n, codes[i][3], 38, 41);
        }
        return where.toString();
    }

    /**
     * The clock stored with learned words: one past the latest in the user database, moving on
     * with each finished composition.
     */
    public final long getTimeGrid() {
        if (this.timeGrid < 0)
            this.timeGrid = Math.max(Dictionary.instance.getMaxTimeGrid(), 0) + 1;
        return this.timeGrid;
    }

    // ----------------------------------------------------------------------------------------------

    /**
     * column='c' when c is a symbol with a code from low to high, else column IS NULL.
     */
    private static void appendCondition(StringBuilder where, String column, char c, int low, int high) {
        if (where.length() > 0)
            where.append(" AND ");
        int code = toCode(c);
        if (code >= low && code <= high)
            where.append(column).append("='").append(SYMBOLS.charAt(code - 1)).append('\'');
        else
            where.append(column).append(" IS NULL");
    }

    private int getPhraseLength() {
        return (this.phraseLength <= 0) ? this.syllables.size() : this.phraseLength;
    }

    private String getInputText(int count) {
        StringBuilder text = new StringBuilder();
        for (String syllable : this.getSyllablesOfLength(count))
            text.append(syllable);
        return text.toString();
    }

    /**
     * True when the symbol cannot join the last syllable.
     */
    private boolean startsSyllable(char c) {
        if (this.syllables.isEmpty() || classify(this.lastChar()) >= 38)
            return true;
        String last = this.syllables.get(this.syllables.size() - 1);
        return getSlot(c) <= getSlot(last.charAt(last.length() - 1));
    }

    /**
     * Splits the buffer in Zhuyin order: a symbol whose slot is not after the last one of the
     * syllable starts a new syllable, and a tone mark or space ends one. A tone or space with no
     * syllable before it, and any other char, belongs to none.
     */
    private void split() {
        this.syllables.clear();
        this.syllableEnds.clear();
        int start = -1;
        int lastSlot = 0;
        for (int i = 0; i < this.buffer.length(); ++i) {
            char c = this.buffer.charAt(i);
            int code = toCode(c);
            if (code == 0)
                continue;
            int slot = getSlot(c);
            if (start >= 0 && slot <= lastSlot) {
                this.addSyllable(start, i);
                start = -1;
            }
            if (start < 0) {
                if (code >= 38)
                    continue;
                start = i;
            }
            lastSlot = slot;
            if (code >= 38) {
                this.addSyllable(start, i + 1);
                start = -1;
            }
        }
        if (start >= 0)
            this.addSyllable(start, this.buffer.length());
    }

    private void addSyllable(int start, int end) {
        this.syllables.add(this.buffer.substring(start, end));
        this.syllableEnds.add(end);
    }

    private void show() {
        if (this.session != null)
            this.session.setComposingText(this.getComposition());
    }
}
