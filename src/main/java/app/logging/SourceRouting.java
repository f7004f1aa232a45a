package app.logging;

public final class SourceRouting {
	/**
	 * A player mode from 32 to 63 names a distributed source, whose index is the mode less six
	 * (the codes 26 to 31 are unused). See ByteSearch.digitValue.
	 */
	public static int mediaSourceFor(int mode) {
		return ByteSearch.digitValue(mode);
	}
}
