// Replaces a widget of the Opal preference window (not served by any registry), written from its callers.
package org.mihalis.opal.preferenceWindow.widgets;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/** A horizontal line, with a caption before it when one is given. */
public class PWSeparator extends PWWidget {
    public PWSeparator() {
        super(null, null);
    }

    public PWSeparator(String caption) {
        super(caption, null);
    }

    @Override
    List<Control> create(Composite parent) {
        return Collections.singletonList(new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL));
    }
}
