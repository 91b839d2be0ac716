package tw.torrevex.macos;

/**
 * The modifier keys that can be chosen in the settings UI.
 */
enum ModifierKey {
    /**
     * Each constant's integer is the value kept in settings. fromValue, toString and getValue all
     * key on these numbers, so renumbering one means updating every switch.
     */
    SHIFT(0),
    LEFT_SHIFT(1),
    RIGHT_SHIFT(2),
    CAPS_LOCK(3),
    CONTROL(4);

    private int value;

    /**
     * Create an enum instance with its primitive integer.
     *
     * @param value an integer
     */
    private ModifierKey(final int value) {
        this.value = value;
    }

    /**
     * Convert a primitive integer into its enum instance.
     *
     * @param value an integer
     * @return the matching enum value, or SHIFT if none matches.
     */
    static ModifierKey fromValue(final int value) {
        // Unknown integers, such as 7 or -1, fall back to SHIFT instead of failing, so an
        // out-of-range stored value still yields a usable key.
        switch (value) {
            case 0:
                return SHIFT;
            case 1:
                return LEFT_SHIFT;
            case 2:
                return RIGHT_SHIFT;
            case 3:
                return CAPS_LOCK;
            case 4:
                return CONTROL;
            default:
                return SHIFT;
        }
    }

    /**
     * Convert the modifier key's string value shown in the UI to the enum
     * value.
     *
     * @param name the string to be converted the its enum value
     * @return one of enum value of this class, or SHIFT if none matches
     */
    static ModifierKey fromName(final String name) {
        // Names must match toString output exactly, character for character. Anything else maps to
        // SHIFT, and a null name throws NullPointerException from the string switch.
        switch (name) {
            case "Shift":
                return SHIFT;
            case "左Shift":
                return LEFT_SHIFT;
            case "右Shift":
                return RIGHT_SHIFT;
            case "Caps Lock":
                return CAPS_LOCK;
            case "Control":
                return CONTROL;
            default:
                return SHIFT;
        }
    }

    /**
     * Convert the enum value to its display string.
     *
     * @return a string converted from the enum value
     */
    @Override
    public final String toString() {
        // This switches on the integer, not the constant, so the display text follows the number
        // given in the constructor.
        switch (this.value) {
            case 0:
                return "Shift";
            case 1:
                return "左Shift";
            case 2:
                return "右Shift";
            case 3:
                return "Caps Lock";
            case 4:
                return "Control";
            default:
                return "Shift";
        }
    }

    /**
     * Call this method to convert an enum instance to its standard primitive
     * integer.
     *
     * @return an integer
     */
    public final int getValue() {
        return this.value;
    }
}
