/*
 * Declares what an activity offers the library's web views and helpers. It covers the UI handler
 * and native alert, prompt, confirm, option and file-chooser dialogs that answer an
 * AbacusNativeRequest. It also covers progress and loading indicators, on-page audio, access to
 * the several web views and which one is displayed, JavaScript callbacks, reload and restart, and
 * orientation control.
 */
package hk.com.torvoria.android.lib;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Handler;
import android.webkit.WebView;

import hk.com.torvoria.android.lib.data.AbacusNativeRequest;
import hk.com.torvoria.android.lib.data.ProgressHandler;
import hk.com.torvoria.android.lib.view.AbacusWebView;
import hk.com.torvoria.android.lib.view.EBookPageView;
import hk.com.torvoria.android.lib.view.WindowView;

public interface AbacusActivityHandler {
	public final static String NO_PROGRESS= "NO_PROGRESS";
	/**
	 * Int codes 0 to 4 naming the displayed view; getCurrentWebViewMode, swapDisplayViewMode and
	 * the orientation methods return or take an int viewMode.
	 */
	public final static int ISOLUTION_VIEW_MODE= 0;
	public final static int EBOOK_PAGE_VIEW_MODE= 1;
	public final static int EXERCISE_VIEW_MODE= 2;
	public final static int MODULE_VIEW_MODE= 3;
	public final static int MDM_VIEW_MODE= 4;

	/**
	 * Values for the fileChooserMode argument of openFileChooser, one named for general files and
	 * one for images.
	 */
	public final static int FILE_CHOOSER_FILE= 1;
	public final static int FILE_CHOOSER_IMAGE= 2;
	public Handler getUIHandler();
	public void showHtmlWindowDialog();
	public String getActivityPackageName();
	public PackageManager getActivityPackageManager();
	public String getIPAddress();
	public void showAlertWithCallBack(final WebView parentWebview, final AbacusNativeRequest request);
	public void showAlert(final String alertMessage);
	public void showAlert(final String alertMessage, WindowView.AlertButtonActionListener alertButtonActionListener);
	public void showPrompt(final WebView parentWebview, final AbacusNativeRequest abacusNativeRequest);
	public void showConfirm(final WebView parentWebview, final AbacusNativeRequest request);
	public void openFileChooser(final WebView parentWebview, final AbacusNativeRequest request, final int fileChooserMode);
	public void showOptionDialog(final WebView parentWebview, final AbacusNativeRequest request);
	
	public AssetManager getActivityAssetsManager();
	
	public void resizeWebViewApplicationCallBack(final WebView webView);
	public void setMultipleTouchEnable(WebView webview, boolean enable);
	
	/**
	 * Builds the Runnable without running it; the result can be handed to callBackToJavascript, so
	 * creating and dispatching a callback are separate steps.
	 */
	public Runnable createJavaScriptCallback(final WebView webView, final String method, final String jsonString);
	public void playOnPageAudio(final String url);
	public void closeAllOnPageAudio();
	public ProgressHandler showProgress(String msg);
	public void showLoading();
	public void hideAllDialog();
	public AbacusWebView getMDMWebView();
	public EBookPageView getEBookPageView();
	public AbacusWebView getMainView();
	public AbacusWebView getModuleWebView();
	public AbacusWebView getExerciseView();
	public int getCurrentWebViewMode();
	
	public void setMDMViewVisible(boolean visible);
	
	public int getCurrentSystemLanguageUID();
	public void callBackToJavascript(Runnable runnable);
	/**
	 * These declare Exception, so every caller must catch or rethrow it.
	 */
	public void reloadApplication() throws Exception;
	public void restartApplication() throws Exception;
	
	public void startNewActivity(Intent intent) throws Exception;
	public void swapDisplayViewMode(int viewMode);
	
	/**
	 * Orientation is set and read per view mode through the viewMode-keyed pair, while
	 * setOrientation and getDefaultOrientationMode take no mode.
	 */
	public int getDefaultOrientationMode();
	public void setViewOrientationMode(int viewMode, int orientationSetting);
	public int getViewOrientationMode(int viewMode);
	public void setOrientation(int orientationSetting);
}
