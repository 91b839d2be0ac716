/*
 * Button handler that signs the user out: it drops the stored Google credential, clears the
 * account and one preference value, then posts ClearTask to the UI thread to rebuild the tab with
 * the contact section.
 */
package tw.torrevex.macos;

import org.mihalis.opal.preferenceWindow.PWTab;
import org.mihalis.opal.utils.SimpleSelectionAdapter;

final class ClearAction extends SimpleSelectionAdapter {
    final PWTab tab;

    
    final org.eclipse.swt.widgets.Display display;

    ClearAction(final PWTab tab, final org.eclipse.swt.widgets.Display display) {
        this.tab = tab;
        this.display = display;
    }

    @Override
    public final void handle() {
        GoogleServices.clearStoredCredential();
        Account.getInstance();
        Account.clear();
        SettingsApp.preferenceValues.put(AppUtils.shiftString(""), "");
        org.eclipse.swt.widgets.Display.getDefault().asyncExec(new ClearTask(this));
    }
}
