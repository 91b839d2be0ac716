package tw.torrevex.macos;

final class RefreshAction extends org.mihalis.opal.utils.g {
    private org.eclipse.swt.widgets.j shell;

    RefreshAction(final org.eclipse.swt.widgets.j shell) {
        this.shell = shell;
    }

    @Override
    public final void a() {
        SettingsApp.access$1100(this.shell);
    }
}
