/*
 * Answers a JUnique message from another launch by raising the preference dialog when one exists,
 * replying null.
 */
package tw.torrevex.macos;

final class BringToFrontHandler implements it.sauronsoftware.junique.MessageHandler {
	@Override
	public final String handle() {
		if (SettingsApp.preferenceDialog != null) {
			SettingsApp.log("");
			SettingsApp.preferenceDialog.bringToFront();
		}
		return null;
	}
}
