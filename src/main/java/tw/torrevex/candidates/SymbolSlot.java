package tw.torrevex.candidates;

/**
 * The four positions of a syllable's codes.
 */
enum SymbolSlot {
    INITIAL, MEDIAL, FINAL, TONE
}
