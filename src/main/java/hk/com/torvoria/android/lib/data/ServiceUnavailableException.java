/*
 * Checked exception whose getMessage returns the constructor's message, kept in its own field.
 */
package hk.com.torvoria.android.lib.data;

public class ServiceUnavailableException extends Exception{
	final String message;
	
	public ServiceUnavailableException(String message){
		this.message = message;
	}
	
	public String getMessage(){
		return this.message;
	}
}
