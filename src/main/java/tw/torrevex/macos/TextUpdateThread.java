/*
 * Runnable holder for the next status text: StatusDialog sets the text, then runs this on the UI
 * thread through syncExec to write it into the message label.
 */
package tw.torrevex.macos;

final class TextUpdateThread extends Thread {
	private String text;
	private StatusDialog owner;

	TextUpdateThread(StatusDialog owner) {
		this.owner = owner;
	}

	public final void setText(String text) {
		this.text = text;
	}

	@Override
	public final void run() {
		owner.messageLabel.setText(text);
	}
}
