/*
 * Holds fixed expected sum values for the CSS, library, JavaScript, index and blank resources.
 * getChecksumByVersion takes no version and always returns a new instance with these defaults.
 */
package hk.com.torvoria.android.lib.logic;

public final class NativeApiChecksum {

	public long CSS_SUM = 1968;

	public long LIB_SUM = 3936808;

	public long JAVASCRIPT_SUM = 57044;

	public long INDEX_SUM = 2056;

	public long BLANK_SUM = 15;

	public static NativeApiChecksum getChecksumByVersion() {
		return getVersionChecksum();
	}

	private static NativeApiChecksum getVersionChecksum() {
		NativeApiChecksum checksum = new NativeApiChecksum();
		return checksum;
	}
}
