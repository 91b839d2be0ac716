package tw.torrevex.macos;

// The icon a StatusDialog shows beside its message.
enum IconKind {
	NONE, INFORMATION, WARNING, ERROR
}
