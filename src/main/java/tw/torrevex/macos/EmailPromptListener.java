package tw.torrevex.macos;

import org.mihalis.opal.preferenceWindow.PWTab;
import org.mihalis.opal.preferenceWindow.widgets.PWStringText;
import org.mihalis.opal.preferenceWindow.widgets.PWWidget;

final class EmailPromptListener extends org.eclipse.swt.events.MouseAdapter {
    final PWTab owner;

    
    final org.eclipse.swt.widgets.Display display;

    EmailPromptListener(final PWTab owner, final org.eclipse.swt.widgets.Display display) {
        this.owner = owner;
        this.display = display;
    }

    @Override
    public final void mouseDoubleClick(final org.eclipse.swt.events.MouseEvent event) {
        if (event.button == 3) {
            this.owner.clear();
            final PWWidget emailField = new PWStringText("email:", "email").setWidth(SettingsApp.scale(160));
            this.owner.add(emailField);
            this.owner.add(new EmailRegisterInput(this, AppUtils.shiftString(""), AppUtils.shiftString("")));
            this.owner.rebuild();
        }
    }
}
