/*
 * Redraws the account tab after a registration request by clearing it and adding the signed-in
 * section, one label and the contact tools, the same layout RegistrationTask builds in mode 3;
 * LicenseServerRequest queues it with asyncExec so the widget changes happen on the UI thread.
 */
package tw.torrevex.macos;

import org.mihalis.opal.preferenceWindow.widgets.PWLabel;

final class RegistrationSuccessTask implements Runnable {
	private LicenseServerRequest request;

	RegistrationSuccessTask(LicenseServerRequest request) {
		this.request = request;
	}

	@Override
	public final void run() {
		request.outer.tab.clear();
		SettingsApp.addSignedInSection(request.outer.display, request.outer.tab,
				request.outer.userInfo.getEmail());
		request.outer.tab.add(new PWLabel(
				AppUtils.shiftString(""))
				.setIndent(SettingsApp.scale(5)));
		SettingsApp.addContactTools(request.outer.display, request.outer.tab);
		request.outer.tab.rebuild();
	}
}
