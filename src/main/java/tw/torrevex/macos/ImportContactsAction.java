package tw.torrevex.macos;

final class ImportContactsAction extends org.mihalis.opal.utils.g {
    final org.eclipse.swt.widgets.Display shell;

    ImportContactsAction(final org.eclipse.swt.widgets.Display shell) {
        this.shell = shell;
    }

    @Override
    public final void a() {
        new Thread(new ImportContactsTask(this, new StatusDialog(SettingsApp.getShell(), 67616, DialogStyle.DEFAULT, "匯入聯絡人姓名", "讀取聯絡人姓名..."))).start();
    }
}
