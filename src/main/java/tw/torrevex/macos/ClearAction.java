package tw.torrevex.macos;

final class ClearAction extends org.mihalis.opal.utils.g {
    final org.mihalis.opal.b.e owner;

    
    final org.eclipse.swt.widgets.Display shell;

    ClearAction(final org.mihalis.opal.b.e owner, final org.eclipse.swt.widgets.Display shell) {
        this.owner = owner;
        this.shell = shell;
    }

    @Override
    public final void a() {
        GoogleServices.clearStoredCredential();
        Account.getInstance();
        Account.clear();
        SettingsApp.preferenceValues.put(AppUtils.shiftString(""), "");
        org.eclipse.swt.widgets.Display.getDefault().asyncExec(new ClearTask(this));
    }
}
