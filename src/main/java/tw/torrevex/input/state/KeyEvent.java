package tw.torrevex.input.state;

/**
 * One key for the state machine: its type, its value (key code or character) and the typed char.
 */
public final class KeyEvent {
    public int type;
    public int value;
    public char keyChar;

    public KeyEvent(int type, int value) {
        this.type = type;
        this.value = value;
    }

    public KeyEvent(int type, int value, char keyChar) {
        this.type = type;
        this.value = value;
        this.keyChar = keyChar;
    }
}
