// Replaces a widget of the Opal preference window (not served by any registry), written from its callers.
package org.mihalis.opal.preferenceWindow.widgets;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/** A read-only combo box; its value is the chosen item itself (a String or an Integer). */
public class PWCombo extends PWWidget {
    private final Object[] items;

    public PWCombo(String label, String key, Object... items) {
        super(label, key);
        this.items = items;
    }

    @Override
    List<Control> create(Composite parent) {
        final Combo combo = new Combo(parent, SWT.READ_ONLY);
        Object value = window.getValueFor(key);
        for (int n = 0; n < items.length; n++) {
            combo.add(String.valueOf(items[n]));
            if (items[n].equals(value)) {
                combo.select(n);
            }
        }
        combo.addListener(SWT.Selection, event -> changed(items[combo.getSelectionIndex()]));
        return Collections.singletonList(combo);
    }
}
