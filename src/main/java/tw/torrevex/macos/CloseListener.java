package tw.torrevex.macos;

final class CloseListener extends org.eclipse.swt.events.v {
	private StatusDialog dialog;

	CloseListener(StatusDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void a(org.eclipse.swt.events.w event) {
		dialog.shell.L();
	}
}
