/*
 * Opens the first book's page and drives its tools and text search views through the bridge. Tool
 * parts come back as Base64 joined by |, and tool details are stored per view under toolsDetail.
 * Data noticed in the tools view reaches the page through a handler script. The V3 calls take
 * their pages and the ruler tool from the app's bundled resources under appResources/EBook, not
 * from the book folder.
 */
package hk.com.torvoria.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;

import hk.com.torvoria.android.lib.data.Base64Coder;
import hk.com.torvoria.android.lib.data.FileUtils;
import hk.com.torvoria.android.lib.logic.WebViewLogicController;
import hk.com.torvoria.android.lib.view.EBookPageView;

import java.io.File;

import org.junit.Test;

/** The book's tools and text search panes. */
public class EBookToolsTest extends AppTestBase {

	/**
	 * The bridge passes file contents as Base64, so expected answers are built with the same
	 * encoder.
	 */
	private static String b64(String text) {
		return Base64Coder.encodeString(text);
	}

	@Test
	public void toolsAndTextSearchOpenBesideThePageAndTalkToIt() throws Exception {
		WebView main = EBookShelfTest.shelfWithTwoBooks(this);
		EBookPageView book = activity.getEBookPageView();
		WebView page = book.getWebView();
		WebView tools = book.getToolsWebView();
		command(main, "EBookNative:showEBookPage", "%APPDATA%books/1001_math/s_1/index.html");
		waitFor(() -> activity.getCurrentWebViewMode() == 1);

		// The answer is three Base64 parts joined by |, read from the named tool in the book:
		// style, script and markup.
		assertEquals(b64(".ruler{}") + "|" + b64("var ruler = 1;") + "|" + b64("<div class=\"ruler\"></div>"),
				call(page, "EBookNative:loadToolsUI", "%APPDATA%books/1001_math|ruler|1001_math"));
		// An empty argument is refused with an alert.
		assertEquals("Error on load Html Pane! ", callExpectingAlert(page, "EBookNative:loadToolsUI", ""));

		String toolsPage = "file://" + new File(prefix, "books/1001_math/JavaScript/tools/index.html").getCanonicalPath();
		// Loads the tools view's page from the book's JavaScript/tools folder and stores the
		// tool's parts for the calling page.
		command(page, "EBookNative:loadNativeToolsUI", "%APPDATA%books/1001_math|1001_math|ruler|RulerAction|false|200|100|10|-1|5|-1");
		waitFor(() -> urls(tools).contains(toolsPage));
		String detail = WebViewLogicController.getInstance().getApplicationStorageData(activity, page, "toolsDetail");
		// The stored detail puts the BY_NativeToolsController declaration in front of the tool's
		// own script and ends with the action name.
		assertEquals("1|ruler|" + b64(".ruler{}") + "|" + b64("var BY_NativeToolsController = {};var ruler = 1;") + "|" + b64("<div class=\"ruler\"></div>") + "|RulerAction", detail);
		// Loading the same tool again does not reload the page; it runs the page's initialize in
		// place, if one is defined.
		command(page, "EBookNative:loadNativeToolsUI", "%APPDATA%books/1001_math|1001_math|ruler|RulerAction|false|200|100|10|-1|5|-1");
		waitFor(() -> lastUrl(tools).endsWith("if (window.initialize) { initialize(); }"));

		assertEquals("true", call(page, "EBookNative:setNativeToolsPosition", "300|200|0|-1|0|-1"));
		// Only the page that opened the tools may move them; the main view gets "Unknown caller
		// !".
		assertEquals("Unknown caller !", callExpectingAlert(main, "EBookNative:setNativeToolsPosition", "300|200|0|-1|0|-1"));
		assertEquals("true", call(page, "EBookNative:setNativeToolsVisible", "true|false"));
		assertEquals(View.VISIBLE, tools.getVisibility());
		// A named script from the book's tools library, returned as Base64.
		assertEquals(b64("var geometry = 1;"), call(page, "EBookNative:loadToolsLibrary", "%APPDATA%books/1001_math|1001_math|geometry.js"));
		assertEquals(b64("<div>left pane</div>"), call(page, "EBookNative:loadHtmlPane", "1001_math|%APPDATA%books/1001_math/s_1/steps_1_left.html"));

		// Only URLs loaded after this mark are searched for the answer below.
		int mark = urls(page).size();
		// A notice from the tools view reaches the page by running DATA_EXCHANGE_HANDLER, which is
		// answered with the noticed data.
		command(tools, "EBookNative:noticeDataExchangeHandler", "false|score=3");
		waitFor(() -> lastUrl(page).contains("BY_NativeToolsController.DATA_EXCHANGE_HANDLER()"));
		assertEquals("score=3", lastRespond(urls(page).subList(mark, urls(page).size())));

		// text search
		assertEquals("true", call(page, "EBookNative:setupTextSearchSetting", "bookTextSearchContent|2024-01-01|%APPDATA%books/1001_math|1001_math"));
		// Setup stores the controller script for the search view under textSearchToolsController.
		assertEquals(b64("var BY_NativeToolsController = {};"), WebViewLogicController.getInstance().getApplicationStorageData(activity, page, "textSearchToolsController"));
		File searchPage = new File(prefix, "textSearch/index.html");
		String search = "file://" + searchPage.getCanonicalPath();
		// Showing the search view writes its page under prefix/textSearch, as the file check below
		// confirms.
		command(page, "EBookNative:showTextSearchView", "");
		waitFor(() -> urls(book.getTextSearchWebView()).contains(search));
		assertTrue(searchPage.isFile());
		assertEquals(View.VISIBLE, book.getTextSearchWebView().getVisibility());
		assertEquals("", call(page, "EBookNative:hideTextSearchView", ""));
		// Hiding leaves the view INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, book.getTextSearchWebView().getVisibility());
		// The V3 setup takes only the content name and a second field; its page comes from
		// appResources/EBook/ebktextsearchv3.
		assertEquals("true", call(page, "EBookNative:setupTextSearchSettingV3", "bookTextSearchContent|2024-02-01"));
		File searchPageV3 = new File(prefix, "appResources/EBook/ebktextsearchv3/index.html");
		String searchV3 = "file://" + searchPageV3.getCanonicalPath();
		command(page, "EBookNative:showTextSearchViewV3", "");
		waitFor(() -> urls(book.getTextSearchWebView()).contains(searchV3));
		assertTrue(searchPageV3.isFile());
		assertEquals("", call(page, "EBookNative:hideTextSearchViewV3", ""));

		// V3 tools come from the app's own resources: the bundle ships the ruler
		WebView pane = book.getSplitPaneWebView();
		// The folder and book fields are given as x and y, yet the ruler still loads, from the
		// bundled ebktoolv3 page.
		command(pane, "EBookNative:loadNativeToolsUIV3", "x|y|ruler|ruler|false|200|100|10|-1|5|-1");
		String v3Page = "file://" + new File(prefix, "appResources/EBook/ebktoolv3/index.html").getCanonicalPath();
		waitFor(() -> urls(book.getSplitPaneToolsWebView()).contains(v3Page));
		assertTrue(FileUtils.readFileContent(new File(prefix, "appResources/EBook/ebktoolv3/index.html")).contains("EBookPageToolsV3ContentManager"));
		// The V3 detail carries the bundle's ruler style and script with no controller declaration
		// in front.
		assertEquals("1|ruler|" + b64(".ruler { height: 40px; background: #ffd54f; border-bottom: 1px solid #000; }") + "|"
				+ b64("var ruler = { initialize: function () {} };") + "|" + b64("<div class=\"ruler\"></div>") + "|ruler",
				WebViewLogicController.getInstance().getApplicationStorageData(activity, pane, "toolsDetail"));
	}
}
