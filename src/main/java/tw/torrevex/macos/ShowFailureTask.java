/*
 * Shows a sign-in failure message box with the exception's message after a fixed prefix, then
 * re-enables SettingsApp.importButton once the box closes, since open blocks until it is
 * dismissed; it must run on the UI thread.
 */
package tw.torrevex.macos;

final class ShowFailureTask implements Runnable {
	private Exception error;

	ShowFailureTask(Exception error) {
		this.error = error;
	}

	@Override
	public final void run() {
		org.eclipse.swt.widgets.MessageBox dialog = new org.eclipse.swt.widgets.MessageBox(SettingsApp.getShell(),
				40);
		dialog.setText(AppUtils.shiftString(""));
		dialog.setMessage(new StringBuilder().append("無法登入原因：").append(error.getMessage()).toString());
		dialog.open();
		SettingsApp.importButton.setEnabled(true);
	}
}
