/*
 * Opens a book page from the shelf of two books and calls the page's section, copy and toolbar
 * commands, reading answers from nativeCallBack and errors from dialog alerts. The toolbar buttons
 * are driven by clicks and the back key, and each calls a BY_NativeButtonsController function in
 * the page. It then opens the V3 index page and goes back to content, switching the activity's web
 * view mode. Finally it changes a book file so the next section load fails the integrity check.
 */
package hk.com.torvoria.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;

import hk.com.torvoria.android.lib.data.Base64Coder;
import hk.com.torvoria.android.lib.data.FileUtils;
import hk.com.torvoria.android.lib.view.EBookPageView;
import hk.com.torvoria.android.lib.view.ImageButtonEx;

import java.io.File;

import org.junit.Test;

/** The pages of a book, their sections, the toolbar buttons and the way back. */
public class EBookPagesTest extends AppTestBase {

	@Test
	public void aBookPageShowsItsSectionsAndItsToolbarCallsThePage() throws Exception {
		WebView main = EBookShelfTest.shelfWithTwoBooks(this);
		EBookPageView book = activity.getEBookPageView();
		WebView page = book.getWebView();
		// The page is loaded by its canonical path, so the expected URL is built from the same
		// path.
		String section = new File(prefix, "books/1001_math/s_1").getCanonicalPath();

		// The request is path, query and a flag; the query is appended to the file URL.
		command(main, "EBookNative:showEBookPage", "%APPDATA%books/1001_math/s_1/index.html|?edit=0|false");
		waitFor(() -> urls(page).contains("file://" + section + "/index.html?edit=0"));
		assertEquals(1, activity.getCurrentWebViewMode());
		assertEquals("The page does not exist.", callExpectingAlert(main, "EBookNative:showEBookPage", "%APPDATA%books/1001_math/s_9/index.html"));

		// Mac metadata beside the book's files is no change to the book
		FileUtils.writeFileContent(new File(prefix, "books/1001_math/JavaScript/abacusjs/._AbacusEBKNativeVersion.xml"), "mac", false);
		// The answer is "true", then the Base64 CSS name, the decrypted main script, the decrypted
		// section HTML, and the HTML file name; loading still succeeds beside the "._" file.
		String[] frame = call(page, "EBookNative:loadSectionIFrameHTML", "%APPDATA%books/1001_math/s_1/steps_1|false|1001_math").split("\\|");
		assertEquals("true", frame[0]);
		assertEquals("s1.css", Base64Coder.decodeString(frame[1]));
		assertEquals("var BY_main = '1001_math';", Base64Coder.decodeString(frame[2]));
		assertTrue(Base64Coder.decodeString(frame[3]).startsWith("<div class=\"page\">Page 1</div>"));
		assertEquals("steps_1.html", frame[4]);
		// A missing section answers "false" and the HTML path it looked for.
		assertEquals("false|%APPDATA%books/1001_math/s_1/steps_8.html", call(page, "EBookNative:loadSectionIFrameHTML", "%APPDATA%books/1001_math/s_1/steps_8|false|1001_math"));
		String[] spread = call(page, "EBookNative:loadSpreadPageIFrameHTML", "%APPDATA%books/1001_math/s_1/steps_1|1001_math").split("\\|");
		assertEquals("steps_1.html", spread[2]);
		assertEquals("Spread page cannot show other html !", callExpectingAlert(page, "EBookNative:loadSpreadPageIFrameHTML", "%APPDATA%books/1001_math/s_1/none|1001_math"));
		assertEquals("true", call(page, "EBookNative:checkSectionPathExists", "%APPDATA%books/1001_math/s_1/index.html|steps_1"));
		assertEquals("false", call(page, "EBookNative:checkSectionPathExists", "%APPDATA%books/1001_math/s_1/index.html|steps_9"));
		assertEquals("", call(page, "EBookNative:copyOnPageFile", "%APPDATA%books/1001_math/s_1/steps_1.xml|%APPDATA%notes/steps.xml|0"));
		// The first copy answers an empty string; copying again to the same target is refused with
		// this message.
		assertEquals("Error: File of the same name already exists. Please rename the file.",
				call(page, "EBookNative:copyOnPageFile", "%APPDATA%books/1001_math/s_1/steps_1.xml|%APPDATA%notes/steps.xml|0"));

		// the toolbar: a visible button calls the page, and the back button is the home button
		assertEquals("", call(page, "EBookNative:setNativeButtonsVisible", "true|true|true|true|true|true"));
		View next = activity.findViewById(R.id.button0);
		assertEquals(View.VISIBLE, next.getVisibility());
		next.performClick();
		// A click loads its script at once, so lastUrl is read without waiting.
		assertEquals("javascript:BY_NativeButtonsController.button0ActionPerformed();", lastUrl(page));
		activity.onBackPressed();
		// The back key's script reaches the page only after the looper runs, hence waitFor.
		waitFor(() -> urls(page).contains("javascript:BY_NativeButtonsController.button2ActionPerformed();"));
		// next dimmed; the home button, which has no dimmed look, keeps its own
		assertEquals("", call(page, "EBookNative:setNativeButtonsVisible", "false|true|false"));
		// With visibility false, button0 shows its dimmed drawable.
		assertEquals(Integer.valueOf(R.drawable.button0_d), ((ImageButtonEx) next).getImageResource());

		// V3 books get an index page written for them
		command(main, "EBookNative:showEBookPageV3", "1001_math|false|#s_1");
		// The fragment given in the request stays on the loaded index page's URL.
		waitFor(() -> urls(page).stream().anyMatch(u -> u.endsWith("/books/1001_math/index.html#s_1")));
		assertTrue(FileUtils.readFileContent(new File(prefix, "books/1001_math/index.html")).contains("AbacusStartup.loadDocument();"));
		String[] v3 = call(page, "EBookNative:loadSectionIFrameHTMLV3", "%APPDATA%books/1001_math/s_1/steps_1|1001_math").split("\\|");
		// The V3 answer gives the CSS as a path relative to the book, leaves the third field empty
		// and ends with "false"; fields 3 and onward beyond these are not checked.
		assertEquals("true|s_1/s1.css||steps_1.html|false", v3[0] + "|" + Base64Coder.decodeString(v3[1]) + "|" + v3[2] + "|" + v3[4] + "|" + v3[5]);

		// The mark limits the search to what the main page is sent after backToContent.
		int mark = urls(main).size();
		command(page, "EBookNative:backToContent", "");
		waitFor(() -> urls(main).subList(mark, urls(main).size()).stream().anyMatch(u -> u.contains("EBookUnitController.backFromSectionActionPerformed()")));
		assertEquals(0, activity.getCurrentWebViewMode());

		// a changed book fails its integrity check
		FileUtils.writeFileContent(new File(prefix, "books/1001_math/JavaScript/js.xml"), "<js>other.js</js>", false);
		// Changing js.xml alters what the integrity check expects, so loading a section now ends
		// in error code 15.
		assertEquals("Error [Code : 15]", callExpectingAlert(page, "EBookNative:loadSectionIFrameHTML", "%APPDATA%books/1001_math/s_1/steps_1|false|1002_eng"));
	}
}
