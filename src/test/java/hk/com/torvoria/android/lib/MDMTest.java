/*
 * Drives the MDM bridge from the main, module and MDM views. Status set from one view is read back
 * from another, and the module registers as the exchange handler. The first notice loads the MDM
 * page with the data stored for it. Later notices run EXCHANGE_DATA_HANDLER in the target view,
 * which is answered with the noticed data, and a notice from the MDM view reaches the module.
 */
package hk.com.torvoria.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;

import hk.com.torvoria.android.lib.data.Base64Coder;

import org.junit.Test;

/** MDM status, the MDM view and the exchange of data between the views. */
public class MDMTest extends AppTestBase {

	@Test
	public void dataNoticedFromOneViewReachesTheMDMPageAndBack() throws Exception {
		startToPage();
		WebView main = activity.getMainView().getWebView();
		WebView module = activity.getModuleWebView().getWebView();
		WebView mdm = activity.getMDMWebView().getWebView();

		// A Base64 JSON status set from the main view comes back unchanged when read from the
		// module view.
		String status = Base64Coder.encodeString("{\"isMDMOn\":\"true\",\"classUID\":\"3A\"}");
		assertEquals("true", call(main, "MDMNative:setMDMStatus", status));
		assertEquals(status, call(module, "MDMNative:getMDMStatus", ""));
		assertEquals("true", call(main, "MDMNative:setStudentSynchronized", "true"));
		assertTrue(hk.com.torvoria.android.lib.logic.MDMLogicController.getInstance().isStudentSynchronized());
		assertEquals("true", call(main, "MDMNative:setMDMViewVisible", "true"));
		assertEquals(View.VISIBLE, activity.getMDMWebView().getVisibility());
		// From here, notices from the MDM view go to the module view.
		assertEquals("true", call(module, "MDMNative:setExchangeDataHandler", ""));

		// the first notice loads the MDM page, which finds the data and its settings stored for it
		command(main, "MDMNative:noticeExchangeDataHandler", "lesson=4");
		// The first notice has loaded the MDM page once the MDM view's last URL ends with
		// index.html.
		waitFor(() -> lastUrl(mdm) != null && lastUrl(mdm).endsWith("/index.html"));
		assertEquals("lesson=4", call(mdm, "getApplicationStorage", "mdmRequestData"));
		assertTrue(Base64Coder.decodeString(call(mdm, "loadApplicationSetting", "")).contains("<appname>MDM</appname>"));

		int mark = urls(mdm).size();
		// With the page already loaded, the next notice runs EXCHANGE_DATA_HANDLER in the MDM view
		// instead of loading a page.
		command(main, "MDMNative:noticeExchangeDataHandler", "lesson=5");
		waitFor(() -> lastUrl(mdm).contains("MDMEngine.EXCHANGE_DATA_HANDLER()"));
		assertEquals("lesson=5", lastRespond(urls(mdm).subList(mark, urls(mdm).size())));

		mark = urls(module).size();
		// A notice from the MDM view reaches the module, which registered as the handler.
		command(mdm, "MDMNative:noticeExchangeDataHandler", "done");
		waitFor(() -> lastUrl(module).contains("MDMEngine.EXCHANGE_DATA_HANDLER()"));
		assertEquals("done", lastRespond(urls(module).subList(mark, urls(module).size())));

		assertEquals("true", call(module, "MDMNative:clearExchangeDataHandler", ""));
		// lock is not an MDM command, so the call alerts.
		assertEquals("No Suitable Commands is found !", callExpectingAlert(main, "MDMNative:lock", ""));
	}
}
