/*
 * Opens the first book's page from the shelf helper, then drives the split pane beside it through
 * the bridge. The test checks which books the pane accepts and opens a second book's page at a
 * given share. It then changes that share by call and by dragging the slider, and uses the V3
 * calls that change the pane's page in place. Results are read from bridge answers, the page
 * view's layout and the URLs each view has loaded.
 */
package hk.com.torvoria.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import hk.com.torvoria.android.lib.view.EBookPageView;

import java.io.File;

import org.junit.Test;

/** The split pane beside the book page, its ratio and its slider. */
public class EBookSplitPaneTest extends AppTestBase {

	@Test
	public void aSecondPageOpensBesideTheFirstAndItsShareFollowsTheSlider() throws Exception {
		WebView main = EBookShelfTest.shelfWithTwoBooks(this);
		EBookPageView book = activity.getEBookPageView();
		WebView page = book.getWebView();
		WebView pane = book.getSplitPaneWebView();
		// The command is not answered inline, so the test waits until the activity reports web
		// view mode 1 before using the page view.
		command(main, "EBookNative:showEBookPage", "%APPDATA%books/1001_math/s_1/index.html");
		waitFor(() -> activity.getCurrentWebViewMode() == 1);

		// An id on the shelf answers false|0 and an unknown one true|3. The answer also depends on
		// which view asks, as the pane's own call further down shows.
		assertEquals("false|0", call(page, "EBookNative:validateSplitPaneView", "1002_eng"));
		assertEquals("true|3", call(page, "EBookNative:validateSplitPaneView", "1009_none"));
		// The replace lets both "false|0%" and "false|0" pass.
		assertEquals("false|0", call(page, "EBookNative:isSplitPaneShown", "").replace("|0%", "|0"));

		String second = "file://" + new File(prefix, "books/1002_eng/s_1/index.html").getCanonicalPath();
		command(page, "EBookNative:showEBookSplitPane", "%APPDATA%books/1002_eng/s_1/index.html|40%");
		waitFor(() -> urls(pane).contains(second));
		// a portrait screen splits top and bottom
		assertEquals(EBookPageView.EBookPageMode.VERTICAL_SPLIT_PANE_MODE, book.getPageMode());
		// The share given when opening is reported back with its percent sign.
		assertEquals("true|40%", call(page, "EBookNative:isSplitPaneShown", ""));
		assertEquals("true|1", call(pane, "EBookNative:validateSplitPaneView", "1002_eng"));
		assertEquals("", call(page, "EBookNative:setSplitPaneRatio", "30%"));
		assertEquals("true|30%", call(page, "EBookNative:isSplitPaneShown", ""));
		// a pane closed by the ratio leaves the whole screen to the other
		assertEquals("", call(page, "EBookNative:setSplitPaneRatio", "5%"));
		// At 5% the page's layout height equals the full display height.
		assertEquals(activity.getResources().getDisplayMetrics().heightPixels, page.getLayoutParams().height);
		assertEquals("", call(page, "EBookNative:setSplitPaneRatio", "30%"));

		View slider = activity.findViewById(R.id.buttonslidervert);
		assertEquals(View.VISIBLE, slider.getVisibility());
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		long now = SystemClock.uptimeMillis();
		// A move and release at a quarter of the display height is reported below as 75%, the
		// three quarters beyond the touch point.
		assertTrue(slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, height / 4f, 0)));
		assertTrue(slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, height / 4f, 0)));
		assertEquals("true|75%", call(page, "EBookNative:isSplitPaneShown", ""));

		// V3: the pane's page changes in place, and the page that asked hears when it is shown
		command(page, "EBookNative:showEBookSplitPaneV3", "1001_math|s_1|steps_1|50%");
		// V3 opening is complete once the pane has run the controller's changePageCallBack script.
		waitFor(() -> urls(pane).stream().anyMatch(u -> u.contains("BY_SplitPaneController.changePageCallBack()")));
		String v3 = "file://" + new File(prefix, "books/1001_math/index.html").getCanonicalPath();
		// The direct V3 call loads the URL it is given unchanged.
		assertEquals("", call(page, "EBookNative:showEBookSplitPaneDirectlyV3", v3));
		assertTrue(urls(pane).contains(v3));
		// Asked from the pane, the V3 check answers true|1; asked from the book page, false|0.
		assertEquals("true|1", call(pane, "EBookNative:validateSplitPaneViewV3", ""));
		assertEquals("false|0", call(page, "EBookNative:validateSplitPaneViewV3", ""));
		// A step that does not exist in the section is refused with an alert.
		assertEquals("The page does not exist.", callExpectingAlert(page, "EBookNative:showEBookSplitPaneV3", "1001_math|s_1|steps_7|50%"));
	}
}
