package tw.torrevex.candidates;

/**
 * Makes candidates outside this package, and copies of existing ones.
 */
public final class CandidateFactory {
    private CandidateFactory() {}

    public static Candidate create(CharSequence text) {
        return Candidate.create(text);
    }

    /**
     * A new candidate with the same text, type, codes and logProb.
     */
    public static Candidate create(Candidate candidate) {
        Candidate copy = Candidate.create(candidate.candidate);
        copy.type = candidate.type;
        copy.codes = candidate.codes;
        copy.logProb = candidate.logProb;
        return copy;
    }
}
