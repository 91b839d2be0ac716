package tw.torrevex.macos;

final class ShowSuccessTask implements Runnable {
	@Override
	public final void run() {
		org.eclipse.swt.widgets.z dialog = new org.eclipse.swt.widgets.z(SettingsApp.getShell(),
				40);
		dialog.a(AppUtils.shiftString(""));
		dialog.b(AppUtils.shiftString(""));
		dialog.c();
		SettingsApp.importButton.a(true);
	}
}
