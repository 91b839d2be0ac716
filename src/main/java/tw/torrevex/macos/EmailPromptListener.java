package tw.torrevex.macos;

final class EmailPromptListener extends org.eclipse.swt.events.MouseAdapter {
    final org.mihalis.opal.b.e owner;

    
    final org.eclipse.swt.widgets.Display shell;

    EmailPromptListener(final org.mihalis.opal.b.e owner, final org.eclipse.swt.widgets.Display shell) {
        this.owner = owner;
        this.shell = shell;
    }

    @Override
    public final void mouseDoubleClick(final org.eclipse.swt.events.MouseEvent event) {
        if (event.button == 3) {
            this.owner.a();
            final org.mihalis.opal.b.b.s emailField = new org.mihalis.opal.b.b.p("email:", "email").e(SettingsApp.scale(160));
            this.owner.a(emailField);
            this.owner.a(new EmailRegisterInput(this, AppUtils.shiftString(""), AppUtils.shiftString("")));
            this.owner.b();
        }
    }
}
