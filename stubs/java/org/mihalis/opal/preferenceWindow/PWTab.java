// Replaces the tab of the Opal preference window (not served by any registry), written from its callers.
package org.mihalis.opal.preferenceWindow;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import org.mihalis.opal.preferenceWindow.widgets.PWWidget;

/** One tab of the preference window: widgets and rows, one per line; it can be emptied and refilled while open. */
public class PWTab {
    final PreferenceWindow window;
    final Image selectedImage;
    final Image image;
    final String title;
    private final List<Object> entries = new ArrayList<>();
    private final List<Object> built = new ArrayList<>();
    Composite content;

    PWTab(PreferenceWindow window, Image selectedImage, Image image, String title) {
        this.window = window;
        this.selectedImage = selectedImage;
        this.image = image;
        this.title = title;
    }

    public PWTab add(PWWidget widget) {
        entries.add(widget);
        return this;
    }

    public PWTab add(PWRow row) {
        entries.add(row);
        return this;
    }

    /** Removes every widget and row, with their controls. */
    public void clear() {
        entries.clear();
        built.clear();
        if (content != null && !content.isDisposed()) {
            for (Control control : content.getChildren()) {
                control.dispose();
            }
        }
    }

    /** Builds the widgets added since the tab was emptied into the open tab. */
    public void rebuild() {
        if (content == null || content.isDisposed()) {
            return;
        }
        buildEntries();
        content.layout(true, true);
        window.fireEnablers(null);
    }

    final void build(Composite parent) {
        content = new Composite(parent, 0);
        content.setLayout(new GridLayout(3, false));
        buildEntries();
    }

    private void buildEntries() {
        for (Object entry : entries) {
            if (built.contains(entry)) {
                continue;
            }
            if (entry instanceof PWRow) {
                ((PWRow) entry).build(content, window);
            } else {
                ((PWWidget) entry).build(content, 3, window);
            }
            built.add(entry);
        }
    }
}
