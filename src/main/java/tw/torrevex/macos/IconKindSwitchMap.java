package tw.torrevex.macos;

// Maps the IconKind constants to the icon cases of StatusDialog.
final class IconKindSwitchMap {
	static final int[] cases = new int[IconKind.values().length];

	static {
		try {
			cases[IconKind.INFORMATION.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			cases[IconKind.WARNING.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			cases[IconKind.ERROR.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
	}
}
