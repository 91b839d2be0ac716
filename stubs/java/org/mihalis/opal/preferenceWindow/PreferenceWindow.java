// Replaces the preference window of the Opal widget library (not served by any registry), written from its callers.
package org.mihalis.opal.preferenceWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import org.mihalis.opal.preferenceWindow.widgets.PWWidget;

/**
 * A preference window over the caller's value map: image tabs, widgets bound to keys of the map, OK and Cancel.
 * The map is the live store: widgets write into it as their values change.
 */
public class PreferenceWindow {
    private final Shell parent;
    private final Map<String, Object> values;
    private final List<PWTab> tabs = new ArrayList<>();
    private final List<PWWidget> widgets = new ArrayList<>();
    private Image icon;
    private Shell shell;
    private boolean confirmed;

    private PreferenceWindow(Shell parent, Map<String, Object> values) {
        this.parent = parent;
        this.values = values;
    }

    public static PreferenceWindow create(Shell parent, Map<String, Object> values) {
        return new PreferenceWindow(parent, values);
    }

    /** Sets the window icon. */
    public void setIcon(Image icon) {
        this.icon = icon;
    }

    /** Adds a tab shown by its image (the selected one while it is open) and its title. */
    public PWTab addTab(Image selectedImage, Image image, String title) {
        PWTab tab = new PWTab(this, selectedImage, image, title);
        tabs.add(tab);
        return tab;
    }

    public Object getValueFor(String key) {
        return values.get(key);
    }

    public Shell getShell() {
        return shell;
    }

    /** Brings the open window to the front; may be called from any thread. */
    public void bringToFront() {
        final Shell open = shell;
        if (open == null || open.isDisposed()) {
            return;
        }
        open.getDisplay().asyncExec(() -> {
            if (!open.isDisposed()) {
                open.setMinimized(false);
                open.forceActive();
            }
        });
    }

    /** Opens the window at the given size and blocks until it closes; true when it was confirmed with OK. */
    public boolean open(Point size) {
        Display display = parent != null ? parent.getDisplay() : Display.getDefault();
        shell = parent != null ? new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL) : new Shell(display, SWT.SHELL_TRIM);
        if (icon != null) {
            shell.setImage(icon);
        }
        shell.setLayout(new GridLayout(1, false));
        ToolBar bar = new ToolBar(shell, SWT.FLAT | SWT.HORIZONTAL);
        final Composite pages = new Composite(shell, 0);
        pages.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        final StackLayout stack = new StackLayout();
        pages.setLayout(stack);
        final List<ToolItem> items = new ArrayList<>();
        for (final PWTab tab : tabs) {
            tab.build(pages);
            ToolItem item = new ToolItem(bar, SWT.RADIO);
            item.setImage(tab.image);
            item.setText(tab.title);
            item.addListener(SWT.Selection, event -> {
                for (int n = 0; n < items.size(); n++) {
                    items.get(n).setImage(tabs.get(n) == tab ? tabs.get(n).selectedImage : tabs.get(n).image);
                }
                stack.topControl = tab.content;
                pages.layout();
            });
            items.add(item);
        }
        if (!tabs.isEmpty()) {
            items.get(0).setSelection(true);
            items.get(0).setImage(tabs.get(0).selectedImage);
            stack.topControl = tabs.get(0).content;
        }
        Composite buttons = new Composite(shell, 0);
        buttons.setLayoutData(new GridData(GridData.END, GridData.CENTER, true, false));
        buttons.setLayout(new GridLayout(2, true));
        Button ok = new Button(buttons, SWT.PUSH);
        ok.setText("OK");
        ok.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
        ok.addListener(SWT.Selection, event -> {
            confirmed = true;
            shell.dispose();
        });
        Button cancel = new Button(buttons, SWT.PUSH);
        cancel.setText("Cancel");
        cancel.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
        cancel.addListener(SWT.Selection, event -> shell.dispose());
        shell.setDefaultButton(ok);
        fireEnablers(null);
        shell.setSize(size);
        Rectangle area = display.getPrimaryMonitor().getClientArea();
        shell.setLocation(area.x + (area.width - size.x) / 2, area.y + (area.height - size.y) / 2);
        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return confirmed;
    }

    /** Registers a built widget, so that its enabler is asked when values change. */
    public void register(PWWidget widget) {
        if (!widgets.contains(widget)) {
            widgets.add(widget);
        }
    }

    /** Stores a value changed by a widget and asks the enablers that depend on it. */
    public void put(String key, Object value) {
        values.put(key, value);
        fireEnablers(key);
    }

    final void fireEnablers(String changedKey) {
        for (PWWidget widget : new ArrayList<>(widgets)) {
            widget.applyEnabler(changedKey);
        }
    }
}
