/*
 * Shows an exception's message in a message box parented to SettingsApp's shell, with an empty
 * title; it touches SWT widgets, so it must run on the UI thread, for example through
 * Display.asyncExec.
 */
package tw.torrevex.macos;

final class ErrorMessageTask implements Runnable {
	private Exception error;

	ErrorMessageTask(Exception error) {
		this.error = error;
	}

	@Override
	public final void run() {
		org.eclipse.swt.widgets.MessageBox dialog = new org.eclipse.swt.widgets.MessageBox(SettingsApp.getShell(), 40);
		dialog.setText("");
		dialog.setMessage(error.getMessage());
		// open blocks until the user dismisses the box.
		dialog.open();
	}
}
