/*
 * Selection listener on the status dialog's OK button; disposing the shell ends the loop in
 * StatusDialog.runEventLoop, which also lets showAsync return.
 */
package tw.torrevex.macos;

final class CloseListener extends org.eclipse.swt.events.SelectionAdapter {
	private StatusDialog dialog;

	CloseListener(StatusDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void widgetSelected(org.eclipse.swt.events.SelectionEvent event) {
		dialog.shell.dispose();
	}
}
