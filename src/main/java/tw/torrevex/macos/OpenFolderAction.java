package tw.torrevex.macos;

import org.mihalis.opal.utils.SimpleSelectionAdapter;

final class OpenFolderAction extends SimpleSelectionAdapter {
    private org.eclipse.swt.widgets.Display display;

    OpenFolderAction(final org.eclipse.swt.widgets.Display display) {
        this.display = display;
    }

    @Override
    public final void handle() {
        SettingsApp.choosePhraseDatabase(this.display);
    }
}
