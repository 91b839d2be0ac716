package tw.torrevex.macos;

final class EmailPromptListener extends org.eclipse.swt.events.o {
    final org.mihalis.opal.b.e owner;

    
    final org.eclipse.swt.widgets.j shell;

    EmailPromptListener(final org.mihalis.opal.b.e owner, final org.eclipse.swt.widgets.j shell) {
        this.owner = owner;
        this.shell = shell;
    }

    @Override
    public final void a(final org.eclipse.swt.events.p event) {
        if (event.a == 3) {
            this.owner.a();
            final org.mihalis.opal.b.b.s emailField = new org.mihalis.opal.b.b.p("email:", "email").e(SettingsApp.access$300(160));
            this.owner.a(emailField);
            this.owner.a(new EmailRegisterInput(this, AppUtils.shiftString(""), AppUtils.shiftString("")));
            this.owner.b();
        }
    }
}
