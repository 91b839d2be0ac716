package tw.torrevex.macos;

final class DelayedActionTask implements Runnable {
	final StatusDialog dialog;
	private org.eclipse.swt.widgets.Display display;
	private String message;

	DelayedActionTask(org.eclipse.swt.widgets.Display display, StatusDialog dialog, String message) {
		this.display = display;
		this.dialog = dialog;
		this.message = message;
	}

	@Override
	public final void run() {
		SettingsApp.openDictionaryAsync(display);
		display.asyncExec(new DialogShowTask(this));
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
		}
		SettingsApp.importPhraseFile(dialog, message);
	}
}
