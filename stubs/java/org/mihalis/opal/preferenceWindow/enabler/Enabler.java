// Replaces the enabler of the Opal preference window (not served by any registry), written from its callers.
package org.mihalis.opal.preferenceWindow.enabler;

/** Decides whether a widget is enabled; asked again whenever the value under its key changes. */
public abstract class Enabler {
    final String key;

    public Enabler(String key) {
        this.key = key;
    }

    public abstract boolean isEnabled();

    /** Whether a change of the value under this key concerns the enabler. */
    public final boolean dependsOn(String changedKey) {
        return changedKey == null || key.equals(changedKey);
    }
}
