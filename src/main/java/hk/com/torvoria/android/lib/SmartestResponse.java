/*
 * Parses the book server's XML answer with the platform DOM parser into a map from each result
 * element's name attribute to its text. An error element anywhere in the document is thrown
 * instead, as an Exception carrying that element's text. The map is filled only inside parse and
 * is handed out as it is by getResponseResultMap.
 */
package hk.com.torvoria.android.lib;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The book server's answer: &lt;smartestresponse&gt;&lt;result name="key"&gt;value&lt;/result&gt;...&lt;/smartestresponse&gt;,
 * or &lt;smartestresponse&gt;&lt;error&gt;message&lt;/error&gt;&lt;/smartestresponse&gt; when the call failed.
 */
public class SmartestResponse {

	private final HashMap<String, String> responseResultMap = new HashMap<String, String>();

	/**
	 * @throws Exception carrying the server's message when it answered an error
	 */
	public static SmartestResponse parse(String xml) throws Exception {
		// Malformed XML makes the parser throw, and that exception leaves parse the same way a
		// server error does.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		// Errors are checked before results, so an answer holding both yields only the exception.
		// Only the first error's text is used.
		NodeList errors = doc.getElementsByTagName("error");
		if (errors.getLength() > 0) {
			throw new Exception(errors.item(0).getTextContent());
		}
		SmartestResponse response = new SmartestResponse();
		// getElementsByTagName searches the whole tree, so result elements nested at any depth are
		// collected, in document order.
		NodeList results = doc.getElementsByTagName("result");
		for (int i = 0; i < results.getLength(); i++) {
			Element result = (Element) results.item(i);
			// When the same name appears twice, the later element's text overwrites the earlier
			// one.
			response.responseResultMap.put(result.getAttribute("name"), result.getTextContent());
		}
		return response;
	}

	public HashMap<String, String> getResponseResultMap() {
		return responseResultMap;
	}
}
