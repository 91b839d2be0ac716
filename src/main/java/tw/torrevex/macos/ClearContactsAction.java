/*
 * Asks for confirmation in a modal message box, and only when OK is chosen deletes the imported
 * contact names from the user dictionary and shows a second box with only an OK button.
 */
package tw.torrevex.macos;

import org.mihalis.opal.utils.SimpleSelectionAdapter;

final class ClearContactsAction extends SimpleSelectionAdapter {
    @Override
    public final void handle() {
        final org.eclipse.swt.widgets.MessageBox confirm = new org.eclipse.swt.widgets.MessageBox(SettingsApp.getShell(), 292);
        confirm.setText("清除聯絡人姓名");
        confirm.setMessage("確定要從用戶詞庫中刪除之前匯入的聯絡人姓名嗎？");
        if (confirm.open() == org.eclipse.swt.SWT.OK) {
            SettingsApp.deleteContacts();
            final org.eclipse.swt.widgets.MessageBox done = new org.eclipse.swt.widgets.MessageBox(SettingsApp.getShell(), org.eclipse.swt.SWT.OK);
            done.setText("清除聯絡人姓名");
            done.setMessage("");
            done.open();
        }
    }
}
