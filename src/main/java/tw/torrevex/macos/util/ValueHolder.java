package tw.torrevex.macos.util;

/**
 * Carries one value out of a runnable, e.g. from the SWT thread back to the caller.
 */
public final class ValueHolder<T> {
    private volatile T value;

    public final void set(T value) {
        this.value = value;
    }

    public final T get() {
        return this.value;
    }
}
