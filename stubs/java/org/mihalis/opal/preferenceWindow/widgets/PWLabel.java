// Replaces a widget of the Opal preference window (not served by any registry), written from its callers.
package org.mihalis.opal.preferenceWindow.widgets;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/** A line of text; the second constructor sets the columns it takes. */
public class PWLabel extends PWWidget {
    private final String text;

    public PWLabel(String text) {
        super(null, null);
        this.text = text;
    }

    public PWLabel(String text, int span) {
        this(text);
        this.span = span;
    }

    @Override
    List<Control> create(Composite parent) {
        Label label = new Label(parent, SWT.WRAP);
        label.setText(text);
        return Collections.singletonList(label);
    }
}
