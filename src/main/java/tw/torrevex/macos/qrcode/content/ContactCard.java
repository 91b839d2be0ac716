/*
 * Collects a name and two optional fields and renders them as vCard 3.0 text; each setter returns
 * the card so calls can be chained.
 */
package tw.torrevex.macos.qrcode.content;

// A contact card (vCard) carrying a name, an e-mail address and a machine id.
public final class ContactCard {
	private final String name;
	private String email;
	private String machineId;

	public ContactCard(String name) {
		this.name = name;
	}

	public final ContactCard setEmail(String email) {
		this.email = email;
		return this;
	}

	public final ContactCard setMachineId(String machineId) {
		this.machineId = machineId;
		return this;
	}

	@Override
	public final String toString() {
		// A field appears only when it is non-null, and each line ends in \n except END:VCARD; a
		// card with only a name gives four lines.
		StringBuilder card = new StringBuilder("BEGIN:VCARD\nVERSION:3.0\n");
		if (this.name != null) {
			card.append("N:").append(this.name).append('\n');
		}
		if (this.email != null) {
			card.append("EMAIL:").append(this.email).append('\n');
		}
		if (this.machineId != null) {
			card.append("NOTE:").append(this.machineId).append('\n');
		}
		return card.append("END:VCARD").toString();
	}
}
