/*
 * Runs a phrase-file import alongside a status dialog: it calls SettingsApp.openDictionaryAsync,
 * queues a DialogShowTask on the UI thread, pauses briefly, then hands the dialog and path to
 * SettingsApp.importPhraseFile.
 */
package tw.torrevex.macos;

final class DelayedActionTask implements Runnable {
	/**
	 * Package-visible so DialogShowTask can reach the dialog it shows.
	 */
	final StatusDialog dialog;
	private org.eclipse.swt.widgets.Display display;
	private String path;

	DelayedActionTask(org.eclipse.swt.widgets.Display display, StatusDialog dialog, String path) {
		this.display = display;
		this.dialog = dialog;
		this.path = path;
	}

	@Override
	public final void run() {
		SettingsApp.openDictionaryAsync(display);
		display.asyncExec(new DialogShowTask(this));
		// asyncExec returns without waiting, so when this runs off the UI thread the 50 ms pause
		// gives the queued show time to run before the import; an interrupt just ends the pause
		// early.
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
		}
		SettingsApp.importPhraseFile(dialog, path);
	}
}
