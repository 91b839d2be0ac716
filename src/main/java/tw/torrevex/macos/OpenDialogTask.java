/*
 * Runs through syncExec from StatusDialog.showAsync: it enables OK, opens the shell unless it is
 * already visible, then spins the event loop until the dialog is closed.
 */
package tw.torrevex.macos;

final class OpenDialogTask implements Runnable {
	private StatusDialog dialog;

	OpenDialogTask(StatusDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void run() {
		dialog.okButton.setEnabled(true);
		if (!dialog.shell.isVisible()) {
			dialog.shell.open();
		}
		dialog.runEventLoop();
	}
}
