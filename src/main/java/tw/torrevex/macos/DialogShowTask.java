/*
 * Runnable queued by DelayedActionTask that opens and activates that task's status dialog on the
 * UI thread.
 */
package tw.torrevex.macos;

final class DialogShowTask implements Runnable {
	private DelayedActionTask task;

	DialogShowTask(DelayedActionTask task) {
		this.task = task;
	}

	@Override
	public final void run() {
		task.dialog.show();
	}
}
