/*
 * Runnable queued by DelayedAlternateTask that opens and activates that task's status dialog once
 * the UI thread runs it.
 */
package tw.torrevex.macos;

final class AlternateDialogShowTask implements Runnable {
	private DelayedAlternateTask task;

	AlternateDialogShowTask(DelayedAlternateTask task) {
		this.task = task;
	}

	@Override
	public final void run() {
		task.dialog.show();
	}
}
