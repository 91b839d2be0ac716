package tw.torrevex.macos;

import org.mihalis.opal.utils.SimpleSelectionAdapter;

final class RefreshAction extends SimpleSelectionAdapter {
    private org.eclipse.swt.widgets.Display shell;

    RefreshAction(final org.eclipse.swt.widgets.Display shell) {
        this.shell = shell;
    }

    @Override
    public final void handle() {
        SettingsApp.choosePhraseFile(this.shell);
    }
}
