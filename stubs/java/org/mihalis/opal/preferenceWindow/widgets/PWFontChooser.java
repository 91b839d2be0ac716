// Replaces a widget of the Opal preference window (not served by any registry), written from its callers.
package org.mihalis.opal.preferenceWindow.widgets;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Label;

/** A font chooser: the font's name and size, and a button opening the font dialog; its value is a FontData. */
public class PWFontChooser extends PWWidget {
    public PWFontChooser(String label, String key) {
        super(label, key);
    }

    @Override
    List<Control> create(Composite parent) {
        final Label name = new Label(parent, 0);
        name.setText(describe((FontData) window.getValueFor(key)));
        final Button choose = new Button(parent, SWT.PUSH);
        choose.setText("...");
        choose.addListener(SWT.Selection, event -> {
            FontDialog dialog = new FontDialog(choose.getShell());
            FontData current = (FontData) window.getValueFor(key);
            if (current != null) {
                dialog.setFontList(new FontData[] {current});
            }
            FontData chosen = dialog.open();
            if (chosen != null) {
                name.setText(describe(chosen));
                changed(chosen);
            }
        });
        return Arrays.asList(name, choose);
    }

    private static String describe(FontData font) {
        return font == null ? "" : font.getName() + " " + font.getHeight();
    }
}
