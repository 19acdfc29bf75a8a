/*
 * Provides the expected sums for three e-book native API items, keyed by version.
 * getChecksumByVersion builds a new object each time. Its JS sum differs for versions 1 to 5,
 * while the by-index sum is 1016 in every version and the section index sum keeps its field
 * default of 531. Any other version number, including 0 or a negative one, falls back to the
 * version 1 values.
 */
package hk.com.torvoria.android.lib.logic;

public final class EBookNativeApiChecksum {

    /**
     * These are mutable instance fields rather than constants. Each lookup returns a new object,
     * so a caller that changes one does not affect any other.
     */
    public long DEFAULT_EBOOK_JS_SUM = 0;
    public long DEFAULT_EBOOK_BY_INDEX_SUM = 0;
    public long DEFAULT_EBOOK_SECTION_INDEX_SUM = 531;

    public static EBookNativeApiChecksum getChecksumByVersion(int version) {
        EBookNativeApiChecksum checksum;
        switch (version) {
            case 1:
                checksum = getVersion1Checksum();
                break;
            case 2:
                checksum = getVersion2Checksum();
                break;
            case 3:
                checksum = getVersion3Checksum();
                break;
            case 4:
                checksum = getVersion4Checksum();
                break;
            case 5:
                checksum = getVersion5Checksum();
                break;
            default:
                checksum = getVersion1Checksum();
        }
        return checksum;
    }

    private static EBookNativeApiChecksum getVersion1Checksum() {
        EBookNativeApiChecksum checksum = new EBookNativeApiChecksum();
        checksum.DEFAULT_EBOOK_JS_SUM = 26608;
        checksum.DEFAULT_EBOOK_BY_INDEX_SUM = 1016;
        return checksum;
    }

    private static EBookNativeApiChecksum getVersion2Checksum() {
        EBookNativeApiChecksum checksum = new EBookNativeApiChecksum();
        checksum.DEFAULT_EBOOK_JS_SUM = 27428;
        checksum.DEFAULT_EBOOK_BY_INDEX_SUM = 1016;
        return checksum;
    }

    private static EBookNativeApiChecksum getVersion3Checksum() {
        EBookNativeApiChecksum checksum = new EBookNativeApiChecksum();
        checksum.DEFAULT_EBOOK_JS_SUM = 29158;
        checksum.DEFAULT_EBOOK_BY_INDEX_SUM = 1016;
        return checksum;
    }

    private static EBookNativeApiChecksum getVersion4Checksum() {
        EBookNativeApiChecksum checksum = new EBookNativeApiChecksum();
        checksum.DEFAULT_EBOOK_JS_SUM = 29683;
        checksum.DEFAULT_EBOOK_BY_INDEX_SUM = 1016;
        return checksum;
    }

    private static EBookNativeApiChecksum getVersion5Checksum() {

        EBookNativeApiChecksum checksum = new EBookNativeApiChecksum();
        checksum.DEFAULT_EBOOK_JS_SUM = 31175;
        checksum.DEFAULT_EBOOK_BY_INDEX_SUM = 1016;
        return checksum;
    }
}
