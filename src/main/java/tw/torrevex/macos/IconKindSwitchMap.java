package tw.torrevex.macos;

// Maps the IconKind constants to the icon cases of StatusDialog.
final class IconKindSwitchMap {
	static final int[] cases = new int[IconKind.values().length];

	static {
		try {
			int[] map = cases;
			int information = IconKind.INFORMATION;
			map[1] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			int[] map = cases;
			int warning = IconKind.WARNING;
			map[2] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			int[] map = cases;
			int error = IconKind.ERROR;
			map[3] = 3;
		} catch (NoSuchFieldError e) {
		}
	}
}
