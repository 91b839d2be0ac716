package com.almworks.sqlite4java;

public final class SqliteResource {
	private String name;
	private SQLiteController handle;
	private SWIGTYPE_p_sqlite3_blob blob;
	/**
	 * The blob reference is dropped before the handle is replaced with the result of SQLiteController.getDisposed.
	 */
	final void release() {
		blob = null;
		handle = SQLiteController.getDisposed(handle);
		Internal.logFine(this, "cleared");
	}
	
	@Override
	public final String toString() {
		// A null handle prints as "null" after the bracketed name.
		return "[" + name + "]" + handle;
	}
}
