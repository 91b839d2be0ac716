package tw.torrevex.candidates;

// Maps a symbol slot constant to its case in the slot switch
final class SlotSwitchMap {
    /**
     * Entry i holds case i+1. addSymbol indexes it with getSlot(ch) - 1 to choose code position 0
     * to 3.
     */
    static final int[] map = new int[SymbolSlot.values().length];

    static {
        // Catching NoSuchFieldError lets the class still load if a slot constant is absent at run
        // time.
        try {
            map[SymbolSlot.INITIAL.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            map[SymbolSlot.MEDIAL.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            map[SymbolSlot.FINAL.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            map[SymbolSlot.TONE.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {}
    }
}
