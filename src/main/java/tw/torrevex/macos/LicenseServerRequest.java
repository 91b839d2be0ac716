/*
 * Text field in the account tab that, once its value equals an expected code, reports to the
 * account checker, sends the local user info as JSON in one UDP datagram to a license server, and
 * then queues RegistrationSuccessTask to redraw the tab. The outer RegistrationTask supplies the
 * display, tab, Google user info, checker and local info that both this class and the success task
 * read.
 */
package tw.torrevex.macos;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.mihalis.opal.preferenceWindow.widgets.PWStringText;

final class LicenseServerRequest extends PWStringText {
	final RegistrationTask outer;
	/**
	 * Code the typed value must match; RegistrationTask passes Account.encode of the machine id
	 * here, not the raw id.
	 */
	private String machineId;

	LicenseServerRequest(RegistrationTask outer, String leftLink, String rightLink,
			String machineId) {
		super(leftLink, rightLink);
		this.outer = outer;
		this.machineId = machineId;
	}

	@Override
	public final void valueChanged(Object data) {
		String phrase = (String) data;
		// Only an exact, case-sensitive match triggers the request; any other value does nothing.
		if (machineId.equals(phrase)) {
			outer.checker.report(outer.userInfo.getEmail(), null, 3);
			final String host = "license-server.example";
			final int port = 31680;
			DatagramSocket socket = null;

			// send the registration request to the license server over UDP
			try {
				// Set before serializing so the JSON carries it; it is left set afterwards.
				outer.localInfo.licenseRegisterRequest = true;
				com.google.gson.Gson gson = SettingsApp.getGson();
				String nickName = outer.localInfo.userAccount;
				// The prefix exists only for serialization: "alice" becomes "macos|alice" in the
				// JSON, then the plain name is restored right after toJson so the shared object
				// keeps it.
				outer.localInfo.userAccount = new StringBuilder(
						"macos|").append(nickName).toString();
				String jsonMessage = gson.toJson(outer.localInfo);
				outer.localInfo.userAccount = nickName;

				InetAddress address = InetAddress.getByName(host);
				SettingsApp.log(new StringBuilder("Send: ")
						.append(jsonMessage).toString());
				// AppUtils.packString turns the JSON into the datagram payload; a single send is
				// made and no reply is read.
				byte[] messageBytes = AppUtils.packString(jsonMessage);
				DatagramPacket packet = new DatagramPacket(
						messageBytes, messageBytes.length, address, port);
				socket = new DatagramSocket();
				socket.send(packet);
			} catch (IOException e) {
				SettingsApp.log(e.getMessage());
			} finally {
				// socket stays null if the host lookup failed, so close runs only on a socket that
				// was created.
				if (socket != null) {
					socket.close();
				}
			}
			// Reached whether or not the send succeeded, since an IOException is only logged; the
			// tab update runs later on the UI thread.
			outer.display.asyncExec(new RegistrationSuccessTask(this));
		}
	}
}
