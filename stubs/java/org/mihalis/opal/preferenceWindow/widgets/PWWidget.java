// Replaces the widget base class of the Opal preference window (not served by any registry), written from its callers.
package org.mihalis.opal.preferenceWindow.widgets;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import org.mihalis.opal.preferenceWindow.enabler.Enabler;
import org.mihalis.opal.preferenceWindow.PreferenceWindow;

/** A widget of the preference window: an optional label and its controls, bound to a key of the value map. */
public abstract class PWWidget {
    final String label;
    final String key;
    int span;
    private int width = -1;
    private int indent;
    private boolean grab = true;
    private int alignment = GridData.BEGINNING;
    private Enabler enabler;
    private final List<Control> controls = new ArrayList<>();
    PreferenceWindow window;

    PWWidget(String label, String key) {
        this.label = label;
        this.key = key;
    }

    public PWWidget setWidth(int width) {
        this.width = width;
        return this;
    }

    public PWWidget setIndent(int indent) {
        this.indent = indent;
        return this;
    }

    public PWWidget setGrabExcessSpace(boolean grab) {
        this.grab = grab;
        return this;
    }

    public PWWidget setAlignment(int alignment) {
        this.alignment = alignment;
        return this;
    }

    public PWWidget setEnabler(Enabler enabler) {
        this.enabler = enabler;
        return this;
    }

    /** The controls: the label first (when there is one), then the widget's own. */
    public List<Control> getControls() {
        return controls;
    }

    /** Creates the widget's own controls after its label. */
    abstract List<Control> create(Composite parent);

    /** The grid columns the widget takes. */
    public final int columns() {
        return Math.max(span, (label != null ? 1 : 0) + 1);
    }

    public final void build(Composite parent, int columns, PreferenceWindow window) {
        this.window = window;
        window.register(this);
        controls.clear();
        if (label != null) {
            Label labelControl = new Label(parent, 0);
            labelControl.setText(label);
            GridData data = new GridData(GridData.BEGINNING, GridData.CENTER, false, false);
            data.horizontalIndent = indent;
            labelControl.setLayoutData(data);
            controls.add(labelControl);
        }
        List<Control> own = create(parent);
        for (int n = 0; n < own.size(); n++) {
            Control control = own.get(n);
            boolean last = n == own.size() - 1;
            GridData data = new GridData(last && grab ? GridData.FILL : alignment, GridData.CENTER, last && grab, false,
                    last ? Math.max(1, columns - controls.size()) : 1, 1);
            if (last && width > 0) {
                data.widthHint = width;
            }
            if (controls.isEmpty()) {
                data.horizontalIndent = indent;
            }
            control.setLayoutData(data);
            controls.add(control);
        }
    }

    /** Stores a changed value and lets the enablers react. */
    final void changed(Object value) {
        if (window != null) {
            window.put(key, value);
        }
    }

    /** Enables or disables the controls as the enabler decides, when the changed key concerns it. */
    public final void applyEnabler(String changedKey) {
        if (enabler == null || !enabler.dependsOn(changedKey)) {
            return;
        }
        boolean enabled = enabler.isEnabled();
        for (Control control : controls) {
            if (!control.isDisposed()) {
                control.setEnabled(enabled);
            }
        }
    }
}
