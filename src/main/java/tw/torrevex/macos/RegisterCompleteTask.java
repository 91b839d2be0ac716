/*
 * Runs on the UI thread after an email registration succeeds. It clears the prompt's tab, then
 * adds the signed-in section for the email, a label with a scaled indent of 5 and the contact
 * tools, and rebuilds the tab.
 */
package tw.torrevex.macos;

import org.mihalis.opal.preferenceWindow.widgets.PWLabel;

final class RegisterCompleteTask implements Runnable {
    private String email;

    private EmailRegisterInput input;

    RegisterCompleteTask(final EmailRegisterInput input, final String email) {
        this.input = input;
        this.email = email;
    }

    @Override
    public final void run() {
        this.input.listener.tab.clear();
        SettingsApp.addSignedInSection(this.input.listener.display, this.input.listener.tab, this.email);
        this.input.listener.tab.add(new PWLabel(AppUtils.shiftString("")).setIndent(SettingsApp.scale(5)));
        SettingsApp.addContactTools(this.input.listener.display, this.input.listener.tab);
        this.input.listener.tab.rebuild();
    }
}
