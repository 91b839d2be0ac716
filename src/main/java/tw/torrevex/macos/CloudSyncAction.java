package tw.torrevex.macos;

import org.mihalis.opal.preferenceWindow.PWTab;
import org.mihalis.opal.utils.SimpleSelectionAdapter;

final class CloudSyncAction extends SimpleSelectionAdapter {
    final PWTab owner;

    CloudSyncAction(final PWTab owner) {
        this.owner = owner;
    }

    @Override
    public final void handle() {
        SettingsApp.importButton.setEnabled(false);
        new Thread(new CloudSyncTask(this)).start();
    }
}
