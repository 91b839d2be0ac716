/*
 * Text input that compares each new value with Account.verificationCode for the address typed into
 * the prompt's email field. On a match it registers that address with the account and posts
 * RegisterCompleteTask to the UI thread; values that do not match are ignored.
 */
package tw.torrevex.macos;

import java.io.IOException;

import org.mihalis.opal.preferenceWindow.widgets.PWStringText;

final class EmailRegisterInput extends PWStringText {
    final EmailPromptListener listener;

    EmailRegisterInput(final EmailPromptListener listener, final String label, final String key) {
        super(label, key);
        this.listener = listener;
    }

    @Override
    public final void valueChanged(final Object o) {
        final String s = (String)o;
        final Account account = Account.getInstance();
        // Read from the preference dialog under the same "email" key that EmailPromptListener gave
        // the email field.
        final String s2 = (String)SettingsApp.preferenceDialog.getValueFor("email");
        if (Account.verificationCode(s2).equals(s)) {
            final UserInfo info = new UserInfo();
            info.torrevexVersion = "macos_1.0.6";
            info.userAccount = s2;
            info.name = s2;
            try {
                info.machineId = account.getMachineId().toString();
            }
            catch (IOException ex) {
                info.machineId = "";
            }
            info.licenseRegisterRequest = false;
            account.register(s2, null, 3);
            this.listener.display.asyncExec(new RegisterCompleteTask(this, s2));
        }
    }
}
