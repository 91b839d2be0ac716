/*
 * Starts contact import on a new thread and passes it a StatusDialog built here on the UI thread,
 * so the handler returns immediately.
 */
package tw.torrevex.macos;

import org.mihalis.opal.utils.SimpleSelectionAdapter;

final class ImportContactsAction extends SimpleSelectionAdapter {
    final org.eclipse.swt.widgets.Display display;

    ImportContactsAction(final org.eclipse.swt.widgets.Display display) {
        this.display = display;
    }

    @Override
    public final void handle() {
        new Thread(new ImportContactsTask(this, new StatusDialog(SettingsApp.getShell(), 67616, DialogStyle.DEFAULT, "匯入聯絡人姓名", "讀取聯絡人姓名..."))).start();
    }
}
