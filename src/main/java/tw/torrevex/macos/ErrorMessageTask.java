package tw.torrevex.macos;

final class ErrorMessageTask implements Runnable {
	private Exception error;

	ErrorMessageTask(Exception error) {
		this.error = error;
	}

	@Override
	public final void run() {
		org.eclipse.swt.widgets.z dialog = new org.eclipse.swt.widgets.z(SettingsApp.getShell(), 40);
		dialog.a("");
		dialog.b(error.getMessage());
		dialog.c();
	}
}
