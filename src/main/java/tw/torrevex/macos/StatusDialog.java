/*
 * Small status window with an optional system icon, a wrapping message label and an OK button that
 * starts disabled. Callers build it and then either call show, which opens and activates the
 * shell, or call showAsync, which enables OK on the UI thread and runs the event loop until
 * CloseListener disposes the shell. setMessage updates the label from another thread by running a
 * shared TextUpdateThread through syncExec.
 */
package tw.torrevex.macos;

public final class StatusDialog extends org.eclipse.swt.widgets.Dialog {
	final org.eclipse.swt.widgets.Shell shell;
	final org.eclipse.swt.widgets.Label messageLabel;
	private final org.eclipse.swt.widgets.Display display;
	final org.eclipse.swt.widgets.Button okButton;
	/**
	 * Reused for every setMessage call; this class only runs it through syncExec and never starts
	 * it as a thread.
	 */
	private TextUpdateThread updater = new TextUpdateThread(this);

	public StatusDialog(org.eclipse.swt.widgets.Shell parent, int style, int kind, String title, String message) {
		super(parent, 67616);
		display = getParent().getDisplay();
		org.eclipse.swt.graphics.Image icon = null;
		// the icon shown beside the message depends on the dialog kind
		switch (IconKindSwitchMap.cases[kind - 1]) {
		case 1:
			icon = display.getSystemImage(org.eclipse.swt.SWT.ICON_INFORMATION);
			break;
		case 2:
			icon = display.getSystemImage(org.eclipse.swt.SWT.ICON_WARNING);
			break;
		case 3:
			icon = display.getSystemImage(org.eclipse.swt.SWT.ICON_ERROR);
			break;
		}
		shell = new org.eclipse.swt.widgets.Shell(getParent(), 67616);
		// Fixed 340 by 130 size, scaled; size is reused below to centre the shell.
		org.eclipse.swt.graphics.Point size = new org.eclipse.swt.graphics.Point(this.scale(340), this.scale(130));
		shell.setSize(size);
		shell.setText(title);
		shell.setLayout(new org.eclipse.swt.layout.FormLayout());

		org.eclipse.swt.widgets.Label iconLabel = null;
		if (icon != null) {
			iconLabel = new org.eclipse.swt.widgets.Label(shell, org.eclipse.swt.SWT.NONE);
			org.eclipse.swt.layout.FormData layoutData = new org.eclipse.swt.layout.FormData();
			layoutData.top = new org.eclipse.swt.layout.FormAttachment(0, this.scale(10));
			layoutData.left = new org.eclipse.swt.layout.FormAttachment(0, this.scale(10));
			iconLabel.setLayoutData(layoutData);
			iconLabel.setImage(icon);
			iconLabel.setSize(new org.eclipse.swt.graphics.Point(this.scale(96), this.scale(96)));
		}
		messageLabel = new org.eclipse.swt.widgets.Label(shell, org.eclipse.swt.SWT.WRAP);
		org.eclipse.swt.layout.FormData layoutData = new org.eclipse.swt.layout.FormData();
		layoutData.top = new org.eclipse.swt.layout.FormAttachment(0, this.scale(20));
		// With an icon the label starts 10 units right of it; without one it gets symmetric
		// 15-unit margins.
		if (icon != null) {
			layoutData.left = new org.eclipse.swt.layout.FormAttachment(iconLabel, this.scale(10));
			layoutData.right = new org.eclipse.swt.layout.FormAttachment(100, this.scale(-10));
		} else {
			layoutData.left = new org.eclipse.swt.layout.FormAttachment(0, this.scale(15));
			layoutData.right = new org.eclipse.swt.layout.FormAttachment(100, this.scale(-15));
		}
		messageLabel.setLayoutData(layoutData);
		messageLabel.setText(message);

		okButton = new org.eclipse.swt.widgets.Button(shell, org.eclipse.swt.SWT.NONE);
		okButton.addSelectionListener(new CloseListener(this));
		// This still edits the message label's FormData, anchoring its bottom 10 units above the
		// button, so it must come before layoutData is reassigned to the button's data.
		layoutData.bottom = new org.eclipse.swt.layout.FormAttachment(okButton, this.scale(-10));
		layoutData = new org.eclipse.swt.layout.FormData();
		layoutData.bottom = new org.eclipse.swt.layout.FormAttachment(100, this.scale(-10));
		// Both sides hang off the horizontal centre, giving a centred button 70 scaled units wide.
		layoutData.left = new org.eclipse.swt.layout.FormAttachment(50, this.scale(-35));
		layoutData.right = new org.eclipse.swt.layout.FormAttachment(50, this.scale(35));
		okButton.setLayoutData(layoutData);
		okButton.setText("");
		// OK stays disabled until OpenDialogTask enables it.
		okButton.setEnabled(false);

		org.eclipse.swt.graphics.Rectangle area = getParent().getBounds();
		// Centres on the parent: a parent at x 100 and width 800 with a 340-wide shell gives x =
		// 100 + (800 - 340) / 2 = 330.
		shell.setLocation(area.x + (area.width - size.x) / 2, area.y + (area.height - size.y) / 2);
	}

	private int scale(int pixel) {
		return AppUtils.scaleValue(display, pixel);
	}

	public final void showAsync() {
		// syncExec waits for OpenDialogTask, which loops until the shell is disposed, so this call
		// returns only after the dialog closes.
		display.syncExec(new OpenDialogTask(this));
	}

	public final void setMessage(String message) {
		// The text is stored on the shared updater first, then applied on the UI thread; syncExec
		// returns once the label is set.
		updater.setText(message);
		display.syncExec(updater);
	}

	/**
	 * Opens the shell without running an event loop, so some other loop must dispatch its events.
	 */
	public final void show() {
		shell.open();
		shell.setActive();
	}

	public final void runEventLoop() {
		org.eclipse.swt.widgets.Display display = getParent().getDisplay();
		// Dispatches pending events and sleeps when there are none, stopping once the shell is
		// disposed, for example by CloseListener.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
}
