// Replaces a widget of the Opal preference window (not served by any registry), written from its callers.
package org.mihalis.opal.preferenceWindow.widgets;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/** Shows an HTML page; where no browser is available, its text without the tags. */
public class PWBrowser extends PWWidget {
    private final String html;

    public PWBrowser(String html) {
        super(null, null);
        this.html = html;
    }

    @Override
    List<Control> create(Composite parent) {
        Control view;
        try {
            Browser browser = new Browser(parent, 0);
            browser.setText(html);
            view = browser;
        } catch (SWTError noBrowser) {
            Text text = new Text(parent, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
            text.setText(html.replaceAll("<[^>]*>", ""));
            view = text;
        }
        return Collections.singletonList(view);
    }
}
