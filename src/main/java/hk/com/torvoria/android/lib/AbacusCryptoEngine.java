/*
 * Declares native encrypt and decrypt routines for strings, some keyed by an int uid, and for byte
 * arrays, plus public-key processing.
 */
package hk.com.torvoria.android.lib;

public class AbacusCryptoEngine {
	/**
	 * Values for the mode argument of processPublicKeyData.
	 */
	public static final int DECRYPT_MODE= 0;
	public static final int ENCRYPT_MODE= 1;
	public static native String encryptUniqueMessageScheme4(String plainMessage,int uid);
	public static native String decryptUniqueMessageScheme4(String encryptedMessage,int uid);
	public static native String encryptUniqueMessageScheme5(String plainMessage,int uid);
	public static native String decryptUniqueMessageScheme5(String encryptedMessage,int uid);
	public static native byte[] decryptAbacusBinaryMessage(byte[] encryptedMessage);
	public static native String encyptAbacusMessageScheme2(String message);
	public static native byte[] encryptAbacusBinaryMessage(byte[] message);
	public static native String decryptAbacusMessageScheme2(String message);
	public static native byte[] processPublicKeyData(byte[] message, int mode);
	
    static {
        // Runs once at class initialization so the native methods can bind; a missing library
        // makes class loading fail with UnsatisfiedLinkError.
        System.loadLibrary("AbacusCryptoEngine");
    }
}
