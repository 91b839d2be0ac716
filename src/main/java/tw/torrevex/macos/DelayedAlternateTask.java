package tw.torrevex.macos;

final class DelayedAlternateTask implements Runnable {
	final StatusDialog dialog;
	private org.eclipse.swt.widgets.j display;
	private String message;

	DelayedAlternateTask(org.eclipse.swt.widgets.j display, StatusDialog dialog, String message) {
		this.display = display;
		this.dialog = dialog;
		this.message = message;
	}

	@Override
	public final void run() {
		SettingsApp.prepareDisplay(display);
		display.a(new AlternateDialogShowTask(this));
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
		}
		SettingsApp.importPhraseDatabase(dialog, message);
	}
}
