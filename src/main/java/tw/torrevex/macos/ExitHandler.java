package tw.torrevex.macos;

final class ExitHandler implements it.sauronsoftware.junique.MessageHandler {
	@Override
	public final String handle() {
		if (SettingsApp.preferenceDialog != null) {
			SettingsApp.log("");
			SettingsApp.preferenceDialog.bringToFront();
		}
		return null;
	}
}
