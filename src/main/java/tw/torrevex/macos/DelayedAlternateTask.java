package tw.torrevex.macos;

final class DelayedAlternateTask implements Runnable {
	final StatusDialog dialog;
	private org.eclipse.swt.widgets.Display display;
	private String message;

	DelayedAlternateTask(org.eclipse.swt.widgets.Display display, StatusDialog dialog, String message) {
		this.display = display;
		this.dialog = dialog;
		this.message = message;
	}

	@Override
	public final void run() {
		SettingsApp.openDictionaryAsync(display);
		display.asyncExec(new AlternateDialogShowTask(this));
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
		}
		SettingsApp.importPhraseDatabase(dialog, message);
	}
}
