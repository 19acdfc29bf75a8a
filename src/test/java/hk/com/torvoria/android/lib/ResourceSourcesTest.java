/*
 * Starts activities configured for the other resource sources and checks where their pages and
 * files come from. Each subclass sets static ApplicationSetting fields before the base onCreate
 * runs. A helper restarts the app in a reset process, so marker files written on the first run
 * decide what the next start does. downloaded.m holds the server bundle's time and f.m holds the
 * app version last laid out.
 */
package hk.com.torvoria.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Environment;

import hk.com.torvoria.android.lib.data.FileUtils;

import java.io.File;

import org.junit.Test;

/** The other resource sources an app on this library may set. */
public class ResourceSourcesTest extends AppTestBase {

	/** An app whose pages are served from its assets. */
	public static class AssetsApp extends AbacusWebViewActivity {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Set before super.onCreate, so the fields are in place when the base class starts.
			ApplicationSetting.ANDROID_RESOURCE_PREFIX = new File(Environment.getExternalStorageDirectory(), ".ABA_Assets").getPath();
			ApplicationSetting.RESOURCES_TYPE = ApplicationSetting.RESOURCES_FROM_ASSETS;
			super.onCreate(savedInstanceState);
		}
	}

	/** An app whose resources are downloaded, as named in assets/download.ini. */
	public static class WebApp extends AbacusWebViewActivity {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			ApplicationSetting.ANDROID_RESOURCE_PREFIX = new File(Environment.getExternalStorageDirectory(), ".ABA_Web").getPath();
			ApplicationSetting.RESOURCES_TYPE = ApplicationSetting.RESOURCES_FROM_WEB;
			super.onCreate(savedInstanceState);
		}
	}

	/** An app whose resources come in its APK expansion file. */
	public static class ExpansionApp extends AbacusWebViewActivity {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			ApplicationSetting.ANDROID_RESOURCE_PREFIX = new File(Environment.getExternalStorageDirectory(), ".ABA_Expansion").getPath();
			ApplicationSetting.RESOURCES_TYPE = ApplicationSetting.RESOURCES_FROM_APK_EXPANSION;
			// The declared size comes from a static field because the framework creates the
			// activity, and the test sets it before each restart.
			ApplicationSetting.APK_EXPANSION_SIZE = declaredSize;
			super.onCreate(savedInstanceState);
		}

		/**
		 * Tests change this between restarts to make the file on disk match the declared size or
		 * not.
		 */
		static long declaredSize;
	}

	static File expansionFile() {
		// Where the test writes the expansion zip for the app to find.
		return new File(Environment.getExternalStorageDirectory(), "Android/obb/ae.com.belvimex.achiever/main.1.ae.com.belvimex.achiever.obb");
	}

	private void startAndInitialize(Class<? extends AbacusWebViewActivity> app) throws Exception {
		// Starts the activity, reports the dialog view as initialized, then waits until the main
		// view has loaded a URL or an alert has appeared.
		start(app);
		command(dialogView(), "WindowDialog:initialized", "");
		waitFor(() -> lastUrl(activity.getMainView().getWebView()) != null || lastAlert() != null);
	}

	/** The app closed, then started anew in a new process. */
	private void restart(Class<? extends AbacusWebViewActivity> app) throws Exception {
		// The old activity goes through pause, stop and destroy before the process is reset.
		controller.pause().stop().destroy();
		resetProcess();
		startAndInitialize(app);
	}

	/**
	 * The initAba.xml placed in each bundle, pointing the app at the local server.
	 */
	private static final String CONFIG = "<domain>127.0.0.1:18080</domain><appname>Web</appname><localresource>true</localresource><mode>1</mode>";

	@Test
	public void assetPagesAreLoadedFromTheAssets() throws Exception {
		startAndInitialize(AssetsApp.class);
		// The agreement page comes first; only after acceptance is index.html loaded from the
		// assets.
		assertEquals("file:///android_asset/agreement/agreement.html", lastUrl(activity.getMainView().getWebView()));
		command(activity.getMainView().getWebView(), "License:acceptAgreement", "true");
		assertEquals("file:///android_asset/index.html", lastUrl(activity.getMainView().getWebView()));
	}

	@Test
	public void webResourcesAreFetchedOnlyWhenTheServerHasNewerOnes() throws Exception {
		File data = startBookServer();
		// The server's resource bundle, which the WebApp downloads on its first start.
		ViewsTest.zip(new File(data, "files/resources/bundle.zip"), "initAba.xml", CONFIG, "index.html", "<html>web</html>");
		startAndInitialize(WebApp.class);
		assertEquals("file://" + prefix + "/agreement/agreement.html", lastUrl(activity.getMainView().getWebView()));
		assertEquals("<html>web</html>", FileUtils.readFileContent(new File(prefix, "index.html")));
		// downloaded.m holds the bundle's modification time cut to whole seconds; 12345 ms is
		// stored as 12000.
		assertEquals(String.valueOf(new File(data, "files/resources/bundle.zip").lastModified() / 1000 * 1000),
				FileUtils.readFileContent(new File(prefix, "downloaded.m")));

		FileUtils.writeFileContent(new File(prefix, "index.html"), "<html>kept</html>", false);
		restart(WebApp.class);
		// The server bundle is no newer than downloaded.m, so the local edit survives the restart.
		assertEquals("<html>kept</html>", FileUtils.readFileContent(new File(prefix, "index.html")));
	}

	@Test
	public void theExpansionFileIsUnzippedOnceForTheVersionOrMissedAloud() throws Exception {
		String missing = "java.lang.Exception: The expansion file is missing, please reopen the app again when finish downloading file !";
		startAndInitialize(ExpansionApp.class);
		assertEquals(missing, lastAlert());
		// Closing the alert finishes the activity.
		command(dialogView(), "WindowDialog:alertButtonClicked", "");
		assertTrue(activity.isFinishing());

		// a file of another size than the declared one is no expansion file
		ViewsTest.zip(expansionFile(), "initAba.xml", CONFIG, "index.html", "<html>expansion</html>");
		// The declared size is 100 bytes off, so the file on disk counts as missing.
		ExpansionApp.declaredSize = expansionFile().length() + 100;
		restart(ExpansionApp.class);
		assertEquals(missing, lastAlert());

		ExpansionApp.declaredSize = expansionFile().length();
		restart(ExpansionApp.class);
		assertEquals("<html>expansion</html>", FileUtils.readFileContent(new File(prefix, "index.html")));
		// f.m records the app version whose file was laid out.
		assertEquals("1.0.0", FileUtils.readFileContent(new File(prefix, "f.m")));
		assertTrue(lastUrl(activity.getMainView().getWebView()).endsWith("/agreement/agreement.html"));

		// the app updated from 1.0.9 to 1.0.10 lays its file out again; going back does not
		android.content.pm.PackageInfo app = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
		FileUtils.writeFileContent(new File(prefix, "f.m"), "1.0.9", false);
		FileUtils.writeFileContent(new File(prefix, "index.html"), "<html>kept</html>", false);
		// 1.0.10 counts as newer than 1.0.9, so versions are not compared as plain strings, where
		// 1.0.10 would sort first.
		app.versionName = "1.0.10";
		restart(ExpansionApp.class);
		assertEquals("<html>expansion</html>", FileUtils.readFileContent(new File(prefix, "index.html")));
		// Going back to an older version leaves the files alone, and f.m keeps 1.0.10.
		app.versionName = "1.0.9";
		FileUtils.writeFileContent(new File(prefix, "index.html"), "<html>kept</html>", false);
		restart(ExpansionApp.class);
		assertEquals("<html>kept</html>", FileUtils.readFileContent(new File(prefix, "index.html")));
		assertEquals("1.0.10", FileUtils.readFileContent(new File(prefix, "f.m")));
	}
}
