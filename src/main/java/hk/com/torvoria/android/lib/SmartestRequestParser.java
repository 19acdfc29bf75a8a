/*
 * Serializes a SmartestRequest into the request XML posted to the book server, escaping the method
 * name and every parameter name and value on the way. One lazily created instance is shared
 * through getInstance. getXML reads no instance fields, so that instance holds no state of its
 * own.
 */
package hk.com.torvoria.android.lib;

import java.util.Map;

/**
 * Writes a SmartestRequest as the request XML that is posted to the book server:
 * &lt;smartestrequest&gt;&lt;method&gt;name&lt;/method&gt;&lt;param name="key"&gt;value&lt;/param&gt;...&lt;/smartestrequest&gt;
 */
public class SmartestRequestParser {

	private static SmartestRequestParser parser;

	public static SmartestRequestParser getInstance() {
		if (parser == null) {
			parser = new SmartestRequestParser();
		}
		return parser;
	}

	public String getXML(SmartestRequest request) {
		StringBuilder xml = new StringBuilder("<smartestrequest><method>").append(escape(request.getMethod())).append("</method>");
		// Parameters are written in the HashMap's iteration order, which need not be the order in
		// which they were put in.
		for (Map.Entry<String, String> param : request.getParams().entrySet()) {
			xml.append("<param name=\"").append(escape(param.getKey())).append("\">").append(escape(param.getValue())).append("</param>");
		}
		return xml.append("</smartestrequest>").toString();
	}

	public static String escape(String text) {
		// Null becomes an empty string. The ampersand is replaced first so that the entities added
		// afterwards are not escaped a second time: a<b becomes a&lt;b, not a&amp;lt;b. Attribute
		// values are written inside double quotes, so the double quote is escaped and the single
		// quote is left as it is.
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
