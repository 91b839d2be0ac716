// Replaces a widget of the Opal preference window (not served by any registry), written from its callers.
package org.mihalis.opal.preferenceWindow.widgets;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/** A checkbox; its value is a Boolean. */
public class PWCheckbox extends PWWidget {
    public PWCheckbox(String text, String key) {
        super(null, key);
        this.text = text;
    }

    private final String text;

    @Override
    List<Control> create(Composite parent) {
        final Button button = new Button(parent, SWT.CHECK);
        button.setText(text);
        button.setSelection(Boolean.TRUE.equals(window.getValueFor(key)));
        button.addListener(SWT.Selection, event -> changed(button.getSelection()));
        return Collections.singletonList(button);
    }
}
