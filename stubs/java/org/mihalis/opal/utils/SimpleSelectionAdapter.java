// Replaces the selection adapter of the Opal widget library (not served by any registry), written from its callers.
package org.mihalis.opal.utils;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

/** A selection listener that runs one action on every selection of its button. */
public abstract class SimpleSelectionAdapter implements SelectionListener {
    public abstract void handle();

    @Override
    public void widgetSelected(SelectionEvent event) {
        handle();
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent event) {
        handle();
    }
}
