/*
 * Runs on the SWT thread, showing a modal message box over the settings shell and re-enabling the
 * import button once it closes.
 */
package tw.torrevex.macos;

final class ShowSignInFailedTask implements Runnable {
	@Override
	public final void run() {
		org.eclipse.swt.widgets.MessageBox dialog = new org.eclipse.swt.widgets.MessageBox(SettingsApp.getShell(),
				40);
		dialog.setText(AppUtils.shiftString(""));
		dialog.setMessage(AppUtils.shiftString(""));
		dialog.open();
		SettingsApp.importButton.setEnabled(true);
	}
}
