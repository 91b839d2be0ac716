package tw.torrevex.macos;

public final class StatusDialog extends org.eclipse.swt.widgets.i {
	final org.eclipse.swt.widgets.F shell;
	final org.eclipse.swt.widgets.u messageLabel;
	private final org.eclipse.swt.widgets.j display;
	final org.eclipse.swt.widgets.a_2 okButton;
	private TextUpdateThread updater = new TextUpdateThread(this);

	public StatusDialog(org.eclipse.swt.widgets.F parent, int style, int kind, String title, String message) {
		super(parent, 67616);
		display = b().bz();
		org.eclipse.swt.graphics.k icon = null;
		// the icon shown beside the message depends on the dialog kind
		switch (IconKindSwitchMap.cases[kind - 1]) {
		case 1:
			icon = display.e(2);
			break;
		case 2:
			icon = display.e(8);
			break;
		case 3:
			icon = display.e(1);
			break;
		}
		shell = new org.eclipse.swt.widgets.F(b(), 67616);
		org.eclipse.swt.graphics.r size = new org.eclipse.swt.graphics.r(this.scale(340), this.scale(130));
		shell.a(size);
		shell.a(title);
		shell.a(new org.eclipse.swt.layout.c());

		org.eclipse.swt.widgets.u iconLabel = null;
		if (icon != null) {
			iconLabel = new org.eclipse.swt.widgets.u(shell, 0);
			org.eclipse.swt.layout.b_2 layoutData = new org.eclipse.swt.layout.b_2();
			layoutData.d = new org.eclipse.swt.layout.a_2(0, this.scale(10));
			layoutData.b = new org.eclipse.swt.layout.a_2(0, this.scale(10));
			iconLabel.b(layoutData);
			iconLabel.b(icon);
			iconLabel.a(new org.eclipse.swt.graphics.r(this.scale(96), this.scale(96)));
		}
		messageLabel = new org.eclipse.swt.widgets.u(shell, 64);
		org.eclipse.swt.layout.b_2 layoutData = new org.eclipse.swt.layout.b_2();
		layoutData.d = new org.eclipse.swt.layout.a_2(0, this.scale(20));
		if (icon != null) {
			layoutData.b = new org.eclipse.swt.layout.a_2(iconLabel, this.scale(10));
			layoutData.c = new org.eclipse.swt.layout.a_2(100, this.scale(-10));
		} else {
			layoutData.b = new org.eclipse.swt.layout.a_2(0, this.scale(15));
			layoutData.c = new org.eclipse.swt.layout.a_2(100, this.scale(-15));
		}
		messageLabel.b(layoutData);
		messageLabel.a(message);

		okButton = new org.eclipse.swt.widgets.a_2(shell, 0);
		okButton.a(new CloseListener(this));
		layoutData.e = new org.eclipse.swt.layout.a_2(okButton, this.scale(-10));
		layoutData = new org.eclipse.swt.layout.b_2();
		layoutData.e = new org.eclipse.swt.layout.a_2(100, this.scale(-10));
		layoutData.b = new org.eclipse.swt.layout.a_2(50, this.scale(-35));
		layoutData.c = new org.eclipse.swt.layout.a_2(50, this.scale(35));
		okButton.b(layoutData);
		okButton.a("");
		okButton.j(false);

		org.eclipse.swt.graphics.t area = b().az();
		shell.f(area.a + (area.c - size.a) / 2, area.b + (area.d - size.b) / 2);
	}

	private int scale(int pixel) {
		return AppUtils.scaleValue(display, pixel);
	}

	public final void showAsync() {
		display.b(new OpenDialogTask(this));
	}

	public final void setMessage(String message) {
		updater.setText(message);
		display.b(updater);
	}

	public final void show() {
		shell.N();
		shell.ag();
	}

	public final void runEventLoop() {
		org.eclipse.swt.widgets.j display = b().bz();
		while (!shell.bA()) {
			if (!display.B()) {
				display.F();
			}
		}
	}
}
