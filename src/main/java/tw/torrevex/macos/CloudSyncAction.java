/*
 * Disables the import button, then runs Google sign-in for this tab on a new thread so the
 * selection handler returns without waiting.
 */
package tw.torrevex.macos;

import org.mihalis.opal.preferenceWindow.PWTab;
import org.mihalis.opal.utils.SimpleSelectionAdapter;

final class CloudSyncAction extends SimpleSelectionAdapter {
    final PWTab tab;

    CloudSyncAction(final PWTab tab) {
        this.tab = tab;
    }

    @Override
    public final void handle() {
        SettingsApp.importButton.setEnabled(false);
        new Thread(new CloudSyncTask(this)).start();
    }
}
