package com.almworks.sqlite4java;

public final class SqliteResource {
	private String name;
	private m handle;
	private v blob;
	/**
	 * The blob reference is dropped before the handle is replaced with the result of m.a.
	 */
	final void release() {
		blob = null;
		handle = m.a(handle);
		b_2.a(this, "cleared");
	}
	
	@Override
	public final String toString() {
		// A null handle prints as "null" after the bracketed name.
		return "[" + name + "]" + handle;
	}
}
