/*
 * Holds a phrase, one phone array per character and a selection type character. Equality and
 * hashing use only the phrase text, so entries with the same phrase but different phones are equal
 * and collapse together in sets and maps. copyPhones returns a fresh fixed-width copy, and
 * toString prints the phones with '*' for empty slots.
 */
package tw.torrevex.candidates;

public final class PhraseEntry {
    String phrase;
    char[][] phones;
    char selectedType;

    PhraseEntry(String phrase, char[][] phones, char selectedType) {
        this.phrase = phrase;
        this.phones = phones;
        this.selectedType = selectedType;
    };

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass())
            return false;
        PhraseEntry entry = (PhraseEntry)other;
        if (!phrase.equals(entry.phrase))
            return false;
        return true;
    }

    @Override
    public final int hashCode() {
        return phrase.hashCode();
    }

    /**
     * Makes a deep copy of four slots per character, sized by phrase length, so a 2-character
     * phrase gives a 2x4 array. phones needs at least that many rows of four, or the copy throws.
     */
    public final char[][] copyPhones() {
        char[][] copy = new char[phrase.length()][4];
        for (int i = 0; i < phrase.length(); ++i) {
            for (int j = 0; j < 4; ++j) {
                copy[i][j] = phones[i][j];
            }
        }
        return copy;
    }

    @Override
    public final String toString () {
        StringBuilder phoneStr = new StringBuilder();
        for (char[] phone: phones) {
            phoneStr.append('[');
            for(char p: phone) {
                // Zero slots print as '*' so empty phone positions stay visible.
                if (p == 0) {
                    phoneStr.append('*');
                } else {
                    phoneStr.append(p);
                }
                phoneStr.append(' ');
            }
            phoneStr.append(']');
        }
        return "PhraseAndPhonesAndType{" +
                "phones=" + phoneStr +
                ", phrase='" + phrase + '\'' +
                ", typeOfSelectedCandidate=" + selectedType +
                '}';
    }
}
