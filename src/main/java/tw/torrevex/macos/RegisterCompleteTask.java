package tw.torrevex.macos;

import org.mihalis.opal.preferenceWindow.widgets.PWLabel;

final class RegisterCompleteTask implements Runnable {
    private String email;

    private EmailRegisterInput dialog;

    RegisterCompleteTask(final EmailRegisterInput dialog, final String email) {
        this.dialog = dialog;
        this.email = email;
    }

    @Override
    public final void run() {
        this.dialog.owner.owner.clear();
        SettingsApp.addSignedInSection(this.dialog.owner.display, this.dialog.owner.owner, this.email);
        this.dialog.owner.owner.add(new PWLabel(AppUtils.shiftString("")).setIndent(SettingsApp.scale(5)));
        SettingsApp.addContactTools(this.dialog.owner.display, this.dialog.owner.owner);
        this.dialog.owner.owner.rebuild();
    }
}
