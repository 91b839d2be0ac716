package tw.torrevex.macos;

import org.mihalis.opal.preferenceWindow.widgets.PWLabel;

final class RegistrationSuccessTask implements Runnable {
	private LicenseServerRequest parent;

	RegistrationSuccessTask(LicenseServerRequest parent) {
		this.parent = parent;
	}

	@Override
	public final void run() {
		parent.outer.progress.clear();
		SettingsApp.addSignedInSection(parent.outer.display, parent.outer.progress,
				parent.outer.userInfo.getEmail());
		parent.outer.progress.add(new PWLabel(
				AppUtils.shiftString(""))
				.setIndent(SettingsApp.scale(5)));
		SettingsApp.addContactTools(parent.outer.display, parent.outer.progress);
		parent.outer.progress.rebuild();
	}
}
