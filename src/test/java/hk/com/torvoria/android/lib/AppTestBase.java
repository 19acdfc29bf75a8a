package hk.com.torvoria.android.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import ae.com.belvimex.achiever.AchieverAE;
import hk.com.torvoria.android.lib.data.Base64Coder;
import hk.com.torvoria.android.lib.view.HtmlWindowView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as Android does and talks to it as its pages do: through the object registered
 * as abacusCommand on a WebView. What a page is sent shows as the URLs loaded into its WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.RecordingWebView.class)
public abstract class AppTestBase {

	/**
	 * Robolectric's WebView, keeping every URL loaded, not only the last, and answering
	 * getHandler with the UI thread's handler as a device's WebView does.
	 */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		static final Map<WebView, List<String>> LOADED = new WeakHashMap<>();

		@org.robolectric.annotation.RealObject
		private WebView self;

		@Implementation
		protected void loadUrl(String url) {
			synchronized (LOADED) {
				LOADED.computeIfAbsent(self, k -> new ArrayList<>()).add(url);
			}
			super.loadUrl(url);
		}

		@Implementation
		public android.os.Handler getHandler() {
			return new android.os.Handler(Looper.getMainLooper());
		}
	}

	protected bookserver.BookServer bookServer;
	protected File serverData;
	protected ActivityController<? extends Activity> controller;
	protected AbacusWebViewActivity activity;
	protected File prefix;

	@Before
	public void resetProcess() throws Exception {
		// a new process: no singletons, no stored preferences
		for (Class<?> type : new Class<?>[] {ApplicationSetting.class, SmartestRequestParser.class,
				hk.com.torvoria.android.lib.logic.AbacusServerLogicController.class,
				hk.com.torvoria.android.lib.logic.ResourceLogicController.class,
				hk.com.torvoria.android.lib.logic.WebViewLogicController.class,
				hk.com.torvoria.android.lib.logic.EBookNativeLogicController.class,
				hk.com.torvoria.android.lib.logic.HttpCommunicationManager.class,
				hk.com.torvoria.android.lib.logic.MDMLogicController.class,
				hk.com.torvoria.android.lib.logic.SoundLogicController.class}) {
			for (Field field : type.getDeclaredFields()) {
				if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		Preferences.userRoot().node("abacus").removeNode();
		synchronized (RecordingWebView.LOADED) {
			RecordingWebView.LOADED.clear();
		}
	}

	/** The book server stand-in on the configured domain, 127.0.0.1:18080, with an empty data folder. */
	protected File startBookServer() throws Exception {
		serverData = java.nio.file.Files.createTempDirectory("bookserver").toFile();
		bookServer = new bookserver.BookServer(serverData, 18080, bookserver.BookServer.PRIVATE_KEY);
		return serverData;
	}

	@org.junit.After
	public void stopBookServer() {
		if (bookServer != null) {
			bookServer.stop();
		}
	}

	/** AchieverAE started as Android starts it. */
	protected AbacusWebViewActivity start() {
		return start(AchieverAE.class);
	}

	protected AbacusWebViewActivity start(Class<? extends AbacusWebViewActivity> type) {
		controller = Robolectric.buildActivity(type).setup();
		activity = (AbacusWebViewActivity) controller.get();
		prefix = new File(ApplicationSetting.ANDROID_RESOURCE_PREFIX);
		return activity;
	}

	/** Start, the dialog page reports initialized, the bundle is laid out and a page loaded. */
	protected AbacusWebViewActivity startToPage() throws Exception {
		start();
		command(dialogView(), "WindowDialog:initialized", "");
		waitFor(() -> lastUrl(activity.getMainView().getWebView()) != null);
		return activity;
	}

	protected WebView dialogView() {
		return findHtmlWindowView((ViewGroup) activity.findViewById(R.id.mainLayout)).getWebView();
	}

	private HtmlWindowView findHtmlWindowView(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof HtmlWindowView) {
				return (HtmlWindowView) child;
			}
		}
		android.app.AlertDialog alert = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		throw new IllegalStateException("no HtmlWindowView" + (alert == null ? "" : ": " + shadowOf(alert).getMessage()));
	}

	/** A page's call: abacusCommand.execute with {command, callerID, nativeRequest}. */
	protected void command(WebView page, String command, String request) throws Exception {
		deliver(page, command, request);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The call as the bridge delivers it, before the UI thread's looper runs. */
	protected void deliver(WebView page, String command, String request) throws Exception {
		dialogMark = urls(dialogView()).size();
		Object bridge = shadowOf(page).getJavascriptInterface("abacusCommand");
		Method execute = bridge.getClass().getMethod("execute", String.class);
		execute.setAccessible(true);
		String json = new com.google.gson.Gson().toJson(Map.of("command", "abacusCommand:" + command,
				"callerID", "7", "nativeRequest", request, "nativeSystemLanguageUID", "1"));
		execute.invoke(bridge, json);
	}

	/** Runs the main looper until the condition holds (background threads go on meanwhile). */
	protected void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	protected static List<String> urls(WebView view) {
		synchronized (RecordingWebView.LOADED) {
			return new ArrayList<>(RecordingWebView.LOADED.getOrDefault(view, new ArrayList<>()));
		}
	}

	protected static String lastUrl(WebView view) {
		List<String> all = urls(view);
		return all.isEmpty() ? null : all.get(all.size() - 1);
	}

	/** The call and wait for the page's nativeCallBack; the answer written into #nativeRespond. */
	protected String call(WebView page, String command, String request) throws Exception {
		int before = urls(page).size();
		command(page, command, request);
		return answerAfter(page, before);
	}

	/** Waits for nativeCallBack in the page after its first `before` URLs; the answer sent with it. */
	protected String answerAfter(WebView page, int before) throws Exception {
		waitFor(() -> lastAlert() != null || urls(page).subList(before, urls(page).size()).stream().anyMatch(u -> u.contains("nativeCallBack(\"7\")")));
		org.junit.Assert.assertNull("alert", lastAlert());
		return lastRespond(urls(page).subList(before, urls(page).size()));
	}

	/** The text last written into #nativeRespond among these URLs, or null. */
	protected static String lastRespond(List<String> sent) {
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (sent.get(i).contains("nativeRespond\").textContent = \"")) {
				String script = sent.get(i);
				StringBuilder text = new StringBuilder();
				for (int c = script.indexOf("textContent = \"") + 15; script.charAt(c) != '"'; c++) {
					char ch = script.charAt(c);
					if (ch == '\\') {
						ch = script.charAt(++c);
						ch = ch == 'n' ? '\n' : ch == 'r' ? '\r' : ch;
					}
					text.append(ch);
				}
				return text.toString();
			}
		}
		return null;
	}

	/** The dialog page's fields, decoded, as it was last asked to show the given dialog. */
	protected String dialogShown(String function) throws Exception {
		waitFor(() -> dialogFields(function) != null);
		return dialogFields(function);
	}

	/** What the dialog page was sent before the last command. */
	private int dialogMark = 0;

	private String dialogFields(String function) {
		List<String> sent = urls(dialogView());
		sent = sent.subList(Math.min(dialogMark, sent.size()), sent.size());
		int shown = sent.lastIndexOf("javascript: AbacusWindowDialogController." + function + "();");
		if (shown < 0) {
			return null;
		}
		StringBuilder fields = new StringBuilder();
		for (String field : lastRespond(sent.subList(0, shown)).split("\\|")) {
			fields.append(fields.length() == 0 ? "" : "|").append(Base64Coder.decodeString(field));
		}
		return fields.toString();
	}

	/** The message of the last alert the dialog page was asked to show, or null. */
	protected String lastAlert() {
		String fields = dialogFields("showAlert");
		return fields == null ? null : fields.split("\\|")[0];
	}

	/** The call, then the message of the error alert it ends in. */
	protected String callExpectingAlert(WebView page, String command, String request) throws Exception {
		int before = urls(dialogView()).size();
		command(page, command, request);
		waitFor(() -> urls(dialogView()).subList(before, urls(dialogView()).size()).stream()
				.anyMatch(u -> u.contains("AbacusWindowDialogController.showAlert();")));
		return lastAlert();
	}
}
