package tw.torrevex.macos;

final class ImportContactsTask implements Runnable {
    final StatusDialog dialog;

    private ImportContactsAction action;

    ImportContactsTask(final ImportContactsAction action, final StatusDialog dialog) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        SettingsApp.access$900(this.action.shell);
        this.action.shell.a(new ImportDialogTask(this));
        SettingsApp.access$1000(this.dialog);
    }
}
