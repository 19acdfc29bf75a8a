/*
 * Holds one request from the page, its caller id and its data, and builds the javascript: URLs
 * through which the native side hands answers and callbacks back to the WebView.
 */
package hk.com.torvoria.android.lib.data;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

public class AbacusNativeRequest {

    /**
     * Gson type used to parse request JSON into a string-to-string map.
     */
    public final static Type REQUEST_JSON_TYPE = new TypeToken<HashMap<String, String>>() {}.getType();

    public final String callerID;
    public final String requestData;

    public AbacusNativeRequest(String callerID, String requestData) {
        this.callerID = callerID;
        this.requestData = requestData;
    }

    public static String generateRespondScript(String respond) {
        // the answer is text: escaped for the string literal, and set as text, not as markup
        String literal = respond.trim().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
        return "javascript: if ( document.getElementById(\"nativeRespond\") ) { document.getElementById(\"nativeRespond\").textContent = \""+ literal + "\"; } ";
    }
    public static String generateCallBackScript(String callerID) {
        // Calls the page's nativeCallBack with the caller id, if the page defines that function.
        return "javascript: if (window && window.nativeCallBack) { nativeCallBack(\""+callerID+"\"); }";
    }
}
