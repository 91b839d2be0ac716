package tw.torrevex.macos;

import java.io.OutputStream;

// Discards everything written to it.
final class NullOutputStream extends OutputStream {
	@Override
	public final void write(int b) {
	}
}
