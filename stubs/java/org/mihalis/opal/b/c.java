// Replaces the row container of the Opal preference window (not served by any registry), written from its callers.
package org.mihalis.opal.b;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

import org.mihalis.opal.b.b.s;

/** Widgets laid out side by side on one line of a tab. */
public class c {
    final List<s> widgets = new ArrayList<>();

    public c a(s widget) {
        widgets.add(widget);
        return this;
    }

    final void build(Composite parent, i window) {
        Composite row = new Composite(parent, 0);
        int columns = 0;
        for (s widget : widgets) {
            columns += widget.columns();
        }
        GridLayout layout = new GridLayout(Math.max(columns, 1), false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        row.setLayout(layout);
        row.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 3, 1));
        for (s widget : widgets) {
            widget.build(row, widget.columns(), window);
        }
    }
}
