package tw.torrevex.candidates;

/**
 * Preferences the engine reads. Implemented by the host's account.
 */
public interface Settings {
    boolean isCandidateMode();

    int getKeyboardLayout();

    boolean isTraditionalChinese();

    boolean isAutoCommit();

    boolean isSmartSelect();

    boolean isOutputFullShapePunctuation();
}
