package tw.torrevex.macos;

final class ExitHandler implements app.lifecycle.hooks.ExitCallback {
	@Override
	public final String onExit() {
		if (SettingsApp.preferenceDialog != null) {
			SettingsApp.log("");
			SettingsApp.preferenceDialog.b();
		}
		return null;
	}
}
