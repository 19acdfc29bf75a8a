/*
 * Checked exception returning its constructor message from its own field through getMessage;
 * INVALID_USER_TOKEN_CODE holds 555.
 */
package hk.com.torvoria.android.lib.data;

public class InvalidUserTokenException extends Exception{
	public static final int INVALID_USER_TOKEN_CODE = 555; 
	
	final String message;
	
	public InvalidUserTokenException(String message){
		this.message = message;
	}
	
	public String getMessage(){
		return this.message;
	}
}
