package tw.torrevex.macos;

final class OpenDialogTask implements Runnable {
	private StatusDialog dialog;

	OpenDialogTask(StatusDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void run() {
		dialog.okButton.j(true);
		if (!dialog.shell.aZ()) {
			dialog.shell.N();
		}
		dialog.runEventLoop();
	}
}
