/*
 * A List of Candidate that starts with five seeded words, places full-width ？ and ！ at indices 5
 * and 6, and lazily loads further words from Dictionary.instance as higher indices are requested.
 * size() is fixed at maxSize + 2 regardless of how much has been loaded, so get below that size
 * can still return null. Only get, size, isEmpty, contains and clear work; clear restores the
 * seeded state.
 */
package tw.torrevex.candidates;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public final class CommonWordList implements List<Candidate> {
    private final static Candidate questionCandidate = Candidate.create("？");
    private final static Candidate exclamationCandidate = Candidate.create("！");

    /**
     * Seed words come first, followed by dictionary words in load order, with no duplicates.
     */
    private List<Candidate> candidates;
    private String[] commonWords;
    private int maxSize;
    /**
     * Counts dictionary reads, including reads whose word was a duplicate and was not added;
     * reading stops once it reaches limit.
     */
    private int loadedCount;
    private int limit;
    private Dictionary dictionary;

    CommonWordList() {
        candidates = new ArrayList<Candidate>();
        commonWords = new String[]{"我","的","你","他","在"};
        maxSize = 500;
        loadedCount = 0;
        limit = 500;
        dictionary = Dictionary.instance;
        loadCommonWords();
    }

    private void loadCommonWords() {
        for(String w : commonWords) {
            Candidate candidate = Candidate.create(w);
            candidates.add(candidate);
        }
    }

    @Override
    public int size() {
        // With the defaults this is 502, however many words are actually loaded.
        return maxSize + 2;
    }

    @Override
    public boolean isEmpty() {
        return (size() == 0);
    }

    @Override
    public boolean contains(Object o) {
        return candidates.contains(o);
    }

    @Override
    public Iterator<Candidate> iterator() {
        throw notImplemented();
    }

    @Override
    public Object[] toArray() {
        throw notImplemented();
    }

    @Override
    public <T> T[] toArray(T[] ts) {
        throw notImplemented();
    }

    @Override
    public boolean add(Candidate candidate) {
        throw notImplemented();
    }

    @Override
    public boolean remove(Object o) {
        throw notImplemented();
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        throw notImplemented();
    }

    @Override
    public boolean addAll(Collection<? extends Candidate> collection) {
        throw notImplemented();
    }

    @Override
    public boolean addAll(int i, Collection<? extends Candidate> collection) {
        throw notImplemented();
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        throw notImplemented();
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        throw notImplemented();
    }

    @Override
    public void clear() {
        maxSize = 500;
        loadedCount = 0;
        limit = 500;
        candidates.clear();
        loadCommonWords();
    }

    @Override
    public Candidate get(int i) {
        return candidateAt(i);
    }

    private Candidate candidateAt(int index) {
        // Indices 5 and 6 are the pair, and later indices shift down by 2, so index 7 reads
        // candidates[5], the first dictionary word.
        if (index == 5)
            return questionCandidate;
        else if (index == 6)
            return exclamationCandidate;
        else if (index > 6)
            index -= 2;

        if (index < candidates.size()) {
            return candidates.get(index);
        }

        try {
            // Reads one word at a time until the index is covered or limit reads are done. Each
            // read position steps by 8, so the third read (loadedCount 2) is at 18. Duplicates do
            // not lengthen the list, so more reads may be needed.
            while (index >= candidates.size() && loadedCount < limit) {
                int position = 2 + 8*loadedCount;
                String word = dictionary.readWordsString(position);
                Candidate candidate = Candidate.create(word);
                if (!candidates.contains(candidate))
                    candidates.add(candidate);
                loadedCount ++;
            }
            // If limit runs out first, this get throws; that exception, like any dictionary read
            // failure, is caught below and becomes null.
            return candidates.get(index);
        } catch(Exception e) {
        }
        return null;
    }

    @Override
    public Candidate set(int i, Candidate candidate) {
        throw notImplemented();
    }

    @Override
    public void add(int i, Candidate candidate) {
        throw notImplemented();
    }

    @Override
    public Candidate remove(int i) {
        throw notImplemented();
    }

    @Override
    public int indexOf(Object o) {
        throw notImplemented();
    }

    @Override
    public int lastIndexOf(Object o) {
        throw notImplemented();
    }

    @Override
    public ListIterator<Candidate> listIterator() {
        throw notImplemented();
    }

    @Override
    public ListIterator<Candidate> listIterator(int i) {
        throw notImplemented();
    }

    @Override
    public List<Candidate> subList(int i, int i1) {
        throw notImplemented();
    }

    private static RuntimeException notImplemented() {
        return new IllegalArgumentException("Not implement.");
    }
}
