/*
 * Sorting order for candidates: pinned before unpinned, then higher logProb first, e.g. -1.0
 * before -2.5. Ties compare equal, so Collections.sort keeps their existing order.
 */
package tw.torrevex.candidates;

import java.util.Comparator;

final class CandidateComparator implements Comparator {
    CandidateComparator(CandidateList candidateList) {}

    @Override
    public final int compare(Object a, Object b) {
        Candidate ea = (Candidate) a;
        Candidate eb = (Candidate) b;

        if (ea.isPinned && !eb.isPinned)
            return -1;
        if (!ea.isPinned && eb.isPinned)
            return 1;
        if (ea.logProb > eb.logProb)
            return -1;
        if (ea.logProb < eb.logProb)
            return 1;
        return 0;
    }
}
