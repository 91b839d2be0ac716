package tw.torrevex.macos;

final class OpenFolderAction extends org.mihalis.opal.utils.g {
    private org.eclipse.swt.widgets.Display shell;

    OpenFolderAction(final org.eclipse.swt.widgets.Display shell) {
        this.shell = shell;
    }

    @Override
    public final void a() {
        SettingsApp.choosePhraseDatabase(this.shell);
    }
}
