package hk.com.torvoria.android.lib;

import hk.com.torvoria.android.lib.data.Base64Coder;
import hk.com.torvoria.android.lib.data.FileUtils;

import java.io.File;

/**
 * Books as the publisher's server hands them out: a zip whose files are encrypted with scheme 3
 * and the book's key (its number + 99999), in the layout the app reads, and the server's data for
 * them.
 */
final class Books {

	static final String DOMAIN = "https://127.0.0.1:18080/SmartestPublishHttpManager/EBookPublishHttpManager";

	private Books() {
	}

	static String sealed(String bookUID, String text) {
		int key = Integer.parseInt(bookUID.split("_")[0]) + 99999;
		return AbacusEncryptionEngine.encryptUniqueMessage(Base64Coder.encodeString(text), 3, key);
	}

	/** The zip of a book and the server's data for it: prefix, machine codes and expiry. */
	static void publish(File serverData, String bookUID, String subjectUID, String gradeUIDs, String machineCode, long expireTime) throws Exception {
		String js = "<js>BY_main.js</js>";
		// the sizes the book integrity check of a version 5 book expects
		String loadHtml = " ".repeat(31175 - 2 - js.length());
		ViewsTest.zip(new File(serverData, "files/books/book_" + bookUID + ".zip"),
				"book.xml", sealed(bookUID, "<book id=\"" + bookUID + "\" subjectUID=\"" + subjectUID + "\" gradeUIDs=\"" + gradeUIDs
						+ "\" title=\"Book " + bookUID + "\"><unit id=\"u1\"/></book>"),
				"version.txt", "2.3.1.0\n",
				"JavaScript/js_ios.xml", js,
				"JavaScript/js.xml", js,
				"JavaScript/BY_loadHtml.js", loadHtml,
				"JavaScript/BY_main.js", sealed(bookUID, "var BY_main = '" + bookUID + "';"),
				"JavaScript/BY_NativeToolsController.js", sealed(bookUID, "var BY_NativeToolsController = {};"),
				"JavaScript/abacusjs/AbacusEBKNativeVersion.xml", "5",
				"JavaScript/plugins/plugin.js", sealed(bookUID, "var plugin = 1;"),
				"JavaScript/tools.xml", "<tools><tool id=\"ruler\"><css>ruler.css</css><js>ruler.js</js><html>ruler.html</html></tool></tools>",
				"JavaScript/tools/index.html", "<html>tools</html>",
				"JavaScript/tools/ruler.css", sealed(bookUID, ".ruler{}"),
				"JavaScript/tools/ruler.js", sealed(bookUID, "var ruler = 1;"),
				"JavaScript/tools/ruler.html", sealed(bookUID, "<div class=\"ruler\"></div>"),
				"JavaScript/tools/lib/geometry.js", sealed(bookUID, "var geometry = 1;"),
				"s_1/index.html", "<html>" + " ".repeat(1016 - 13) + "</html>",
				"s_1/steps_1.xml", "<css>s1.css</css><contenthtml>steps_1.html</contenthtml>",
				"s_1/steps_1.html", sealed(bookUID, "<div class=\"page\">Page 1</div><pane class=\"left\"></pane>"),
				"s_1/steps_1_left.html", sealed(bookUID, "<div>left pane</div>"));
		FileUtils.writeFileContent(new File(serverData, "books/" + bookUID + ".properties"),
				"prefix=http://127.0.0.1:18080/books\nsupportVersion=2.3.1.6\nmachineCode=" + machineCode + "\nmobileMachineCode=" + machineCode
						+ "\nexpireTime=" + expireTime + "\npatchVersion=1\n", false);
	}

	/** The downloadBookContent request of a page for a published book. */
	static String downloadRequest(String bookUID, String machineCode, long expireTime) {
		return "Downloading|42|V" + bookUID + "|CODE-" + bookUID + "|" + bookUID + "|book_" + bookUID + "|" + DOMAIN + "|" + expireTime + "|"
				+ Base64Coder.encodeString(machineCode) + "|true|<subject uid=\"3\">Maths</subject>|<grade uid=\"1\">P1</grade>|false";
	}
}
