// Replaces a widget of the Opal preference window (not served by any registry), written from its callers.
package org.mihalis.opal.preferenceWindow.widgets;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Scale;

/** A scale between a minimum and a maximum with an increment; its value is an Integer. */
public class PWScale extends PWWidget {
    private final int min;
    private final int max;
    private final int increment;

    public PWScale(String label, String key, int min, int max, int increment) {
        super(label, key);
        this.min = min;
        this.max = max;
        this.increment = increment;
    }

    @Override
    List<Control> create(Composite parent) {
        final Scale scale = new Scale(parent, SWT.HORIZONTAL);
        scale.setMinimum(min);
        scale.setMaximum(max);
        scale.setIncrement(increment);
        scale.setPageIncrement(increment);
        Object value = window.getValueFor(key);
        if (value instanceof Integer) {
            scale.setSelection((Integer) value);
        }
        scale.addListener(SWT.Selection, event -> changed(scale.getSelection()));
        return Collections.singletonList(scale);
    }
}
