// Replaces the tab of the Opal preference window (not served by any registry), written from its callers.
package org.mihalis.opal.b;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import org.mihalis.opal.b.b.s;

/** One tab of the preference window: widgets and rows, one per line; it can be emptied and refilled while open. */
public class e {
    final i window;
    final Image selectedImage;
    final Image image;
    final String title;
    private final List<Object> entries = new ArrayList<>();
    private final List<Object> built = new ArrayList<>();
    Composite content;

    e(i window, Image selectedImage, Image image, String title) {
        this.window = window;
        this.selectedImage = selectedImage;
        this.image = image;
        this.title = title;
    }

    public e a(s widget) {
        entries.add(widget);
        return this;
    }

    public e a(c row) {
        entries.add(row);
        return this;
    }

    /** Removes every widget and row, with their controls. */
    public void a() {
        entries.clear();
        built.clear();
        if (content != null && !content.isDisposed()) {
            for (Control control : content.getChildren()) {
                control.dispose();
            }
        }
    }

    /** Builds the widgets added since the tab was emptied into the open tab. */
    public void b() {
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
            if (entry instanceof c) {
                ((c) entry).build(content, window);
            } else {
                ((s) entry).build(content, 3, window);
            }
            built.add(entry);
        }
    }
}
