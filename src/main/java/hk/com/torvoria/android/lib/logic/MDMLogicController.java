/*
 * Keeps MDM state in one shared instance and serves native requests that arrive from web views.
 * Each handler reads the request, updates the stored flags, the status JSON or the set of
 * registered web views, and returns a Runnable that reports back to the calling view by loading
 * scripts. noticeExchangeDataHandler passes data between the MDM web view and the registered
 * views, and loads the MDM page the first time it is called. clearAllSettings puts every field
 * back to its starting value.
 */
package hk.com.torvoria.android.lib.logic;

import android.webkit.WebView;

import com.google.gson.Gson;

import hk.com.torvoria.android.lib.AbacusActivityHandler;
import hk.com.torvoria.android.lib.ApplicationSetting;
import hk.com.torvoria.android.lib.ErrorDialogCallback;
import hk.com.torvoria.android.lib.data.AbacusNativeRequest;
import hk.com.torvoria.android.lib.data.Base64Coder;
import hk.com.torvoria.android.lib.data.FileUtils;
import hk.com.torvoria.android.lib.view.AbacusWebView;
import hk.com.torvoria.android.lib.view.EBookPageView;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;

public class MDMLogicController {

	/**
	 * Created by getInstance on first use and then reused, so every caller shares the state below.
	 */
	private static MDMLogicController nativeController;

	/**
	 * Set by noticeExchangeDataHandler once it has loaded the MDM page. Until then that handler
	 * writes a default setting and loads the page instead of passing data on.
	 */
	private boolean isMDMLoaded = false;

	/**
	 * Starts as an empty JSON object, so getMDMStatus has a value to return before setMDMStatus is
	 * ever called.
	 */
	private String mdmStatusJson = "{}";

	private HashMap<String, String> mdmStatusMap = new HashMap<String, String>();

	private boolean isStudentSynchronized = false;

	/**
	 * Web views that registered to receive exchanged data. Because it is a set, registering the
	 * same view twice keeps a single entry.
	 */
	final HashSet<WebView> exchangeHandlerWebViewSet = new HashSet<WebView>();

	public static MDMLogicController getInstance() {
		if (nativeController == null) {
			nativeController = new MDMLogicController();
		}
		return nativeController;
	}

	/**
	 * Clear the current settings.
	 */
	public void clearAllSettings() throws Exception {
		this.isMDMLoaded = false;
		this.isStudentSynchronized = false;
		this.mdmStatusJson = "{}";
		this.mdmStatusMap = new HashMap<String, String>();
		this.exchangeHandlerWebViewSet.clear();
	}

	/**
	 * Check whether the student have synchronised or not.
	 */
	public boolean isStudentSynchronized() {
		return this.isStudentSynchronized;
	}

	/**
	 * Set whether the student have synchronised or not.
	 */
	public Runnable setStudentSynchronized(final AbacusActivityHandler abacusActivityHandler, final WebView caller, final AbacusNativeRequest abacusNativeRequest) throws Exception {
		// Only the first '|'-separated field counts, and only the exact text "true" sets the flag.
		// For example "true|x" gives true, while "TRUE" or "yes" give false.
		this.isStudentSynchronized = abacusNativeRequest.requestData.split("\\|")[0].equals("true");
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, "true");
	}

	/**
	 * Set MDM status.
	 */
	public Runnable setMDMStatus(final AbacusActivityHandler abacusActivityHandler, final WebView caller, final AbacusNativeRequest abacusNativeRequest) throws Exception {
		this.mdmStatusJson = Base64Coder.decodeString(abacusNativeRequest.requestData);
		// The map is parsed from the same decoded text that is stored as JSON, so the two fields
		// always describe the same request.
		this.mdmStatusMap = new Gson().fromJson(this.mdmStatusJson, AbacusNativeRequest.REQUEST_JSON_TYPE);
		return new Runnable() {
			public void run() {
				try {
					String mdmString = "false";
					// A missing key falls back to "false". Boolean.parseBoolean ignores case, so
					// "TRUE" turns the MDM button on; any other value, including a null entry,
					// turns it off.
					if (mdmStatusMap.containsKey("isMDMOn"))
						mdmString = mdmStatusMap.get("isMDMOn");
					final boolean isMDMOn = Boolean.parseBoolean(mdmString);
					abacusActivityHandler.getEBookPageView().setButtonActiveStatus(EBookPageView.MDM_BUTTON_INDEX,
							isMDMOn);
					caller.loadUrl(AbacusNativeRequest.generateRespondScript("true"));
					caller.loadUrl(AbacusNativeRequest.generateCallBackScript(abacusNativeRequest.callerID));
				} catch (Exception ex) {
					ErrorDialogCallback callBack = new ErrorDialogCallback(ex, abacusActivityHandler);
					callBack.run();
				}
			}
		};
	}

	/**
	 * Get MDM status.
	 */
	public Runnable getMDMStatus(final AbacusActivityHandler abacusActivityHandler, final WebView caller, final AbacusNativeRequest abacusNativeRequest) throws Exception {
		// Returns the stored JSON Base64-encoded, so it gives an encoded "{}" before any status is
		// set or after clearAllSettings.
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID,
				Base64Coder.encodeString(this.mdmStatusJson));
	}

	/**
	 * Set MDM view visibility.
	 */
	public Runnable setMDMViewVisible(final AbacusActivityHandler abacusActivityHandler, final WebView caller, final AbacusNativeRequest abacusNativeRequest) throws Exception {
		// Uses the same first-field rule as setStudentSynchronized. The value is worked out now
		// and applied only when the Runnable runs.
		final boolean visible = abacusNativeRequest.requestData.split("\\|")[0].equals("true");
		return new Runnable() {

			public void run() {
				try {
					abacusActivityHandler.setMDMViewVisible(visible);
					caller.loadUrl(AbacusNativeRequest.generateRespondScript("true"));
					caller.loadUrl(AbacusNativeRequest.generateCallBackScript(abacusNativeRequest.callerID));
				} catch (Exception ex) {
					ErrorDialogCallback callBack = new ErrorDialogCallback(ex, abacusActivityHandler);
					callBack.run();
				}
			}
		};
	}

	/**
	 * Set up exchange data handler.
	 */
	public Runnable setExchangeDataHandler(final AbacusActivityHandler abacusActivityHandler, final WebView caller, final AbacusNativeRequest abacusNativeRequest) throws Exception {
		this.exchangeHandlerWebViewSet.add(caller);
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, "true");
	}

	/**
	 * Clear up the exchange data handler.
	 */
	public Runnable clearExchangeDataHandler(final AbacusActivityHandler abacusActivityHandler, final WebView caller, final AbacusNativeRequest abacusNativeRequest) throws Exception {
		this.exchangeHandlerWebViewSet.remove(caller);
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, "true");
	}

	/**
	 * Get notifications about exchanging data.
	 */
	public Runnable noticeExchangeDataHandler(final AbacusActivityHandler abacusActivityHandler, final WebView caller, final AbacusNativeRequest abacusNativeRequest) throws Exception {

		// This block runs on every call until the page is loaded. Each time, it replaces entry 4
		// of the native view setting map with default XML for appname "MDM", encoded in Base64.
		if (!isMDMLoaded) {
			HashMap<String, String> newSettingMap = new HashMap<String, String>();
			newSettingMap.put("appname", "MDM");
			String xml = WebViewLogicController.getInstance().getDefaultApplicationSettingXML(newSettingMap);
			xml = Base64Coder.encodeString(xml);
			WebViewLogicController.getInstance().getNativeViewApplicationSettingMap()
					.put(4, xml);
		}

		final ApplicationSetting appSetting = ApplicationSetting.getInstance();
		final File startFile = new File(appSetting.getResourcesDirectory());
		final File localIndex = new File(startFile, "index.html");

		final String url = "file://" + FileUtils.getUrlPath(localIndex);

		return new Runnable() {
			public void run() {
				try {
					// The request data is stored on every call. On the first load this is the only
					// place the data goes, because no script is sent to the page in that branch.
					WebViewLogicController.getInstance().setApplicationStorageData(abacusActivityHandler, caller,
							"mdmRequestData", abacusNativeRequest.requestData);
					AbacusWebView mdmWebView = abacusActivityHandler.getMDMWebView();
					// A call from any view other than the MDM view goes to the MDM view. A call
					// from the MDM view goes to every registered view. The script guard means
					// nothing happens if MDMEngine or its handler is not defined.
					if (mdmWebView.getWebView() != caller) {
						if (!isMDMLoaded) {
							isMDMLoaded = true;
							// All on-page audio is closed before the MDM page starts loading.
							abacusActivityHandler.closeAllOnPageAudio();
							abacusActivityHandler.getMDMWebView().getWebView().loadUrl(url);
						} else {
							mdmWebView.loadUrl(AbacusNativeRequest.generateRespondScript(abacusNativeRequest.requestData));
							mdmWebView
									.loadUrl("javascript: "
											+ "if (window.MDMEngine && window.MDMEngine.EXCHANGE_DATA_HANDLER) {"
											+ " MDMEngine.EXCHANGE_DATA_HANDLER(); }");
						}
					} else {
						// If no view is registered, the data is dropped.
						for (WebView exchangeHandlerWebView : exchangeHandlerWebViewSet) {
							exchangeHandlerWebView.loadUrl(AbacusNativeRequest.generateRespondScript(abacusNativeRequest.requestData));
							exchangeHandlerWebView
									.loadUrl("javascript: "
											+ "if (window.MDMEngine && window.MDMEngine.EXCHANGE_DATA_HANDLER) {"
											+ " MDMEngine.EXCHANGE_DATA_HANDLER(); }");
						}
					}
				} catch (Exception ex) {
					ErrorDialogCallback callBack = new ErrorDialogCallback(ex, abacusActivityHandler);
					callBack.run();
				}
			}
		};
	}

}
