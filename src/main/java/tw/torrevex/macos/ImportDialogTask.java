/*
 * UI-thread step that shows the status dialog held by the import task.
 */
package tw.torrevex.macos;

final class ImportDialogTask implements Runnable {
    private ImportContactsTask task;

    ImportDialogTask(final ImportContactsTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.dialog.show();
    }
}
