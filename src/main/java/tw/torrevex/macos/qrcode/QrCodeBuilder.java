/*
 * Turns a contact card into a black-and-white SWT image of its QR code. from captures the card's
 * text once. withHint and withSize set encoding options on the same builder and return it for
 * chaining. toImage then encodes the text with ZXing's QRCodeWriter and copies each module into a
 * one-bit image.
 */
package tw.torrevex.macos.qrcode;

import java.util.EnumMap;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import tw.torrevex.macos.qrcode.content.ContactCard;

// Builds the QR code of a contact card as an SWT image.
public final class QrCodeBuilder {
	/**
	 * Fixed when from runs, so setters called on the card afterwards don't change the encoded
	 * text.
	 */
	private final String text;
	private final Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
	private int width;
	private int height;

	private QrCodeBuilder(String text) {
		this.text = text;
	}

	public static QrCodeBuilder from(ContactCard card) {
		return new QrCodeBuilder(card.toString());
	}

	public final QrCodeBuilder withHint(EncodeHintType hint, Object value) {
		this.hints.put(hint, value);
		return this;
	}

	public final QrCodeBuilder withSize(int width, int height) {
		this.width = width;
		this.height = height;
		return this;
	}

	// Encodes the text and draws the modules black on white, one bit per pixel.
	public final org.eclipse.swt.graphics.Image toImage(org.eclipse.swt.widgets.Display display) {
		BitMatrix matrix;
		try {
			// The image below takes its size from the matrix, not from width and height.
			matrix = new QRCodeWriter().encode(this.text, BarcodeFormat.QR_CODE, this.width, this.height, this.hints);
		} catch (WriterException e) {
			// Wraps the checked encoding failure into an unchecked one, keeping message and cause;
			// for example, the text may be too long for the code.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		// Palette index 0 is white and 1 is black, so a set module, stored as pixel value 1, is
		// drawn black.
		org.eclipse.swt.graphics.PaletteData palette = new org.eclipse.swt.graphics.PaletteData(
				new org.eclipse.swt.graphics.RGB(255, 255, 255), new org.eclipse.swt.graphics.RGB(0, 0, 0));
		org.eclipse.swt.graphics.ImageData data = new org.eclipse.swt.graphics.ImageData(matrix.getWidth(),
				matrix.getHeight(), 1, palette);
		for (int y = 0; y < matrix.getHeight(); y++) {
			for (int x = 0; x < matrix.getWidth(); x++) {
				data.setPixel(x, y, matrix.get(x, y) ? 1 : 0);
			}
		}
		return new org.eclipse.swt.graphics.Image(display, data);
	}
}
