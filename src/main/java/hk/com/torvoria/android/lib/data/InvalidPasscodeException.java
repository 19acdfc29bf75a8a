/*
 * Checked exception carrying only the constant INVALID_PASSCODE, 556, and no message of its own.
 */
package hk.com.torvoria.android.lib.data;

public class InvalidPasscodeException extends Exception{
	public static final int INVALID_PASSCODE = 556;
	
}
