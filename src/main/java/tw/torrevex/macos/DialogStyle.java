package tw.torrevex.macos;

// Kinds of StatusDialog: the kind is the IconKind ordinal plus one.
final class DialogStyle {
	// no icon
	static final int DEFAULT = 1;
}
