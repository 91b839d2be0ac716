/*
 * Rebuilds the signed-in account tab from the Google user info, the account checker and the local
 * user info. In modes other than 3 it shows a status label, a QR code holding the name, email and
 * machine id, and a LicenseServerRequest field that expects the encoded machine id; in mode 3 it
 * shows one label and the contact tools. Its package-visible fields are read back by
 * LicenseServerRequest and RegistrationSuccessTask through their outer reference.
 */
package tw.torrevex.macos;

import com.google.api.services.oauth2.model.Userinfo;
import com.google.zxing.EncodeHintType;

import tw.torrevex.macos.qrcode.QrCodeBuilder;
import tw.torrevex.macos.qrcode.content.ContactCard;
import tw.torrevex.macos.qrcode.image.ImageFormat;

import org.mihalis.opal.preferenceWindow.PWTab;
import org.mihalis.opal.preferenceWindow.widgets.PWImage;
import org.mihalis.opal.preferenceWindow.widgets.PWLabel;

final class RegistrationTask implements Runnable {
	final PWTab tab;
	final org.eclipse.swt.widgets.Display display;
	final Userinfo userInfo;
	final Account checker;
	final UserInfo localInfo;
	/**
	 * Chooses the layout in run: 3 gives the short form, and every other value gives the QR-code
	 * form.
	 */
	private int mode;

	RegistrationTask(PWTab tab, org.eclipse.swt.widgets.Display display,
			Userinfo userInfo, int mode, Account checker, UserInfo localInfo) {
		this.tab = tab;
		this.display = display;
		this.userInfo = userInfo;
		this.mode = mode;
		this.checker = checker;
		this.localInfo = localInfo;
	}

	@Override
	public final void run() {
		// Clearing first makes repeated runs replace the tab's content rather than append to it;
		// rebuild at the end applies the new widgets.
		tab.clear();
		SettingsApp.addSignedInSection(display, tab, userInfo.getEmail());
		if (mode != 3) {
			String info = checker.getStatusText();
			// Example: mode 1 with status text gives that text plus the contact tools; mode 1 with
			// null text, or mode 2, gives the plain label only, and the QR code follows in every
			// case.
			if (mode == 1 && info != null) {
				tab.add(new PWLabel(
						AppUtils.shiftString("") + info)
						.setIndent(SettingsApp.scale(5)));
				SettingsApp.addContactTools(display, tab);
			} else {
				tab.add(new PWLabel(
						AppUtils.shiftString(""))
						.setIndent(SettingsApp.scale(5)));
			}
			tab.add(new PWLabel(
					AppUtils.unpackString(new byte[] {})).setIndent(SettingsApp.scale(5)));
			// QR code carrying the account and the machine id
			ContactCard card = new ContactCard(userInfo.getName())
					.setEmail(new StringBuilder("").append(userInfo.getEmail()).toString());
			card.setMachineId(localInfo.machineId);
			// Square image of 180 units, scaled for the display.
			int resolution = SettingsApp.scale(180);
			QrCodeBuilder qrCode = QrCodeBuilder.from(card);
			qrCode = qrCode.withHint(EncodeHintType.CHARACTER_SET, "");
			int imageFormat = ImageFormat.DEFAULT;
			org.eclipse.swt.graphics.Image image = qrCode.withSize(resolution, resolution).toImage(display);
			tab.add(new PWImage(image));
			String machineId = localInfo.machineId;
			// The field below sends the license request only when its value equals this token, not
			// the raw machine id.
			String token = Account.encode(machineId);
			// Seeds an entry in SettingsApp.preferenceValues before the text field is added.
			SettingsApp.preferenceValues.put(AppUtils.shiftString(""), "");
			tab.add(new LicenseServerRequest(this,
					AppUtils.shiftString(""), AppUtils.shiftString(""), token)
					.setIndent(SettingsApp.scale(5)));
		} else {
			tab.add(new PWLabel(AppUtils.shiftString(""))
					.setIndent(SettingsApp.scale(5)));
			SettingsApp.addContactTools(display, tab);
		}
		tab.rebuild();
	}
}
