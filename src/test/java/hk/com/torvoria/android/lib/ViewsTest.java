/*
 * Drives modules, the native exercise view and application control through the page bridge,
 * checking the activity's view mode after each command. A module is installed from a local zip,
 * shown with its own setting and left again, and a native view is given a setting and swapped in.
 * The last steps check that updating opens the store page and that reload, restart and exit each
 * take effect.
 */
package hk.com.torvoria.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Process;
import android.webkit.WebView;

import hk.com.torvoria.android.lib.data.Base64Coder;
import hk.com.torvoria.android.lib.data.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

/** Native views, modules and application control. */
public class ViewsTest extends AppTestBase {

	/**
	 * Takes names and contents in pairs, so it needs an even count; each content is written as
	 * UTF-8 into its entry, after the zip's parent folders are made.
	 */
	static void zip(File zip, String... namesAndContents) throws Exception {
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndContents[i]));
				out.write(namesAndContents[i + 1].getBytes("UTF-8"));
			}
		}
	}

	@Test
	public void modulesAndNativeViewsAreShownWithTheirSettingsAndLeft() throws Exception {
		startToPage();
		WebView main = activity.getMainView().getWebView();
		WebView module = activity.getModuleWebView().getWebView();
		WebView exercise = activity.getExerciseView().getWebView();

		zip(new File(prefix, "phonics.zip"), "index.html", "<html>phonics</html>");
		assertEquals("true", call(main, "DynamicNative:updateNativeModule", "phonics|1.2|%APPDATA%phonics.zip"));
		assertTrue(FileUtils.readFileContent(new File(prefix, "ModuleResources.xml")).contains("<module name=\"phonics\" version=\"1.2\"/>"));
		assertEquals("true", call(main, "DynamicNative:setupModuleViewSetting", "Phonics|127.0.0.1:18080"));
		assertEquals("true", call(main, "DynamicNative:showModuleView", "phonics"));
		// Mode 3 follows showModuleView, and 0 follows backToMainView below.
		assertEquals(3, activity.getCurrentWebViewMode());
		assertTrue(urls(module).contains("file://" + new File(prefix, "phonics/index.html").getCanonicalPath()));
		String moduleSetting = Base64Coder.decodeString(call(module, "loadApplicationSetting", ""));
		// The module view reads the name and domain given to setupModuleViewSetting, not the main
		// configuration.
		assertTrue(moduleSetting.contains("<appname>Phonics</appname>") && moduleSetting.contains("<domain>127.0.0.1:18080</domain>"));
		assertEquals("true", call(module, "DynamicNative:backToMainView", ""));
		assertEquals(0, activity.getCurrentWebViewMode());
		assertEquals("The module is not installed !", callExpectingAlert(main, "DynamicNative:showModuleView", "algebra"));

		assertEquals("true", call(main, "DynamicNative:setApplicationSettingForNativeView", "2|" + Base64Coder.encodeString("<appname>Quiz</appname>")));
		assertEquals("true", call(main, "DynamicNative:swapToNativeView", "2"));
		assertEquals(2, activity.getCurrentWebViewMode());
		// The exercise view answers with exactly the setting given to native view 2.
		assertEquals(Base64Coder.encodeString("<appname>Quiz</appname>"), call(exercise, "loadApplicationSetting", ""));

		command(main, "updateApplication", "");
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		// updateApplication opens the store page of the package named in the market URI.
		assertEquals(Uri.parse("market://details?id=ae.com.belvimex.achiever"), shadowOf(activity).getNextStartedActivity().getData());

		// a reload shows the main view's start page again and forgets the views' settings
		int mark = urls(main).size();
		command(exercise, "DynamicNative:reloadApplication", "");
		waitFor(() -> urls(main).size() > mark);
		assertEquals(0, activity.getCurrentWebViewMode());
		// After the reload, the setting given to the exercise view is gone.
		assertFalse(Base64Coder.decodeString(call(exercise, "loadApplicationSetting", "")).contains("Quiz"));
		int again = urls(main).size();
		command(main, "DynamicNative:restartApplication", "");
		waitFor(() -> urls(main).size() > again);

		command(main, "exitApp", "");
		// exitApp kills the app's own process, as Robolectric's ShadowProcess records.
		waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));
	}
}
