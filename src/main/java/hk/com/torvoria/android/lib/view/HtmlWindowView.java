/*
 * Drives a dialog page bundled in the app assets through a WebView, in both directions. Most show
 * methods store a listener, encode their text into fields joined by "|", and post three steps to
 * the activity's UI handler: a respond script with that data, a call into the page's
 * AbacusWindowDialogController, and a request for the activity to show the dialog. The page
 * answers through the AbacusCommand object registered as "abacusCommand". Its execute method
 * parses a JSON request, posts the matching listener to the UI handler and hides the dialog.
 * initializeLayout must run before initialize or any show method, because they use the WebView and
 * activity it stores.
 */
package hk.com.torvoria.android.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.google.gson.Gson;

import hk.com.torvoria.android.lib.AbacusActivityHandler;
import hk.com.torvoria.android.lib.R;
import hk.com.torvoria.android.lib.data.AbacusNativeRequest;
import hk.com.torvoria.android.lib.data.Base64Coder;
import hk.com.torvoria.android.lib.data.SystemLanguageUID;

import java.util.HashMap;
import java.util.List;

public class HtmlWindowView extends RelativeLayout {
	/**
	 * One listener is kept per dialog kind. A later show call of the same kind replaces it, and
	 * none is cleared after a click, so each click event goes to whatever was set last.
	 */
	private WindowView.InitializationEventListener eventHandler = null;
	private WindowView.AlertButtonActionListener alertButtonActionListener = null;
	private WindowView.ConfirmButtonActionListener confirmButtonActionListener = null;
	private WindowView.PromptButtonActionListener promptButtonActionListener = null;
	private WindowView.OptionButtonActionListener optionButtonActionListener = null;
	private WebView currentWebView = null;
	private AbacusActivityHandler currentAct = null;
	private Context currentContext = null;

	public HtmlWindowView(Context context) {
		super(context);
	}

	public HtmlWindowView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HtmlWindowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void initializeLayout(Context context, AbacusActivityHandler currentActivity) {
		currentAct = currentActivity;
		currentContext = context;
		// The WebView must already be a child of this layout. It gets no zoom and a transparent
		// background.
		currentWebView = (WebView)findViewById(R.id.webView);
		resetWebViewSetting(currentWebView, false, true);
		
		//Add command handler class to WindowDialog webview
		currentWebView.addJavascriptInterface(new AbacusCommand(currentWebView), "abacusCommand");
	}
	
	public void initialize(WindowView.InitializationEventListener eventHandler) {
		this.eventHandler = eventHandler;
		// When the page later sends the initialized command, execute posts this listener to the UI
		// handler.
		currentWebView.loadUrl("file:///android_asset/windowdialog/dialog.html");
	}
	
	public WebView getWebView() {
		return currentWebView;
	}
	
	//****************************************************************************************************
	//	WindowDialog Controller Functions
	//****************************************************************************************************
	public void showAlert(String message, int currentSystemLanguageUID, WindowView.AlertButtonActionListener alertButtonActionListener, String buttonText) {
		this.alertButtonActionListener = alertButtonActionListener;
		// A null or empty label falls back to ALERT_BUTTON_MESSAGE at the language UID, so the UID
		// must be a valid index of that array.
		if(buttonText == null || buttonText.equals("")) buttonText = SystemLanguageUID.ALERT_BUTTON_MESSAGE[currentSystemLanguageUID];
		// Each field is encoded on its own and then joined, so message M and label L become
		// enc(M)|enc(L).
		final String content = Base64Coder.encodeString(message) + "|" + Base64Coder.encodeString(buttonText);
		currentAct.getUIHandler().post(new Runnable() { public void run() {
			// The controller call that follows takes no arguments, so the text reaches the page
			// only through this respond script, which is loaded first.
			currentWebView.loadUrl(AbacusNativeRequest.generateRespondScript(content));
			currentWebView.loadUrl("javascript: AbacusWindowDialogController.showAlert();");
			currentAct.showHtmlWindowDialog();
		}});
	}
	
	public void showLoading() {
		currentAct.getUIHandler().post(new Runnable() { public void run() {
			// No data is sent and no listener is stored for the loading view.
			currentWebView.loadUrl("javascript: AbacusWindowDialogController.showLoading();");
			currentAct.showHtmlWindowDialog();
		}});
	}
	
	public void showProgress(String message, int currentSystemLanguageUID) {
		final String content = Base64Coder.encodeString(message);
		currentAct.getUIHandler().post(new Runnable() { public void run() {
			currentWebView.loadUrl(AbacusNativeRequest.generateRespondScript(content));
			// The bar is set to 0 before the show call, and updateProgress moves it after that.
			currentWebView.loadUrl("javascript: AbacusWindowDialogController.updateProgress(0);");
			currentWebView.loadUrl("javascript: AbacusWindowDialogController.showProgress();");
			currentAct.showHtmlWindowDialog();
		}});
	}
	
	public void showConfirm(String message, WindowView.ConfirmButtonActionListener confirmButtonActionListener, int currentSystemLanguageUID, String yesText, String noText) {
		this.confirmButtonActionListener = confirmButtonActionListener;
		// The defaults depend only on yesText. When it is null or empty, both labels are replaced,
		// even a noText that was given, and any UID other than ENGLISH gets the Chinese labels.
		if(yesText == null || yesText.equals("")) {
			if(currentSystemLanguageUID == SystemLanguageUID.ENGLISH) {
				yesText = "Yes"; noText = "No";
			}else {
				yesText = "是"; noText = "否";
			}
		}
		final String content = Base64Coder.encodeString(message) + "|" +
								Base64Coder.encodeString(yesText) + "|" +
								Base64Coder.encodeString(noText);
		currentAct.getUIHandler().post(new Runnable() { public void run() {
			currentWebView.loadUrl(AbacusNativeRequest.generateRespondScript(content));
			currentWebView.loadUrl("javascript: AbacusWindowDialogController.showConfirm();");
			currentAct.showHtmlWindowDialog();
		}});
	}
	
	public void showPrompt(String message, String textFieldMessage, WindowView.PromptButtonActionListener promptButtonActionListener, int currentSystemLanguageUID, String yesText, String noText) {
		this.promptButtonActionListener = promptButtonActionListener;
		if(yesText == null || yesText.equals("")) {
			if(currentSystemLanguageUID == SystemLanguageUID.ENGLISH) {
				yesText = "Yes"; noText = "No";
			}else {
				yesText = "是"; noText = "否";
			}
		}
		// Four fields in fixed order: message, textFieldMessage, yes label, no label.
		final String content = Base64Coder.encodeString(message) + "|" +
								Base64Coder.encodeString(textFieldMessage) + "|" +
								Base64Coder.encodeString(yesText) + "|" +
								Base64Coder.encodeString(noText);
		currentAct.getUIHandler().post(new Runnable() { public void run() {
			currentWebView.loadUrl(AbacusNativeRequest.generateRespondScript(content));
			currentWebView.loadUrl("javascript: AbacusWindowDialogController.showPrompt();");
			currentAct.showHtmlWindowDialog();
		}});
	}
	
	public void showOptionDialog(String message, List<String> buttonText, WindowView.OptionButtonActionListener optionButtonActionListener, int currentSystemLanguageUID) {
		this.optionButtonActionListener = optionButtonActionListener;
		String texts = "";
		// The labels are joined with "|" and encoded as one field. For example, ["OK","Later"]
		// becomes "OK|Later". An empty label keeps its place.
		for(int m=0; m<buttonText.size(); m++) {
			if(m > 0) texts += "|";
			texts += buttonText.get(m);
		}
		// All labels go into a single encoded field, so the content has two fields whatever the
		// number of buttons.
		final String content = Base64Coder.encodeString(message) + "|" + Base64Coder.encodeString(texts);
		currentAct.getUIHandler().post(new Runnable() { public void run() {
			currentWebView.loadUrl(AbacusNativeRequest.generateRespondScript(content));
			currentWebView.loadUrl("javascript: AbacusWindowDialogController.showOptionDialog();");
			currentAct.showHtmlWindowDialog();
		}});
	}
	
	public void hideDialog() {
		currentAct.getUIHandler().post(new Runnable() { public void run() {
			// Only the page's dialogs are hidden. Unlike the click branches in execute, this does
			// not call currentAct.hideAllDialog.
			currentWebView.loadUrl("javascript: AbacusWindowDialogController.hideAll();");
		}});
	}
	
	public void updateProgress(final int percentage) {
		currentAct.getUIHandler().post(new Runnable() { public void run() {
			// The integer is written into the script text as is, so 45 gives updateProgress(45).
			// No range check is made here.
			currentWebView.loadUrl("javascript: AbacusWindowDialogController.updateProgress(" + percentage + ");");
		}});
	}
	
	/**
	 * for resetting webview setting
	 */
	private void resetWebViewSetting(WebView webView, boolean zoomable, boolean transparentBG) {
		//Detect screen density and adjust zoom density depend on it
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int screenDensity = metrics.densityDpi;
		WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.MEDIUM;
		// densityDpi 120 (low) maps to CLOSE, 160 to MEDIUM and 240 (high) to FAR. Any other
		// value, such as 320, keeps MEDIUM.
		switch(screenDensity){
		case DisplayMetrics.DENSITY_LOW:
			zoomDensity = WebSettings.ZoomDensity.CLOSE;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			zoomDensity = WebSettings.ZoomDensity.MEDIUM;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			zoomDensity = WebSettings.ZoomDensity.FAR;
			break;
		default: break;
		}
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setSavePassword(false);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setSupportMultipleWindows(false);
	
		//Zoom dependent setting
		webView.getSettings().setDefaultZoom(zoomDensity);
		// Every zoom-related switch follows the zoomable flag. This class passes false, so the
		// page is neither zoomable nor laid out on a wide viewport.
		webView.getSettings().setSupportZoom(zoomable);
		webView.getSettings().setBuiltInZoomControls(zoomable);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setLoadWithOverviewMode(zoomable);
		webView.getSettings().setUseWideViewPort(zoomable);
		webView.setInitialScale(1);
		
		//Background color setting
		if(transparentBG) {
			// Color 0 makes the view transparent, and the background drawable also gets alpha 0
			// when there is one.
			webView.setBackgroundColor(0);
			if(webView.getBackground() != null) webView.getBackground().setAlpha(0);
		}
		
		//Wrap with JavaScript alert handler
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return false;
			}
		});
		
		//WebView link click handler
		webView.setWebViewClient(new WebViewClient() {       
		    // Returning true stops the load, so a null URL or any URL outside android_asset is not
		    // shown here, while asset pages load as normal.
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	//Only bundled asset pages may be shown in the window dialog webview
		    	return url == null || !url.startsWith("file:///android_asset/");
		    }
		});
	}
	
	/**
	 * JavaScript interface receiving commands from the window dialog page
	 */
	private class AbacusCommand {
		private final WebView caller;
		public AbacusCommand(WebView caller) {
			this.caller = caller;
		}
		
		/**
		 * The page calls this through the bridge object on a WebView background thread, not the UI
		 * thread, which is why each listener is posted to the UI handler.
		 */
		@JavascriptInterface
		@SuppressWarnings("unchecked")
		public void execute(String commandData) throws Exception {
			// The JSON must hold a string command. callerID defaults to "0" and nativeRequest to
			// an empty string when they are absent.
			@SuppressWarnings("rawtypes")
			HashMap requestMap = (HashMap)new Gson().fromJson(commandData, AbacusNativeRequest.REQUEST_JSON_TYPE);
			
			//Get request type
			final String[] commandString = ((String)requestMap.get("command")).split(":");
			String callerID = "0";
			if(requestMap.containsKey("callerID")) callerID = (String)requestMap.get("callerID");
			String requestData = "";
			if(requestMap.containsKey("nativeRequest")) requestData = (String)requestMap.get("nativeRequest");
			AbacusNativeRequest abacusNativeRequest = new AbacusNativeRequest(callerID, requestData);
			
			// A request whose first field does not start with abacusCommand is ignored, and so is
			// an unknown command name.
			if(commandString[0].startsWith("abacusCommand")) {
				String command = commandString[2];
				if(command.equals("initialized")) {
					if(eventHandler != null) {
						currentAct.getUIHandler().post(new Runnable() { public void run() {
							eventHandler.initialized();
						}});
					}
				}else if(command.equals("alertButtonClicked")) {
					if(alertButtonActionListener != null) {
						currentAct.getUIHandler().post(new Runnable() { public void run() {
							alertButtonActionListener.actionPerformed();
						}});
					}
					// After the listener is posted, the page's dialog is hidden and the activity
					// is asked to hide all dialogs. Every click branch ends with the same pair.
					hideDialog(); currentAct.hideAllDialog();
				}else if(command.equals("confirmButtonClicked")) {
					// Request data "0" means yes and any other integer means no. Non-numeric data
					// throws NumberFormatException.
					final boolean isYesClicked = (Integer.parseInt(abacusNativeRequest.requestData) == 0) ? true : false;
					if(confirmButtonActionListener != null) {
						currentAct.getUIHandler().post(new Runnable() { public void run() {
							confirmButtonActionListener.actionPerformed(isYesClicked);
						}});
					}
					hideDialog(); currentAct.hideAllDialog();
				}else if(command.equals("promptButtonClicked")) {
					// The data is the encoded input text and a button code joined by "|", so
					// enc(T)|0 gives text T with yes. Both fields must be present.
					String[] request = abacusNativeRequest.requestData.split("\\|");
					final String inputText = Base64Coder.decodeString(request[0].trim());
					final boolean isYesClicked = (Integer.parseInt(request[1]) == 0) ? true : false;
					if(promptButtonActionListener != null) {
						currentAct.getUIHandler().post(new Runnable() { public void run() {
							promptButtonActionListener.actionPerformed(isYesClicked, inputText);
						}});
					}
					hideDialog(); currentAct.hideAllDialog();
				}else if(command.equals("optionButtonClicked")) {
					// The data is parsed as the button's index, such as "1", and passed unchanged
					// to the listener.
					final int buttonIndex = Integer.valueOf(abacusNativeRequest.requestData);
					if(optionButtonActionListener != null) {
						currentAct.getUIHandler().post(new Runnable() { public void run() {
							optionButtonActionListener.actionPerformed(buttonIndex);
						}});
					}
					hideDialog(); currentAct.hideAllDialog();
				}
			}
		}
	}
}
