package tw.torrevex.candidates;

/**
 * Holds the host the English dictionary reads its folder and logger from.
 */
final class TorreVex {
    static DictionaryHost instance;

    private TorreVex() {}
}
