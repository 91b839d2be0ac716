/*
 * Presents several CandidateList objects, an optional list of front candidates and an optional
 * forecasting list as one indexed List of Candidate, resolved lazily through get and candidateAt.
 * Front candidates take the lowest indices. The rest of the index space is mapped onto the
 * candidate lists through Segment counts, which grow as higher indices are requested. Forecasting
 * candidates are interleaved at every third position, and with forecasting enabled a ？/！ pair is
 * inserted either early or after the last candidate. size() reports only what the segments have
 * found so far plus these extras, so it rises as callers index further; clear resets the lookup
 * state but keeps the front candidates.
 */
package tw.torrevex.candidates;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public final class CandidateProvider implements List<Candidate> {
    /**
     * These shared full-width question and exclamation candidates are returned at the forecast
     * positions, and the same two instances are returned every time.
     */
    private final static Candidate questionCandidate = Candidate.create("？");
    private final static Candidate exclamationCandidate = Candidate.create("！");

    /**
     * Created on the first addFrontCandidate; while null there are no front candidates, otherwise
     * they fill indices 0 to size-1 ahead of everything else.
     */
    private List<Candidate> frontCandidates;
    /**
     * Kept in the order addAll received them; segment i always describes candidateLists.get(i).
     */
    private List<CandidateList> candidateLists;
    private List<Candidate> forecastingCandidates;
    /**
     * Holds one Segment per candidate list reached so far; each count is how many indices that
     * list is known to cover.
     */
    private List<Segment> segments;
    /**
     * Index of the last segment created, or -1 before the first candidateAt call.
     */
    private int segmentIndex;
    private boolean forecastEnabled;
    /**
     * Segment in which the ？/！ pair was placed at positions 4 and 5, or -1 if it has not been
     * placed; that segment's count includes the two extra entries.
     */
    private int forecastIndex;
    /**
     * Set once a lookup runs past the last list with forecasting on; from then on the pair follows
     * the last candidate and size() adds 2.
     */
    private boolean hasTail;
    /**
     * Raw index at which the candidate lists ran out while forecasting candidates exist, or -1;
     * indices at or beyond it read forecasting candidates only.
     */
    private int nonForecastingAccumSize;

    public CandidateProvider() {
        segments = new ArrayList<Segment>();
        candidateLists = new ArrayList<>();
        // The -1 values mean no segment yet, no early forecast pair and lists not yet exhausted,
        // and candidateAt tests for exactly these.
        segmentIndex = -1;
        forecastIndex = -1;
        nonForecastingAccumSize = -1;
    }

    @Override
    public int size() {
        int size = 0;
        // Sums the counts discovered so far; for example, segments of 3 and 5 give 8.
        for (Segment s : segments)
            size += s.count;
        // Before any segment has a count, the last list's full size is used so that a fresh
        // provider does not report itself empty.
        if (size == 0 && candidateLists.size() > 0)
            size = candidateLists.get(candidateLists.size() - 1).size();
        if (forecastingCandidates != null) {
            size += forecastingCandidates.size();
        }
        if (frontCandidates != null)
            size += frontCandidates.size();
        // The ？ and ！ appended after the last candidate count as two more entries.
        return hasTail ? size + 2 : size;
    }

    @Override
    public boolean isEmpty() {
        return (size() == 0);
    }

    @Override
    public boolean contains(Object o) {
        // Only the forecasting candidates and the candidate lists are searched; front candidates
        // and the ？/！ entries are not.
        if (forecastingCandidates != null && forecastingCandidates.contains(o))
            return true;
        for (CandidateList candidateList: candidateLists) {
            if (candidateList.contains(o)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the stored instance equal to the probe, so the caller gets the list's own object.
     * Candidate lists are searched in order before the forecasting candidates, and null is
     * returned if nothing matches.
     */
    public Candidate findCandidate(Candidate candidate) {
        for (CandidateList candidateList : candidateLists) {
            Candidate found = candidateList.findCandidate(candidate);
            if (found != null)
                return found;
        }
        int pos = -1;
        if (forecastingCandidates != null
                && (pos = forecastingCandidates.indexOf(candidate)) != -1) {
            return forecastingCandidates.get(pos);
        }
        return null;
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
        return addFrontCandidate(candidate);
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
        // A null collection returns false. Only CandidateList instances are kept, each appended as
        // a new source; other collections are ignored but still return true.
        if (collection == null)
            return false;
        if (collection instanceof CandidateList) {
            candidateLists.add((CandidateList) collection);
        }
        return true;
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
        // frontCandidates keeps its entries; the lookup state starts again as in the constructor.
        candidateLists.clear();
        segments.clear();
        forecastingCandidates = null;
        segmentIndex = -1;
        forecastIndex = -1;
        hasTail = false;
        nonForecastingAccumSize = -1;
    }

    @Override
    public Candidate get(int i) {
        return candidateAt(i);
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

    /**
     * Maps a flat index onto front candidates, forecasting candidates, the ？/！ pair and the
     * candidate lists, creating segments lazily and enlarging their counts as candidates are
     * found. Successive calls with rising indices therefore extend size(). Null means the index is
     * past everything found.
     */
    public Candidate candidateAt(int index) {
        if (frontCandidates != null && !frontCandidates.isEmpty()) {
            if (index < frontCandidates.size()) {
                Candidate candidate = frontCandidates.get(index);
                new StringBuilder("frontCandidates.get(")
                        .append(index)
                        .append(")");
                return candidate;
            } else {
                // The remaining steps work relative to the end of the front candidates; with 2
                // front candidates, index 5 becomes 3.
                index -= frontCandidates.size();
            }
        }

        if (segmentIndex == -1) {
            // The first call creates segment 0 with count 0; its count grows as candidates from
            // list 0 are found.
            Segment first = new Segment(0);
            segments.add(first);

            segmentIndex = 0;
        }

        int rawIndex = index;
        // Once the lists are known to end at nonForecastingAccumSize, later indices continue
        // through the forecasting candidates; with it at 9, index 11 reads position 9/3 + 2 = 5.
        if (nonForecastingAccumSize != -1 && rawIndex >= nonForecastingAccumSize) {
            int pos = nonForecastingAccumSize / 3
                    + (rawIndex - nonForecastingAccumSize);
            Candidate candidate = forecastingCandidates.get(pos);
            new StringBuilder("rawIndex=").append(rawIndex)
                    .append(",forecastingCandidates.get(")
                    .append(pos)
                    .append(")");
            return candidate;
        }

        // Forecasting candidates occupy indices 2, 5, 8 and so on, so index 8 reads position 2; a
        // null entry falls through to the lists.
        if (forecastingCandidates != null && (index - 2) % 3 == 0) {
            int pos = (index - 2) / 3;
            Candidate candidate = forecastingCandidates.get(pos);
            if (candidate != null) {
                new StringBuilder("index=").append(index)
                        .append(",pos=")
                        .append(pos)
                        .append(",forecastingCandidates.get(")
                        .append(pos)
                        .append(")");
                return candidate;
            }
        }
        if (forecastingCandidates != null) {
            new StringBuilder("＄ index(").append(index)
                    .append(") -= min(")
                    .append(forecastingCandidates.size())
                    .append(", ")
                    .append(index/3)
                    .append(")");
            // Removes the forecasting slots interleaved before this index, capped at the number of
            // forecasting candidates; index 7 with 10 of them becomes 7 - 2 = 5.
            index -= Math.min(forecastingCandidates.size(), index/3);
            new StringBuilder("＄  index -> ").append(index);
        }

        // Each pass either returns or adds the next segment and tries again.
        while (true) {
            // Calculate segmentIndex(i) and sum.
            int i = 0;
            int sum = 0;
            int priorSum = 0;
            // Finds the first segment whose running total exceeds index, with priorSum as the
            // total of the segments before it; counts 3 and 5 with index 4 stop at i=1 with sum 8
            // and priorSum 3.
            for(i=0; i<=segmentIndex; ++i) {
                sum += segments.get(i).count;
                if (index - sum < 0)
                    break;
                priorSum += segments.get(i).count;
            }
            // When the index lies past every known segment, i falls back to the last segment and
            // priorSum to the total before it, so the lookup can extend that segment.
            if (i > segmentIndex) {
                --i;
                priorSum -= segments.get(i).count;
            }

            if (forecastEnabled) {
                // With the pair already after the last candidate, index sum is ？ and sum+1 is ！.
                // Anything beyond that is past the end, and an empty total gives null.
                if (hasTail) {
                    if (sum <= 0)
                        return null;
                    if (index == sum) {
                        new StringBuilder("index=").append(index);
                        return questionCandidate;
                    }
                    if (index == sum + 1) {
                        new StringBuilder("index=").append(index);
                        return exclamationCandidate;
                    }
                    if (index > sum + 1) {
                        new StringBuilder("null").append(index);
                        return null;
                    }
                } else {
                    // Applying the editing forecasting.
                    if (index == 4) {
                        // The count grows by 2 only on the first placement, so repeated lookups do
                        // not count the pair twice.
                        if (forecastIndex == -1) {
                            segments.get(i).count += 2;
                        }
                        forecastIndex = i;
                        new StringBuilder("index=").append(index);
                        return questionCandidate;
                    } else if (index == 5) {
                        forecastIndex = i;
                        new StringBuilder("index=").append(index);
                        return exclamationCandidate;
                    } else if (i == forecastIndex && index > 5) {
                        index -= 2;
                    }
                }
            }

            // Position inside list i, measured from the start of its segment.
            int subIndex = index - priorSum;
            // Shifting back by 2 lets the index > 5 test below see the displayed position rather
            // than the list position.
            if (forecastEnabled && i == forecastIndex && index >= 4)
                index += 2;
            Candidate candidate;
            if ((candidate = candidateLists.get(i).getCandidate(subIndex)) != null) {
                // Grow the segment's count so it covers the returned candidate.
                Segment segment = segments.get(i);
                int count = subIndex+1;
                // Entries after the early pair take two extra display slots in their segment;
                // subIndex 4 then needs a count of 7.
                if (i == forecastIndex && index > 5)
                    count += 2;
                // Counts only ever grow here, so a later lookup cannot shrink what size() already
                // reported.
                if (segment.count < count) {
                    segment.count = count;
                }
                new StringBuilder("index=").append(index)
                        .append(",base=")
                        .append(priorSum)
                        .append(", candidateLists.get(")
                        .append(i)
                        .append(").get(")
                        .append(subIndex)
                        .append(")");
                return candidate;
            }

            // The last list has no candidate at this index, so the candidate lists are exhausted.
            if (i >= candidateLists.size() - 1) {
                // With forecasting on and no early pair (index below 4), the pair goes after the
                // last candidate, and hasTail makes size() count it.
                if (forecastEnabled && index < 4 && sum > 0) {
                    hasTail = true;
                    if (index == sum) {
                        new StringBuilder("index=").append(index);
                        return questionCandidate;
                    }
                    if (index == sum + 1) {
                        new StringBuilder("index=").append(index);
                        return exclamationCandidate;
                    }
                }
                if (forecastingCandidates != null) {
                    // Records the raw index where the lists ran out, and then continues with
                    // forecasting candidates from position rawIndex/3.
                    nonForecastingAccumSize = rawIndex;

                    int pos = nonForecastingAccumSize / 3;
                    candidate = forecastingCandidates.get(pos);
                    new StringBuilder("rawIndex=").append(rawIndex)
                            .append(",nonForecastingAccumSize=")
                            .append(nonForecastingAccumSize)
                            .append(",forecastingCandidates.get(")
                            .append(pos)
                            .append(")");
                    return candidate;
                } else {
                    return null;
                }
            }

            // Moves on to the next list; its segment starts at that list's size, or at 0 when the
            // list is empty.
            ++segmentIndex;
            // Add a new segment.
            CandidateList nextList = candidateLists.get(segmentIndex);
            int candidateCount;
            if ((candidateCount = nextList.size()) > 0) {
                segments.add(new Segment(candidateCount));
            } else {
                segments.add(new Segment(0));
            }
        }
    }

    public List<CandidateList> getCandidateLists() {
        // Returns the live internal list, so changes made through it affect later lookups.
        return candidateLists;
    }

    /**
     * Appends in call order, keeps duplicates and always returns true; every front candidate sits
     * before all list candidates.
     */
    public boolean addFrontCandidate(Candidate candidate) {
        if (frontCandidates == null)
            frontCandidates = new ArrayList<Candidate>();
        frontCandidates.add(candidate);
        return true;
    }

    public void setForecastEnabled(boolean enabled) {
        forecastEnabled = enabled;
    }

    /**
     * Unsupported List operations throw IllegalArgumentException rather than
     * UnsupportedOperationException.
     */
    private static RuntimeException notImplemented() {
        return new IllegalArgumentException("Not implemented.");
    }
}
