/*
 * Checks that settings, stored values, bundled resources and the user token pass correctly between
 * the native side and the pages. Values written from the main WebView are read back from the
 * module WebView. Sealed values are layered as the helpers here build them: scheme 2 encryption,
 * then binary encryption, then Base64 wherever they pass through a page. The second test rewrites
 * the resource folder between starts, using resetProcess so that the app starts anew. It checks
 * that a sealed init.xml is read and that a changed resource stops the start with an error code.
 */
package hk.com.torvoria.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import hk.com.torvoria.android.lib.data.Base64Coder;
import hk.com.torvoria.android.lib.data.FileUtils;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/** Settings and storage; the configuration, plain or made with the engine. */
public class SettingsTest extends AppTestBase {

	static byte[] engineFile(String text) {
		// Scheme 2 gives a string, and that string's bytes then pass through the binary layer;
		// callers wrap the text in Base64 first.
		return AbacusCryptoEngine.encryptAbacusBinaryMessage(AbacusCryptoEngine.encyptAbacusMessageScheme2(text).getBytes());
	}

	@Test
	public void settingsResourcesTokenAndStorageReachThePages() throws Exception {
		startToPage();
		WebView main = activity.getMainView().getWebView();
		WebView module = activity.getModuleWebView().getWebView();

		assertTrue(Base64Coder.decodeString(call(main, "loadApplicationSetting", "")).contains("<appname>OxfordAchiever</appname>"));

		call(main, "setApplicationStorage", "lastPage|12");
		assertEquals("12", call(module, "getApplicationStorage", "lastPage"));
		// All stored values come back together as one JSON object, Base64 encoded.
		assertEquals(Base64Coder.encodeString("{\"lastPage\":\"12\"}"), call(module, "getAllApplicationStorage", ""));
		// a value with quotes, a backslash, a line break and markup reaches the page as the same text
		String note = "Say \"hi\" to C:\\pupils\nand <b>all</b>";
		call(main, "setApplicationStorage", "note|" + note);
		assertEquals(note, call(module, "getApplicationStorage", "note"));

		// the local resources the bundle ships
		assertEquals(Base64Coder.encodeString("Hello"), call(main, "loadLocalResource", "greeting"));
		assertEquals(Base64Coder.encodeString("Goodbye"), call(main, "loadLocalResource", "farewell"));
		assertEquals("", call(main, "loadLocalResource", "unknown"));

		String token = Base64Coder.encodeString("");
		// The token passes through the same two layers as engineFile and then Base64, which is the
		// form setUserToken is given.
		token = new String(Base64Coder.encode(AbacusCryptoEngine.encryptAbacusBinaryMessage(
				AbacusCryptoEngine.encyptAbacusMessageScheme2("981_user42_77_session9").getBytes())));
		assertEquals("true", call(main, "DynamicNative:setUserToken", token));
		String answered = AbacusCryptoEngine.decryptAbacusMessageScheme2(new String(
				AbacusCryptoEngine.decryptAbacusBinaryMessage(Base64Coder.decode(call(main, "DynamicNative:getUserToken", "")))));
		// Only the second and fourth _-separated fields are compared, so the answer may differ
		// from the sent token in the first and third.
		assertEquals(Arrays.asList("user42", "session9"), Arrays.asList(answered.split("_")[1], answered.split("_")[3]));

		call(main, "setDefaultLanguageUID", "2");
		call(main, "setIsPublicMachine", "true");
		// Both page calls land in the shared ApplicationSetting instance.
		assertEquals(2, ApplicationSetting.getInstance().getDefaultLanguageUID());
		assertTrue(ApplicationSetting.getInstance().getIsPublicMachine());
	}

	@Test
	public void encryptedConfigurationIsReadOnlyWhileTheResourcesAreIntact() throws Exception {
		startToPage();
		// The running activity is torn down before its files change, and resetProcess then lets
		// the next start begin anew.
		controller.pause().stop().destroy();
		// With initAba.xml gone, the app name Sealed checked below can only come from the sealed
		// init.xml written next.
		new File(prefix, "initAba.xml").delete();
		FileUtils.writeFileContentBinary(new File(prefix, "init.xml"),
				engineFile(Base64Coder.encodeString("<domain>127.0.0.1:18080</domain><appname>Sealed</appname><localresource>true</localresource><mode>1</mode>")), false);
		// the sizes the integrity check expects of the resources
		FileUtils.writeFileContent(new File(prefix, "lib/lib.js"), "l".repeat(3936808 / 2), false);
		FileUtils.writeFileContent(new File(prefix, "CSS/main.css"), "c".repeat(1968 / 2), false);
		FileUtils.writeFileContent(new File(prefix, "JavaScript/main.js"), "j".repeat(57044 / 2), false);
		// index.html is the file changed later; at this size the first start still reaches the
		// agreement page.
		FileUtils.writeFileContent(new File(prefix, "index.html"), "i".repeat(2056), false);
		FileUtils.writeFileContent(new File(prefix, "blank.html"), "b".repeat(15), false);

		resetProcess();
		startToPage();
		assertEquals("Sealed", ApplicationSetting.getInstance().getAppName());
		assertTrue(lastUrl(activity.getMainView().getWebView()).endsWith("/agreement/agreement.html"));

		// Same file with a different size: the next start has to end in error code 15 instead of a
		// page.
		FileUtils.writeFileContent(new File(prefix, "index.html"), "changed", false);
		controller.pause().stop().destroy();
		resetProcess();
		start();
		// start alone stops at the dialog page, and the dialog's initialized command lets the
		// start go on, as in StartApp.
		command(dialogView(), "WindowDialog:initialized", "");
		waitFor(() -> lastAlert() != null);
		assertEquals("Error [Code : 15]", lastAlert());
	}
}
