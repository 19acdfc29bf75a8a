/*
 * Runs an exercise view session from a book page on a shelf of two books. The server's
 * authentication and exercise addresses are read from server.properties in the server data folder
 * and reach the exercise page's application setting. The book page then saves a drawing, loads
 * encrypted stroke data and restores storage paths, and the checks land as files under the
 * resource prefix or as answers to the page.
 */
package hk.com.torvoria.android.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import hk.com.torvoria.android.lib.data.Base64Coder;
import hk.com.torvoria.android.lib.data.FileUtils;
import hk.com.torvoria.android.lib.logic.WebViewLogicController;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The exercise view with its server's addresses, drawings and stroke data. */
public class EBookExerciseTest extends AppTestBase {

	@Test
	public void exercisesGetTheirAddressesAndDrawingsAndStrokesAreKept() throws Exception {
		WebView main = EBookShelfTest.shelfWithTwoBooks(this);
		WebView page = activity.getEBookPageView().getWebView();
		WebView exercise = activity.getExerciseView().getWebView();
		// The server reads these two keys from the file in its data folder, and
		// setupExerciseViewSetting answers them joined by "|".
		FileUtils.writeFileContent(new File(serverData, "server.properties"),
				"authenticationServerAddress=http://127.0.0.1:18080/auth\nolaExerciseAddress=127.0.0.1:18080/ola\n", false);

		assertEquals("http://127.0.0.1:18080/auth|127.0.0.1:18080/ola", call(page, "EBookNative:setupExerciseViewSetting", ""));
		command(page, "EBookNative:showExerciseView", "");
		waitFor(() -> urls(exercise).contains("file://" + prefix + "/index.html"));
		// Mode 2 is the exercise view; the pages test shows mode 1 for a book page and mode 0
		// after going back to content.
		assertEquals(2, activity.getCurrentWebViewMode());
		String setting = Base64Coder.decodeString(call(exercise, "loadApplicationSetting", ""));
		assertTrue(setting.contains("<appname>OlaExercise</appname>") && setting.contains("<domain>127.0.0.1:18080/ola</domain>"));
		assertEquals("true", call(page, "EBookNative:setupExerciseViewSettingV3", "Quiz|127.0.0.1:18080/quiz"));
		assertTrue(Base64Coder.decodeString(call(exercise, "loadApplicationSetting", "")).contains("<appname>Quiz</appname>"));

		byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13};
		// %APPDATA% in the path resolves to the resource prefix, as the read-back below shows, and
		// the bytes after the "base64," marker are written decoded.
		assertEquals("true", call(page, "EBookNative:saveDrawing", "%APPDATA%drawings/p1.png|data:image/png;base64," + new String(Base64Coder.encode(png))));
		assertArrayEquals(png, Files.readAllBytes(new File(prefix, "drawings/p1.png").toPath()));

		String strokes = "<stroke id=\"1\" points=\"1,2 3,4\"/>";
		// The strokes are sealed in four layers: scheme 2 text, binary encryption, Base64, then
		// encyptAbacusMessage. setupStrokeData must undo all four to store the plain strokes as
		// ebkStrokeData.
		String sealed = AbacusEncryptionEngine.encyptAbacusMessage(new String(Base64Coder.encode(AbacusCryptoEngine.encryptAbacusBinaryMessage(
				AbacusCryptoEngine.encyptAbacusMessageScheme2(strokes).getBytes("UTF-8")))));
		FileUtils.writeFileContent(new File(prefix, "strokes/s1.dat"), sealed, false);
		assertEquals("true", call(page, "EBookNative:setupStrokeData", "%APPDATA%strokes/s1.dat"));
		assertEquals(strokes, WebViewLogicController.getInstance().getApplicationStorageData(activity, page, "ebkStrokeData"));
		assertTrue(FileUtils.readFileContent(new File(prefix, "appResources/EBook/ebktoolv3/strk.html")).contains("EBookStrokeEngineContentManager"));

		String books = new File(prefix, "books").getCanonicalPath();
		String resources = new File(prefix, "bookres").getCanonicalPath();
		// The answer is the canonical books folder twice, then the canonical bookres folder.
		assertEquals(books + "|" + books + "|" + resources, call(page, "EBookNative:restoreLocalStoragePath", ""));

		command(page, "EBookNative:setMobileMultipleTouchEnable", "false");
		// The setting changes on the UI thread, so waitFor idles the looper until zoom controls
		// are off.
		waitFor(() -> !page.getSettings().getBuiltInZoomControls());
		assertFalse(page.getSettings().getBuiltInZoomControls());
	}
}
