// Replaces a widget of the Opal preference window (not served by any registry), written from its callers.
package org.mihalis.opal.preferenceWindow.widgets;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/** A text field; its value is a String. Subclasses hear every change through valueChanged(Object). */
public class PWStringText extends PWWidget {
    public PWStringText(String label, String key) {
        super(label, key);
    }

    /** Called with the new text after each change. */
    public void valueChanged(Object value) {
    }

    @Override
    List<Control> create(Composite parent) {
        final Text text = new Text(parent, SWT.BORDER | SWT.SINGLE);
        Object value = window.getValueFor(key);
        text.setText(value == null ? "" : value.toString());
        text.addListener(SWT.Modify, event -> {
            changed(text.getText());
            valueChanged(text.getText());
        });
        return Collections.singletonList(text);
    }
}
