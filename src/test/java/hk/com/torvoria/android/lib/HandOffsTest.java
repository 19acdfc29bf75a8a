/*
 * Checks the commands that hand work to other apps. The test reads each started intent from the
 * Robolectric shadow of the activity. A file chooser's result is fed back through that shadow and
 * arrives at the page as a Base64 path. Opening a link and updating the bookshelf each start an
 * activity with the link as its data.
 */
package hk.com.torvoria.android.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import hk.com.torvoria.android.lib.data.Base64Coder;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Hand-offs to other apps; the file chooser's result comes back to the page. */
public class HandOffsTest extends AppTestBase {

	@Test
	public void filesAndLinksOpenInOtherAppsAndTheChosenFileReachesThePage() throws Exception {
		startToPage();
		WebView main = activity.getMainView().getWebView();
		ShadowActivity shadow = shadowOf(activity);

		call(main, "writeFile", "%APPDATA%doc/report.pdf|" + Base64Coder.encodeString("%PDF"));
		// Both open commands start an ACTION_VIEW intent with the file's URI and a MIME type taken
		// from the .pdf extension.
		for (String command : new String[] {"openFileWithDefaultApplication", "openFileForceWithDefaultApplication"}) {
			assertEquals("true", call(main, command, "%APPDATA%doc/report.pdf"));
			Intent viewer = shadow.getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, viewer.getAction());
			assertEquals(Uri.fromFile(new File(prefix, "doc/report.pdf")), viewer.getData());
			assertEquals("application/pdf", viewer.getType());
		}
		assertEquals("The file does not exist: %APPDATA%doc/none.pdf", callExpectingAlert(main, "openFileWithDefaultApplication", "%APPDATA%doc/none.pdf"));

		int mark = urls(main).size();
		command(main, "openFileChooser", "2");
		// A one-slot array lets the lambda keep the intent it polled, since a lambda may only
		// capture effectively final locals.
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		waitFor(() -> (started[0] = shadow.getNextStartedActivityForResult()) != null && Intent.ACTION_CHOOSER.equals(started[0].intent.getAction()));
		ShadowActivity.IntentForResult chooser = started[0];
		assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/DCIM/cat.png")));
		assertEquals(Base64Coder.encodeString("/sdcard/DCIM/cat.png"), answerAfter(main, mark));

		// Clearing the queue makes the next started activity the one from openECube.
		shadow.clearNextStartedActivities();
		// The link is started unchanged as the intent's data.
		assertEquals("true", call(main, "EBookNative:openECube", "ecube://open?book=B-17"));
		assertEquals(Uri.parse("ecube://open?book=B-17"), shadow.getNextStartedActivity().getData());
		assertEquals("Error on open ecube ! ", callExpectingAlert(main, "EBookNative:openECube", ""));

		command(main, "EBookProgressNative:updateBookshelf", "Updating");
		waitFor(() -> shadow.peekNextStartedActivity() != null);
		assertEquals(Uri.parse("market://details?id=ae.com.belvimex.achiever"), shadow.getNextStartedActivity().getData());
	}
}
