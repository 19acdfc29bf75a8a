/*
 * Wraps a WebView found in its own layout, sets it up once for JavaScript pages with file access,
 * and attaches a MediaControllerEx anchored to a sibling audio view. initializeLayout must run
 * first: it looks up both child views and creates the controller. The media controller methods and
 * loadUrl dereference what it sets, so they fail with a null reference before it. Clicked links
 * load inside the view, and JavaScript alerts get the WebView's default handling. The orientation
 * mode is only stored here and returned to callers.
 */
package hk.com.torvoria.android.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import hk.com.torvoria.android.lib.AbacusActivityHandler;
import hk.com.torvoria.android.lib.MediaControllerEx;
import hk.com.torvoria.android.lib.R;

public class AbacusWebView extends RelativeLayout {
	/**
	 * Starts at -1 until setOrientationMode stores a value.
	 */
	private int orientationMode = -1;
	private WebView currentWebView = null;
	private AbacusActivityHandler currentAct = null;
	private Context currentContext = null;
	private MediaControllerEx mediaControllerEx;
	
	public AbacusWebView(Context context) {
		super(context);
	}

	public AbacusWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AbacusWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void initializeLayout(Context context, AbacusActivityHandler currentActivity) {
		initializeLayout(context, currentActivity, false);
	}
	
	/**
	 * R.id.webView and R.id.mainPageAudioView must already be children of this layout, since both
	 * are found with this view's findViewById. Calling it again re-applies the settings and builds
	 * a new media controller, so a close listener or audio file set on the old one is lost.
	 */
	public void initializeLayout(Context context, AbacusActivityHandler currentActivity, boolean transparentBG) {
		currentAct = currentActivity;
		currentContext = context;
		currentWebView = (WebView)findViewById(R.id.webView);
		
		currentWebView.getSettings().setJavaScriptEnabled(true);
		currentWebView.getSettings().setSaveFormData(false);
		currentWebView.getSettings().setSavePassword(false);
		currentWebView.getSettings().setSupportZoom(false);
		currentWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		currentWebView.getSettings().setDisplayZoomControls(false);
		currentWebView.getSettings().setBuiltInZoomControls(true);
		currentWebView.getSettings().setLoadWithOverviewMode(false);
		currentWebView.setAnimationCacheEnabled(false);
		currentWebView.setAlwaysDrawnWithCacheEnabled(false);
		currentWebView.setDrawingCacheEnabled(false);
		currentWebView.setVerticalScrollBarEnabled(false);
		currentWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		currentWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		currentWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		currentWebView.getSettings().setAllowFileAccess(true);
		currentWebView.getSettings().setSupportMultipleWindows(false);
		currentWebView.layout(0, 0, 0, 0);
		currentWebView.getSettings().setUseWideViewPort(false);
		// Color 0 is fully transparent ARGB, so whatever lies behind this layout shows through the
		// page.
		if(transparentBG) currentWebView.setBackgroundColor(0);
		
		//Wrap with JavaScript alert handler
		currentWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				// Returning false leaves the alert to the WebView's default handling.
				return false;
			}
		});
		
		//WebView link click handler
		currentWebView.setWebViewClient(new WebViewClient() {       
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	// Returning false lets every clicked link load inside this WebView rather than
		    	// being handed to another app.
		    	return false;
		    }
		});
		
		mediaControllerEx = new MediaControllerEx(currentContext);
		mediaControllerEx.setAnchorView(findViewById(R.id.mainPageAudioView));
	}
	
	public void setMediaControllerCloseButtonActionListener(MediaControllerEx.EventAction closeEventAction) {
		mediaControllerEx.setCloseButtonActionListener(closeEventAction);
	}
	
	/**
	 * Any exception from setAudioFile passes straight to the caller.
	 */
	public void setMediaControllerAudioFile(String mp3Path) throws Exception {
		mediaControllerEx.setAudioFile(mp3Path);
	}
	
	/**
	 * true calls show and false calls hideFromView; no visibility state is kept here.
	 */
	public void setMediaControllerVisible(boolean b) {
		if(b) mediaControllerEx.show();
		else mediaControllerEx.hideFromView();
	}
	
	public MediaControllerEx getMediaControllerEx() {
		return mediaControllerEx;
	}
	
	public WebView getWebView() {
		return currentWebView;
	}
	
	public void loadUrl(String url) {
		currentWebView.loadUrl(url);
	}
	
	public void setOrientationMode(int mode) {orientationMode = mode;}
	public int getOrientationMode() {return orientationMode;}
}
