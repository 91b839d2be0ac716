package tw.torrevex.macos;

final class ShowFailureTask implements Runnable {
	private Exception error;

	ShowFailureTask(Exception error) {
		this.error = error;
	}

	@Override
	public final void run() {
		org.eclipse.swt.widgets.z dialog = new org.eclipse.swt.widgets.z(SettingsApp.getShell(),
				40);
		dialog.a(AppUtils.shiftString(""));
		dialog.b(new StringBuilder().append("無法登入原因：").append(error.getMessage()).toString());
		dialog.c();
		SettingsApp.importButton.a(true);
	}
}
