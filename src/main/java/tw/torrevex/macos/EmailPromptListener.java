/*
 * On a double-click with mouse button 3, this listener replaces the tab contents with an email
 * text field and an EmailRegisterInput, then rebuilds the tab; other buttons do nothing. Its tab
 * and display fields are read later by EmailRegisterInput and RegisterCompleteTask.
 */
package tw.torrevex.macos;

import org.mihalis.opal.preferenceWindow.PWTab;
import org.mihalis.opal.preferenceWindow.widgets.PWStringText;
import org.mihalis.opal.preferenceWindow.widgets.PWWidget;

final class EmailPromptListener extends org.eclipse.swt.events.MouseAdapter {
    final PWTab tab;

    
    final org.eclipse.swt.widgets.Display display;

    EmailPromptListener(final PWTab tab, final org.eclipse.swt.widgets.Display display) {
        this.tab = tab;
        this.display = display;
    }

    @Override
    public final void mouseDoubleClick(final org.eclipse.swt.events.MouseEvent event) {
        if (event.button == 3) {
            this.tab.clear();
            final PWWidget emailField = new PWStringText("email:", "email").setWidth(SettingsApp.scale(160));
            this.tab.add(emailField);
            this.tab.add(new EmailRegisterInput(this, AppUtils.shiftString(""), AppUtils.shiftString("")));
            this.tab.rebuild();
        }
    }
}
