/*
 * Background import: it opens the dictionary, asks the UI thread to show the status dialog, then
 * passes that dialog to importContacts. Because asyncExec does not wait, the import can begin
 * before the dialog is visible.
 */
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
        SettingsApp.openDictionaryAsync(this.action.display);
        this.action.display.asyncExec(new ImportDialogTask(this));
        SettingsApp.importContacts(this.dialog);
    }
}
