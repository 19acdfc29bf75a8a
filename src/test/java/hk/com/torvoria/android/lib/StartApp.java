package hk.com.torvoria.android.lib;

import android.webkit.WebView;

import org.junit.Test;

/**
 * Starts the app in Robolectric, its host here, and prints what it shows: the page in the main
 * WebView and the dialogs. Not part of the test run: mvn test -Dtest=StartApp
 * (-Daccept=true answers the licence agreement as the user's accept button does).
 */
public class StartApp extends AppTestBase {

	@Test
	public void run() throws Exception {
		start();
		WebView main = activity.getMainView().getWebView();
		System.out.println("dialog page: " + lastUrl(dialogView()));
		command(dialogView(), "WindowDialog:initialized", "");
		waitFor(() -> lastUrl(main) != null || lastAlert() != null);
		if (Boolean.getBoolean("accept") && lastUrl(main).endsWith("agreement.html")) {
			command(main, "License:acceptAgreement", "true");
		}
		System.out.println("resources: " + prefix);
		System.out.println("main page: " + lastUrl(main));
		System.out.println("alert: " + lastAlert());
	}
}
