package tw.torrevex.macos;

final class RefreshAction extends org.mihalis.opal.utils.g {
    private org.eclipse.swt.widgets.Display shell;

    RefreshAction(final org.eclipse.swt.widgets.Display shell) {
        this.shell = shell;
    }

    @Override
    public final void a() {
        SettingsApp.choosePhraseFile(this.shell);
    }
}
