package hk.com.torvoria.android.lib;

import java.util.HashMap;

/**
 * One call to the book server: the method's name and its named parameters.
 */
public class SmartestRequest {

	private final String method;
	private final HashMap<String, String> params;

	public SmartestRequest(String method, HashMap<String, String> params) {
		this.method = method;
		this.params = params;
	}

	public String getMethod() {
		return method;
	}

	public HashMap<String, String> getParams() {
		return params;
	}
}
