// Replaces a widget of the Opal preference window (not served by any registry), written from its callers.
package org.mihalis.opal.preferenceWindow.widgets;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/** Shows an image. */
public class PWImage extends PWWidget {
    private final Image image;

    public PWImage(Image image) {
        super(null, null);
        this.image = image;
    }

    @Override
    List<Control> create(Composite parent) {
        Label label = new Label(parent, 0);
        label.setImage(image);
        return Collections.singletonList(label);
    }
}
