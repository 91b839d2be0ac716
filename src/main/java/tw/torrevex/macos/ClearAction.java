package tw.torrevex.macos;

import org.mihalis.opal.preferenceWindow.PWTab;
import org.mihalis.opal.utils.SimpleSelectionAdapter;

final class ClearAction extends SimpleSelectionAdapter {
    final PWTab owner;

    
    final org.eclipse.swt.widgets.Display shell;

    ClearAction(final PWTab owner, final org.eclipse.swt.widgets.Display shell) {
        this.owner = owner;
        this.shell = shell;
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
