// Replaces a widget of the Opal preference window (not served by any registry), written from its callers.
package org.mihalis.opal.preferenceWindow.widgets;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import org.mihalis.opal.utils.SimpleSelectionAdapter;

/** A push button running an action; optionally with a mouse listener, or taking several columns. */
public class PWButton extends PWWidget {
    private final String text;
    private final SimpleSelectionAdapter action;
    private MouseListener mouseListener;
    private boolean enabled = true;
    private Button button;

    public PWButton(String text, SimpleSelectionAdapter action) {
        super(null, null);
        this.text = text;
        this.action = action;
    }

    public PWButton(String text, SimpleSelectionAdapter action, int span) {
        this(text, action);
        this.span = span;
    }

    public PWButton(String text, SimpleSelectionAdapter action, MouseListener mouseListener) {
        this(text, action);
        this.mouseListener = mouseListener;
    }

    /** Enables or disables the button. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (button != null && !button.isDisposed()) {
            button.setEnabled(enabled);
        }
    }

    @Override
    List<Control> create(Composite parent) {
        button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.addSelectionListener(action);
        if (mouseListener != null) {
            button.addMouseListener(mouseListener);
        }
        button.setEnabled(enabled);
        return Collections.singletonList(button);
    }
}
