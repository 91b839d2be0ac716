package tw.torrevex.macos.qrcode.image;

// Image formats of a QR code.
public final class ImageFormat {
	// PNG, the format SWT images are saved in by default
	public static final int DEFAULT = org.eclipse.swt.SWT.IMAGE_PNG;

	private ImageFormat() {
	}
}
