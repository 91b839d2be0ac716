package tw.torrevex.macos;

final class ClearAction extends org.mihalis.opal.utils.g {
    final org.mihalis.opal.b.e owner;

    
    final org.eclipse.swt.widgets.j shell;

    ClearAction(final org.mihalis.opal.b.e owner, final org.eclipse.swt.widgets.j shell) {
        this.owner = owner;
        this.shell = shell;
    }

    @Override
    public final void a() {
        SessionState.reset();
        Account.getInstance();
        Account.clear();
        SettingsApp.preferenceValues.put(AppUtils.shiftString(""), "");
        org.eclipse.swt.widgets.j.r().a(new ClearTask(this));
    }
}
