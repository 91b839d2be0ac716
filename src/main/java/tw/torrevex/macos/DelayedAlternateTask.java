/*
 * Same sequence as DelayedActionTask, but it shows the dialog through AlternateDialogShowTask and
 * imports with SettingsApp.importPhraseDatabase instead of importPhraseFile.
 */
package tw.torrevex.macos;

final class DelayedAlternateTask implements Runnable {
	/**
	 * Package-visible so AlternateDialogShowTask can reach the dialog it shows.
	 */
	final StatusDialog dialog;
	private org.eclipse.swt.widgets.Display display;
	private String path;

	DelayedAlternateTask(org.eclipse.swt.widgets.Display display, StatusDialog dialog, String path) {
		this.display = display;
		this.dialog = dialog;
		this.path = path;
	}

	@Override
	public final void run() {
		SettingsApp.openDictionaryAsync(display);
		display.asyncExec(new AlternateDialogShowTask(this));
		// The show is only queued by asyncExec; this pause gives the UI thread a moment before the
		// import starts, and an interrupt only cuts it short.
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
		}
		SettingsApp.importPhraseDatabase(dialog, path);
	}
}
