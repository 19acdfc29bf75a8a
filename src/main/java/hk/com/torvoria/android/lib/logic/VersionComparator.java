package hk.com.torvoria.android.lib.logic;

/**
 * The Comparator class for comparing two version item.
 * Return as string comparison. Return >0 if the first value is bigger.
 * Return 0 if two values are the same. Return <0 if the second value is bigger.
 */
public final class VersionComparator {

	/**
	 * Compare two version number.
	 * Return as string comparison. Return >0 if the first value is bigger.
	 * Return 0 if two values are the same. Return <0 if the second value is bigger.
	 *
	 * @param version1
	 *        The first version number.
	 * @param version2
	 *        The second version number.
	 * @return >0 if the first value is bigger. ==0 if two values are the same. <0 if the second value is bigger.
	 */
	public static int compareVersion(String version1, String version2) {
		final String s1 = VersionComparator.normalisedVersion(version1);
		final String s2 = VersionComparator.normalisedVersion(version2);
		return s1.compareTo(s2);
	}

	/**
	 * Normalise a version number. Use \\. as separator and 4 as maxwidth.
	 *
	 * @param version
	 *        The version number to normalise.
	 * @return The normalised version number.
	 */
	private static String normalisedVersion(String version) {
		return VersionComparator.normalisedVersion(version, "\\.", 4);
	}

	/**
	 * Normalise a version number.
	 *
	 * @param version
	 *        The version number to normalise.
	 * @param sep
	 *        the separator
	 * @param maxWidth
	 *        Number of elements in the normalised version, missing ones becoming 0, and the width
	 *        each is padded to, so that the parts compare by number.
	 * @return The normalised version number.
	 */
	private static String normalisedVersion(String version, String sep, int maxWidth) {
		final String[] split = version.split(sep);
		String normailizedString = "";
		for (int i = 0; i < maxWidth; i++) {
			if (!normailizedString.equals("")) {
				normailizedString += ".";
			}
			if (i < split.length) {
				normailizedString += String.format("%" + maxWidth + "s", split[i].trim());
			} else {
				normailizedString += String.format("%" + maxWidth + "s", "0");
			}
		}
		return normailizedString;
	}
}
