package tw.torrevex.candidates;

/**
 * What CharClassifier.classOf makes of a key: PHONETIC is an initial consonant.
 */
public enum InputMode {
    PHONETIC, OTHER
}
