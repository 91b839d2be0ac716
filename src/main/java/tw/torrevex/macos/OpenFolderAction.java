package tw.torrevex.macos;

import org.mihalis.opal.utils.SimpleSelectionAdapter;

final class OpenFolderAction extends SimpleSelectionAdapter {
    private org.eclipse.swt.widgets.Display shell;

    OpenFolderAction(final org.eclipse.swt.widgets.Display shell) {
        this.shell = shell;
    }

    @Override
    public final void handle() {
        SettingsApp.choosePhraseDatabase(this.shell);
    }
}
