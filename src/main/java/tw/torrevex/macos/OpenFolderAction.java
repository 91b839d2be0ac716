package tw.torrevex.macos;

final class OpenFolderAction extends org.mihalis.opal.utils.g {
    private org.eclipse.swt.widgets.j shell;

    OpenFolderAction(final org.eclipse.swt.widgets.j shell) {
        this.shell = shell;
    }

    @Override
    public final void a() {
        SettingsApp.access$1200(this.shell);
    }
}
