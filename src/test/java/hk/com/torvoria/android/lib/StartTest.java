/*
 * Follows the first and later starts of the app: the bundle is unpacked under a folder ending in
 * .ABA_AchieverAE and the agreement page shows until it is accepted. Accepting writes accepted.m,
 * after which a start opens index.html directly, while declining finishes the activity without
 * that file.
 */
package hk.com.torvoria.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import java.io.File;

import org.junit.Test;

/** The start sequence, the licence agreement and the back button in e-book mode. */
public class StartTest extends AppTestBase {

	@Test
	public void startUnzipsTheBundleAndAsksForTheAgreementUntilAccepted() throws Exception {
		startToPage();
		WebView main = activity.getMainView().getWebView();
		assertTrue(prefix.getPath().endsWith(".ABA_AchieverAE"));
		assertTrue(new File(prefix, "initAba.xml").exists());
		assertEquals("file://" + prefix + "/agreement/agreement.html", lastUrl(main));

		command(main, "License:acceptAgreement", "true");
		assertTrue(new File(prefix, "accepted.m").exists());
		assertEquals("file://" + prefix + "/index.html", lastUrl(main));

		// a second start goes straight to the index page
		controller.pause().stop().destroy();
		// A new process after destroy shows that acceptance is kept in accepted.m rather than in
		// memory.
		resetProcess();
		startToPage();
		assertEquals("file://" + prefix + "/index.html", lastUrl(activity.getMainView().getWebView()));
	}

	@Test
	public void decliningTheAgreementFinishes() throws Exception {
		startToPage();
		command(activity.getMainView().getWebView(), "License:acceptAgreement", "false");
		assertTrue(activity.isFinishing());
		assertFalse(new File(prefix, "accepted.m").exists());
	}
}
