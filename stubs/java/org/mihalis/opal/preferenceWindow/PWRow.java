// Replaces the row container of the Opal preference window (not served by any registry), written from its callers.
package org.mihalis.opal.preferenceWindow;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

import org.mihalis.opal.preferenceWindow.widgets.PWWidget;

/** Widgets laid out side by side on one line of a tab. */
public class PWRow {
    final List<PWWidget> widgets = new ArrayList<>();

    public PWRow add(PWWidget widget) {
        widgets.add(widget);
        return this;
    }

    final void build(Composite parent, PreferenceWindow window) {
        Composite row = new Composite(parent, 0);
        int columns = 0;
        for (PWWidget widget : widgets) {
            columns += widget.columns();
        }
        GridLayout layout = new GridLayout(Math.max(columns, 1), false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        row.setLayout(layout);
        row.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 3, 1));
        for (PWWidget widget : widgets) {
            widget.build(row, widget.columns(), window);
        }
    }
}
