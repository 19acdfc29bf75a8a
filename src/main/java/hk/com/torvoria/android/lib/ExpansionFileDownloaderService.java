/*
 * Supplies the public key, salt and alarm receiver class that the expansion-file downloader base
 * service asks its subclasses for.
 */
package hk.com.torvoria.android.lib;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class ExpansionFileDownloaderService extends DownloaderService {
    public static String PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    /**
     * Returned as the same array on every getSALT call.
     */
    private static final byte[] SALT = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};

    @Override
    public String getPublicKey() {
        return PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        // The receiver is named by class so the base service can refer to it.
        return ExpansionFileAlarmReceiver.class.getName();
    }

}
