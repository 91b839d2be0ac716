/*
 * Holds one suggestion shown to the user: its text, log probability, code rows, layout box and
 * display flags. create strips an optional leading '+' or '-' marker and records it in type.
 * equals and hashCode look only at the text, so list lookups and de-duplication ignore
 * probability, codes and flags. merge joins two candidates into one phrase. getDisplayText adds a
 * full-width question mark for uncertain candidates and for partial ones ending in 嗎.
 */
package tw.torrevex.candidates;

public final class Candidate {
    /**
     * EMPTY has null text, so it equals any other candidate with null text and hashes to 0.
     */
    public static final Candidate EMPTY = create(null);

    public CharSequence label;
    public CharSequence candidate;
    /**
     * Higher values sort first in CandidateComparator, and merge adds the values of both parts.
     */
    public float logProb;
    public boolean forecasting;
    private CharSequence inputPhonetics;
    public float top;
    public float left;
    public float width;
    public float height;
    /**
     * Stays '\0' when create finds no marker, which toString prints as "null"; a leading '+' gives
     * '+' and a leading '-' gives 'U'.
     */
    public char type;
    /**
     * merge concatenates the rows of both candidates in order, and symbol candidates get a single
     * four-character row.
     */
    public char[][] codes;
    public boolean isLocked;
    public boolean isUncertain;
    private boolean isPartial;
    public boolean isPinned;

    /**
     * Partial when the classifier's partial word size is above 1 and no longer than the text, e.g.
     * size 2 with "你好嗎" (length 3) is partial. Needs non-null text.
     */
    public final void updatePartialState() {
        int partialWordSize = CharClassifier.instance.getPartialWordSize();
        isPartial = partialWordSize > 1 && partialWordSize <= candidate.length();
    }

    public final CharSequence getDisplayText() {
        // An uncertain candidate always gets the mark, whether or not it is partial.
        if (isUncertain) {
            return candidate + "？";
        } else if (isPartial && candidate.length() > 1 && candidate.charAt(candidate.length() - 1) == '嗎') {
            // A partial match ending in 嗎 is shown as a question
            return candidate + "？";
        } else {
            return candidate;
        }
    }

    /**
     * Every new candidate starts pinned, so CandidateList.sort changes nothing unless some
     * candidate has isPinned cleared.
     */
    private Candidate() {
        isPinned = true;
    }

    /**
     * Examples: "+台灣" gives text "台灣" with type '+', "-台灣" gives "台灣" with type 'U', and "台灣"
     * keeps its text with type '\0'. A non-null argument must be non-empty, because charAt(0) is
     * read first.
     */
    static Candidate create(CharSequence str) {
        Candidate cand = new Candidate();
        if (str != null) {
            if (str.charAt(0) == '+') {
                cand.candidate = str.subSequence(1, str.length());
                cand.type = '+';
            } else if (str.charAt(0) == '-') {
                cand.candidate = str.subSequence(1, str.length());
                cand.type = 'U';
            } else {
                cand.candidate = str;
            }
        } else {
            cand.candidate = null;
        }
        cand.codes = null;
        return cand;
    }

    @Override
    public final boolean equals(Object candidate) {
        if (this == candidate) {
            return true;
        }
        if (candidate == null || getClass() != candidate.getClass()) {
            return false;
        }
        Candidate c = (Candidate) candidate;
        if (this.candidate != null) {
            if (!this.candidate.equals(c.candidate))
                return false;
        } else {
            if (c.candidate != null)
                return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Built from the same text as equals, so equal candidates hash alike.
        return (this.candidate != null) ? this.candidate.hashCode() : 0;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Candidate{");
        sb.append("candidate=").append(this.candidate);
        sb.append(", logProb=").append(this.logProb);
        sb.append(", forecasting=").append(this.forecasting);
        sb.append(", inputPhonetics=").append(this.inputPhonetics);
        sb.append(", type=").append((this.type == '\000') ? "null" : Character.valueOf(this.type));
        sb.append(", top=").append(this.top);
        sb.append(", left=").append(this.left);
        sb.append(", width=").append(this.width);
        sb.append(", height=").append(this.height);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Example: "你" (-1.5, one code row) merged with "好" (-2.0, one row) gives "你好" with two rows
     * and -3.5. Both candidates need non-null codes.
     */
    public final Candidate merge(Candidate candidate) {
        Candidate newCandidate = CandidateFactory.create(this.candidate.toString() + candidate.candidate.toString());
        char[][] codesB = candidate.codes;
        char[][] merged = new char[this.codes.length + codesB.length][];
        System.arraycopy(this.codes, 0, merged, 0, this.codes.length);
        System.arraycopy(codesB, 0, merged, this.codes.length, codesB.length);
        newCandidate.codes = merged;
        newCandidate.logProb = this.logProb + candidate.logProb;
        return newCandidate;
    }

    public final CharSequence getInputPhonetics() {
        return this.inputPhonetics;
    }

    public final void setInputPhonetics(CharSequence inputPhonetics) {
        this.inputPhonetics = inputPhonetics;
        if (inputPhonetics != null) {
            new StringBuilder().append("Set inputPhonetics of ").append(this.candidate).append(" to:").append(inputPhonetics);
        }
    }
}
