/*
 * Builds a list of candidates lazily. getCandidate moves pending candidates into the list, then
 * drains the queue of CandidateSources from the front until the requested index exists or the
 * queue is empty. Sources whose prepare fails, or that are exhausted, are released and removed.
 * The list passes itself to each source and to Dictionary calls as the list to fill. knownSize is
 * an estimate of the total before everything is fetched. Most bulk and iterator methods of List
 * throw, so callers reach entries through get or getCandidate.
 */
package tw.torrevex.candidates;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import tw.torrevex.input.source.CandidateSource;
import tw.torrevex.input.source.CountedSource;
import tw.torrevex.input.source.FallbackQuery;
import tw.torrevex.input.source.PhraseListSource;

public final class CandidateList implements List {
    private Dictionary builder;
    private EnglishDictionary supplier;
    private List<Candidate> candidates;
    /**
     * -1 means no estimate yet. addCandidate, addCountedSource and addSymbol raise it, and clear
     * sets it to 0.
     */
    private int knownSize;
    /**
     * Always worked from index 0. insertSource puts a source ahead of every queued one.
     */
    private List<CandidateSource> sources;
    private CharSequence inputText;
    /**
     * When true, pending candidates are marked forecasting and usage counts go up per filled
     * candidate. Already fetched candidates also skip the forecasting morph.
     */
    private boolean isComplete;
    private CandidateProvider provider;
    /**
     * usage[i] counts filled candidates whose text has length i+1, counted only while isComplete.
     * It is compared with maxUsage[i] before a PhraseListSource of i+1 phrases is queried.
     * Example: after 4 three-character candidates, usage[2] equals maxUsage[2] of 4, so
     * three-phrase lists are skipped.
     */
    private int[] usage;
    private int[] maxUsage;
    /**
     * Created on the first addCandidate(String, …) call. It is moved into candidates on the next
     * getCandidate call that asks past the fetched range with no supplier set.
     */
    private List<Candidate> pending;

    /**
     * Starts with no estimate, no sources and zeroed usage. builder is the Dictionary that serves
     * PhraseListSource lookups.
     */
    public CandidateList(Dictionary builder) {
        this.candidates = new ArrayList<>();
        this.knownSize = -1;
        this.sources = new ArrayList<>();
        this.usage = new int[8];
        this.maxUsage = new int[]{8, 6, 4, 2, 1, 1, 1, 1};
        this.builder = builder;
    }

    public CandidateList(Dictionary builder, CandidateProvider provider) {
        this.candidates = new ArrayList<>();
        this.knownSize = -1;
        this.sources = new ArrayList<>();
        this.usage = new int[8];
        this.maxUsage = new int[]{8, 6, 4, 2, 1, 1, 1, 1};
        this.builder = builder;
        this.provider = provider;
    }

    public final void setProvider(CandidateProvider provider) {
        this.provider = provider;
    }

    public final CandidateProvider getProvider() {
        return this.provider;
    }

    public final void addSource(CandidateSource source) {
        this.sources.add(source);
    }

    public final void insertSource(CandidateSource source) {
        this.sources.add(0, source);
    }

    /**
     * Goes to pending, not straight into the list. A text already pending is dropped without
     * raising knownSize. The first accepted one turns -1 into 0 before the increment.
     */
    public final void addCandidate(String name, char[][] codes, float logProb) {
        Candidate c;
        (c = CandidateFactory.create(name)).codes = codes;
        c.logProb = logProb;
        if (this.pending == null) {
            this.pending = new ArrayList<>();
        }
        if (!this.pending.contains(c)) {
            this.pending.add(c);
            if (this.knownSize < 0)
                this.knownSize = 0;
            ++this.knownSize;
        }
    }

    /**
     * Adds min(limit, (end - start) / 2) to the estimate: limit 10, start 0, end 30 adds 10, while
     * end 8 adds 4. It then probes getCandidate(0), which may already pull from sources. If that
     * finds nothing, the estimate drops to 0.
     */
    public final void addCountedSource(CountedSource source) {
        this.sources.add(source);
        if (this.knownSize < 0) {
            this.knownSize = 0;
        }
        this.knownSize += Math.min(source.limit, (source.end - source.start) / 2);
        if (getCandidate(0) == null) {
            this.knownSize = 0;
        }
    }

    /**
     * Every source is released before the queue is emptied. An exception stops the clean-up
     * silently, which can leave later sources and pending entries in place. Fetched candidates and
     * knownSize are untouched.
     */
    public final void clearSources() {
        try {
            if (this.sources != null) {
                for (CandidateSource source : this.sources) {
                    source.release();
                }
                this.sources.clear();
            }
            if (this.pending != null) {
                this.pending.clear();
            }
        } catch (Exception exception) {}
    }

    @Override
    public final int size() {
        // While a supplier is set, its count wins over everything else.
        if (this.supplier != null)
            return this.supplier.countCandidates();
        if (this.knownSize == -1)
            return this.candidates.size();
        // Can exceed what is fetched, e.g. an estimate of 12 with 5 fetched reports 12. A later
        // getCandidate may still return null.
        return Math.max(this.knownSize, this.candidates.size());
    }

    @Override
    public final boolean isEmpty() {
        if (size() == 0)
            return true;
        return false;
    }

    @Override
    public final boolean contains(Object candidate) {
        // Sees only fetched candidates, not pending or unfetched ones.
        return this.candidates.contains(candidate);
    }

    @Override
    public final Iterator<Candidate> iterator() {
        throw unsupportedOperation();
    }

    @Override
    public final Object[] toArray() {
        throw unsupportedOperation();
    }

    @Override
    public final Object[] toArray(Object[] array) {
        throw unsupportedOperation();
    }

    @Override
    public final boolean remove(Object candidate) {
        throw unsupportedOperation();
    }

    @Override
    public final boolean containsAll(Collection collection) {
        throw unsupportedOperation();
    }

    @Override
    public final boolean addAll(int index, Collection collection) {
        throw unsupportedOperation();
    }

    @Override
    public final boolean removeAll(Collection collection) {
        throw unsupportedOperation();
    }

    @Override
    public final boolean retainAll(Collection collection) {
        throw unsupportedOperation();
    }

    @Override
    public final int indexOf(Object candidate) {
        // A non-Candidate argument fails this cast with ClassCastException. The search is a linear
        // scan by text equality over fetched candidates only.
        Candidate target = (Candidate) candidate;

        int i = 0;
        for (Candidate c : this.candidates) {
            if (c.equals(target))
                return i;
            ++i;
        }
        return -1;
    }

    /**
     * Returns the stored instance, whose logProb and codes may differ from the probe, since
     * equality compares text only.
     */
    public final Candidate findCandidate(Candidate candidate) {
        for (Candidate c : this.candidates) {
            if (c.equals(candidate))
                return c;
        }
        return null;
    }

    @Override
    public final int lastIndexOf(Object candidate) {
        throw unsupportedOperation();
    }

    @Override
    public final void clear() {
        this.candidates.clear();
        // Resets to 0 rather than -1, so size becomes max(0, fetched). Sources and pending are
        // kept.
        this.knownSize = 0;
    }

    @Override
    public final ListIterator<Candidate> listIterator() {
        throw unsupportedOperation();
    }

    @Override
    public final ListIterator<Candidate> listIterator(int index) {
        throw unsupportedOperation();
    }

    @Override
    public final List<Candidate> subList(int fromIndex, int toIndex) {
        throw unsupportedOperation();
    }

    public final boolean addCandidate(Candidate candidate) {
        // Appends directly, with no de-duplication and no change to knownSize.
        return this.candidates.add(candidate);
    }

    @Override
    public final void add(int index, Object candidate) {
        this.candidates.add(index, (Candidate) candidate);
    }

    /**
     * A fetched index returns at once. It gets the forecasting morph unless isComplete, and always
     * gets a partial-state update. Past the fetched range, a supplier or else the pending list and
     * the sources are consulted, and null means nothing could reach the index.
     */
    public final Candidate getCandidate(int index) {
        if (index < candidates.size()) {
            Candidate result = this.candidates.get(index);
            if (!this.isComplete)
                Dictionary.instance.tryMorphToForecastingCandidate(result, this.provider);
            result.updatePartialState();
            return result;
        }
        if (this.supplier != null) {
            // Each supplied string is appended and counted. size() still reports the supplier's
            // count while a supplier is set. Supplier results are returned without
            // updatePartialState.
            while (index >= this.candidates.size()) {
                String cand = this.supplier.nextCandidate();
                if (cand == null)
                    break;
                Candidate candidate = CandidateFactory.create(cand);
                this.candidates.add(candidate);
                ++this.knownSize;
            }
            if (index < this.candidates.size())
                return this.candidates.get(index);

            return null;
        }

        try {
            // Pending entries take the current input text as phonetics and are marked forecasting
            // only when isComplete.
            if (this.pending != null && !this.pending.isEmpty()) {
                for (Candidate p : this.pending) {
                    if (this.isComplete)
                        p.forecasting = true;
                    p.setInputPhonetics(this.inputText);
                }
                this.candidates.addAll(this.pending);
                this.pending.clear();
            }
            // Pull more candidates from the sources until the index is reached.
            while (index >= this.candidates.size() && !this.sources.isEmpty()) {
                CandidateSource source = this.sources.get(0);
                // A PhraseListSource is used in one step and always removed. One phrase goes to
                // queryCandidates, and several go to addPhraseCandidates only while that phrase
                // count is under its usage cap.
                if (source instanceof PhraseListSource) {
                    this.sources.remove(0);
                    List<String> phrases = ((PhraseListSource) source).phrases;
                    if (phrases != null) {
                        if (phrases.size() == 1) {
                            this.builder.queryCandidates(phrases.get(0), 3, this);
                        } else {
                            // Example: two phrases give slot 1, whose cap is 6.
                            int slot = phrases.size() - 1;
                            if (this.usage[slot] < this.maxUsage[slot]) {
                                this.builder.addPhraseCandidates(phrases, 3, this);
                            }
                        }
                    }
                    continue;
                }

                // A failed prepare drops the source and moves on to the next one.
                if (!source.prepare()) {
                    source.release();
                    this.sources.remove(0);
                    continue;
                }

                while (index >= this.candidates.size() && !source.isExhausted()) {
                    boolean matched = source.fillCandidates(this);
                    if (matched) {
                        // After a match, the list's last element is taken as the new candidate for
                        // the usage count.
                        Candidate newCandidate = this.candidates.get(this.candidates.size() - 1);
                        if (this.isComplete) {
                            usage[newCandidate.candidate.length() - 1]++;
                        }
                    }
                    if (source instanceof CountedSource) {
                        CountedSource countedSource = (CountedSource) source;
                        // A CountedSource whose range has run out while fewer than 8 candidates
                        // exist adds its text as a symbol candidate.
                        if (countedSource.start >= countedSource.end && this.candidates.size() < 8) {
                            addSymbol(countedSource.text);
                        }
                    }
                    // From 7 candidates on, this runs on every pass. addSymbol skips when the
                    // entry at index 7 already counts as a symbol.
                    if (this.candidates.size() >= 7) {
                        if (source instanceof CountedSource) {
                            addSymbol(((CountedSource) source).text);
                        } else if (source instanceof FallbackQuery) {
                            addSymbol(((FallbackQuery) source).fallbackWord);
                        }
                    }
                    // The result is ignored; for a BaseQuery this steps the cursor to its next
                    // row.
                    source.isValid();
                }
                // The source is removed only when exhausted. Otherwise the inner loop ended
                // because the index now exists.
                if (source.isExhausted()) {
                  source.release();
                  this.sources.remove(0);
                  continue;
                }
            }

            if (index >= this.candidates.size()) {
                return null;
            }

            Candidate result = this.candidates.get(index);
            result.updatePartialState();
            return result;
        }
        catch (Exception e) {
            new StringBuilder().append("CandidateList.get() failed, ").append(e.getMessage());
        }

        // Any exception from a source or a Dictionary call lands here and yields null, just as
        // running out of sources does.
        return null;
    }

    /**
     * Only single-character text is used. Below 8 candidates it is appended unless the last one is
     * a symbol. At 8 or more it is inserted at index 7 unless that entry is a symbol, e.g. with 10
     * candidates the old entries 7 to 9 shift to 8 to 10.
     */
    private void addSymbol(String text) {
        if (text != null && text.length() == 1) {
            boolean allowSymbol = true;
            if (this.candidates.size() < 8) {
                if (!this.candidates.isEmpty()) {
                    Candidate lastCandidate = this.candidates.get(this.candidates.size() - 1);
                    allowSymbol = !CharClassifier.isSymbol(lastCandidate.candidate);
                }
            } else {
                allowSymbol = !CharClassifier.isSymbol(this.candidates.get(7).candidate);
            }

            if (allowSymbol) {
                Candidate newCandidate = CandidateFactory.create(text);
                newCandidate.setInputPhonetics(text);
                char ch = text.charAt(0);
                // One row of four '*'. The character replaces the position chosen by its slot:
                // initial 0, medial 1, final 2, tone 3. A slot with no map entry reads 0, matches
                // no case and leaves all four '*'.
                newCandidate.codes = new char[][]{{'*', '*', '*', '*'}};
                // Place the symbol at its slot of the four-character code
                switch (SlotSwitchMap.map[CharClassifier.getSlot(ch) - 1]) {
                    case 1:
                        newCandidate.codes[0][0] = ch;
                        break;
                    case 2:
                        newCandidate.codes[0][1] = ch;
                        break;
                    case 3:
                        newCandidate.codes[0][2] = ch;
                        break;
                    case 4:
                        newCandidate.codes[0][3] = ch;
                        break;
                }
                if (this.candidates.size() >= 7) {
                    this.candidates.add(7, newCandidate);
                } else {
                    this.candidates.add(newCandidate);
                }
                // The estimate goes up by one for each inserted symbol.
                ++this.knownSize;
            }
        }
    }

    @Override
    public final Object set(int index, Object obj) {
        throw unsupportedOperation();
    }

    @Override
    public final boolean add(Object o) {
        Candidate candidate = (Candidate) o;
        return addCandidate(candidate);
    }

    /**
     * Merging another CandidateList copies its fetched candidates and its source objects, and
     * copies pending only when both lists have a pending list. Example: this list at -1 with 3
     * fetched and the other at 10 with 4 fetched gives 7 fetched and an estimate of 7 - 4 + 10 =
     * 13; both at -1 stays -1. Any other collection must be a List, is copied through get(i) and
     * leaves the estimate alone. Returns true even when nothing was added.
     */
    @Override
    public final boolean addAll(Collection candidates) {
        if (candidates == null) {
            return false;
        }
        if (candidates instanceof CandidateList) {
            CandidateList list = (CandidateList) candidates;
            this.candidates.addAll(list.candidates);
            if (this.pending != null && list.pending != null) {
                this.pending.addAll(list.pending);
            }
            if (this.sources != null && list.sources != null) {
                this.sources.addAll(list.sources);
            }
            if (this.knownSize == -1 && list.knownSize >= 0) {
                this.knownSize = this.candidates.size() - list.candidates.size() + list.knownSize;
            } else if (this.knownSize >= 0 && list.knownSize == -1) {
                this.knownSize += list.candidates.size();
            } else if (this.knownSize >= 0 && list.knownSize >= 0) {
                this.knownSize += list.knownSize;
            }
        } else {
            for (int i = 0; i < candidates.size(); i++) {
                ((List) this.candidates).add(((List) candidates).get(i));
            }
        }
        return true;
    }

    @Override
    public final Object get(int index) {
        // Goes through getCandidate, so a plain get can trigger fetching and return null.
        return getCandidate(index);
    }

    /**
     * Skipped when every candidate is pinned. Only fetched candidates are sorted, not pending
     * ones.
     */
    public final void sort() {
        boolean needsSort = false;
        for (Candidate candidate : this.candidates) {
            if (!candidate.isPinned) {
                needsSort = true;
                break;
            }
        }
        if (needsSort) {
            Collections.sort(this.candidates, new CandidateComparator(this));
        }
    }

    @Override
    public final Object remove(int index) {
        throw unsupportedOperation();
    }

    public final CharSequence getInputText() {
        return this.inputText;
    }

    public final void setInputText(CharSequence inputText) {
        this.inputText = inputText;
    }

    public final boolean isComplete() {
        return this.isComplete;
    }

    /**
     * Every blocked List method throws this IllegalArgumentException, so callers must catch that
     * type.
     */
    private static RuntimeException unsupportedOperation() {
        return new IllegalArgumentException("Not implement.");
    }
}
