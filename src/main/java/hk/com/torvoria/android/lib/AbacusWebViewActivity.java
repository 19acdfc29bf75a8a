/*
 * Hosts five stacked web views (main, module, e-book, exercise and device-management) and an HTML
 * window view for dialogs and progress, and bridges their JavaScript to native code. onCreate
 * builds the views and gives each WebView its own "abacusCommand" bridge; once the window view
 * reports it is initialized, one of three background tasks prepares resources (bundled zip, web
 * download or expansion file) according to ApplicationSetting.RESOURCES_TYPE, and each ends in
 * startApplication, which loads the agreement page or index.html. JavaScript requests are parsed
 * from JSON, dispatched by command prefix to task objects on a shared thread pool, and answered
 * through JavascriptNativeCallBack runnables posted to uiHandler. currentWebViewMode records which
 * view is shown and steers audio, back-key and swap handling.
 */
package hk.com.torvoria.android.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;

import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.gson.Gson;

import hk.com.torvoria.android.lib.MediaControllerEx.EventAction;
import hk.com.torvoria.android.lib.data.AbacusNativeRequest;
import hk.com.torvoria.android.lib.data.AbacusServerNativeTask;
import hk.com.torvoria.android.lib.data.Base64Coder;
import hk.com.torvoria.android.lib.data.DynamicNativeTask;
import hk.com.torvoria.android.lib.data.EBookLogicNativeTask;
import hk.com.torvoria.android.lib.data.EBookProgressNativeTask;
import hk.com.torvoria.android.lib.data.FileUtils;
import hk.com.torvoria.android.lib.data.MDMNativeTask;
import hk.com.torvoria.android.lib.data.ProgressHandler;
import hk.com.torvoria.android.lib.data.ProgressNativeTask;
import hk.com.torvoria.android.lib.data.ProgressStatusDelegate;
import hk.com.torvoria.android.lib.data.SoundLogicNativeTask;
import hk.com.torvoria.android.lib.data.SystemLanguageUID;
import hk.com.torvoria.android.lib.data.WebViewNativeTask;
import hk.com.torvoria.android.lib.logic.AbacusServerLogicController;
import hk.com.torvoria.android.lib.logic.EBookNativeLogicController;
import hk.com.torvoria.android.lib.logic.HttpCommunicationManager;
import hk.com.torvoria.android.lib.logic.MDMLogicController;
import hk.com.torvoria.android.lib.logic.VersionComparator;
import hk.com.torvoria.android.lib.logic.WebViewLogicController;
import hk.com.torvoria.android.lib.view.AbacusWebView;
import hk.com.torvoria.android.lib.view.EBookPageView;
import hk.com.torvoria.android.lib.view.HtmlWindowView;
import hk.com.torvoria.android.lib.view.WindowView.AlertButtonActionListener;
import hk.com.torvoria.android.lib.view.WindowView.ConfirmButtonActionListener;
import hk.com.torvoria.android.lib.view.WindowView.InitializationEventListener;
import hk.com.torvoria.android.lib.view.WindowView.OptionButtonActionListener;
import hk.com.torvoria.android.lib.view.WindowView.PromptButtonActionListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.htmlparser.jericho.Config;
import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.LoggerProvider;
import net.htmlparser.jericho.Source;

public class AbacusWebViewActivity extends Activity implements AbacusActivityHandler {
	
	/**
	 * Static and not final, so they can be replaced before the startup tasks call showProgress
	 * with them; they are the progress captions for the download and unzip phases.
	 */
	public static String BEGINNING_DOWNLOAD_MESSAGE = "檔案下載中。。。";
	public static String BEGINNING_UNZIPPING_MESSAGE = "檔案解壓縮進行中。。。";
	/**
	 * Label of the only button on the startup failure dialog built in onCreate; pressing it
	 * finishes the activity.
	 */
	public static String BEGINNING_OK_BUTTON_TEXT = "是";

	private AbacusWebView mainWebView;
	private AbacusWebView moduleWebView;
	private EBookPageView eBookPageView;
	private AbacusWebView exerciseWebView;
	private AbacusWebView mdmWebView;
	
	private HtmlWindowView htmlWindowView;
	
	private RelativeLayout mainLayout;
	
	//variables for file chooser
	private WebView fileChooserCaller = null;
	/**
	 * Both are set by openFileChooser and read back in onActivityResult, so only one pick can be
	 * pending: a second openFileChooser call before the result arrives replaces the first caller
	 * and request.
	 */
	private AbacusNativeRequest fileChooserRequest = null;
	
	/**
	 * Title of the startup failure dialog; setAppName replaces it.
	 */
	private String APP_NAME = "AbacusActivity";

	/**
	 * Lets anonymous and inner classes pass the activity itself, where a bare this would name the
	 * inner instance.
	 */
	private final AbacusWebViewActivity currentActivity = this;
	
	/**
	 * Starts in ISOLUTION_VIEW_MODE, matching onCreate, which leaves mainWebView as the only
	 * visible content view.
	 */
	private int currentWebViewMode = ISOLUTION_VIEW_MODE;
	/**
	 * Used as an index into the SystemLanguageUID label arrays, so it must stay within their
	 * bounds. onCreate sets it to 4, and every AbacusCommand.execute resets it to 1 or to the
	 * request's nativeSystemLanguageUID.
	 */
	private int currentSystemLanguageUID = 2; 
	/**
	 * Applied to the main and e-book views; the exercise view is fixed to sensor landscape
	 * instead.
	 */
	private int DEFAULT_ORIENTATION_TYPE = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	
    /**
     * Built when the activity is constructed, so it posts to the main thread; background tasks and
     * JavaScript bridge threads use it for every view change.
     */
    private final Handler uiHandler = new Handler();
    /**
     * One shared listener for every view's media controller close button and for
     * closeAllOnPageAudio: it clears the audio file and hides the controller on all five views,
     * not just the visible one.
     */
    private final EventAction closeEventAction = new EventAction() {
		
		@Override
		public void actionPerformed() {
			// One try around all five views, so an exception from one view skips the views after
			// it and is then ignored.
			try {
	            mainWebView.setMediaControllerAudioFile(null);
	            mainWebView.setMediaControllerVisible(false);
	            
	            moduleWebView.setMediaControllerAudioFile(null);
	            moduleWebView.setMediaControllerVisible(false);
	            
	            eBookPageView.setMediaControllerAudioFile(null);
	            eBookPageView.setMediaControllerVisible(false); 
	            
	            exerciseWebView.setMediaControllerAudioFile(null);
	            exerciseWebView.setMediaControllerVisible(false); 
	            
	            mdmWebView.setMediaControllerAudioFile(null);
	            mdmWebView.setMediaControllerVisible(false);
			}catch(Exception e){
			}
		}
	};
	
	/**
	 * Delivers a native result to the WebView that asked for it; built by createJavaScriptCallback
	 * and run on the UI thread through callBackToJavascript.
	 */
	private class JavascriptNativeCallBack implements Runnable {
		
		private final WebView caller;
		private final String callerID;
		private final String respond;
        
		public JavascriptNativeCallBack(WebView caller, String callerID, String respond) {
			this.caller = caller;
			this.callerID = callerID;
			this.respond = respond;
		}
		
		@Override
		public void run() {
			try {
				// A response starting with "<" is not injected as a respond script; only the
				// callback fires. For example "done" loads the respond script and then the
				// callback for callerID, while "<xml/>" loads only the callback. The respond
				// script goes first so the value is in place when the callback runs.
				if(!respond.startsWith("<")) {
					caller.loadUrl(AbacusNativeRequest.generateRespondScript(respond));
				}
				
				caller.loadUrl(AbacusNativeRequest.generateCallBackScript(callerID));
			}catch(Exception ex) {
				// Runs the error dialog directly, on the thread already running this callback.
				ErrorDialogCallback cb = new ErrorDialogCallback(ex, currentActivity);
				cb.run();
			}
		}
	};
	
	/**
	 * One instance per WebView, holding that WebView so every task it starts answers the page that
	 * issued the request.
	 */
	private class AbacusCommand {
		
		private final WebView caller;
		
		public AbacusCommand(WebView caller) {
			this.caller = caller;
		}
		
		@JavascriptInterface
		public void execute(String commandData) throws Exception {
			try {
				HashMap<String, String> requestMap = new Gson().fromJson(commandData, AbacusNativeRequest.REQUEST_JSON_TYPE);
				String[] commandString = requestMap.get("command").split(":");
				
				// Every request resets the language to 1 unless it carries its own
				// nativeSystemLanguageUID, so the value follows the most recent request from any
				// view.
				currentSystemLanguageUID = 1;
				if (requestMap.containsKey("nativeSystemLanguageUID")) {
					currentSystemLanguageUID = Integer.valueOf(requestMap.get("nativeSystemLanguageUID"));
				}
				
				// Requests without a callerID are answered under "0"; a missing nativeRequest
				// becomes an empty string.
				String callerID = "0";
				if (requestMap.containsKey("callerID")) {
					callerID = requestMap.get("callerID");
				}
				
				String requestData = "";
				if (requestMap.containsKey("nativeRequest")) {
					requestData = requestMap.get("nativeRequest");
				}
				
				AbacusNativeRequest abacusNativeRequest = new AbacusNativeRequest(callerID, requestData);
				// All task types share one executor from ApplicationSetting, so their order and
				// parallelism depend on how that pool is sized.
				ExecutorService fixedThreadPool = ApplicationSetting.getInstance().getWorkingThreadPool();
			
				// Start executing abacusCommand !!!
				if (commandString[0].equals("abacusCommand")) {

					// Prefixes are tested in order and the first match wins; anything unmatched
					// falls through to the generic WebViewNativeTask at the end.
					if (commandString[1].startsWith("ProgressNative")) {
						
						// The first "|" field picks the progress display: "NO_PROGRESS" shows a
						// loading indicator and gives the task a null handler, while any other
						// text becomes the progress caption.
						String[] display = abacusNativeRequest.requestData.split("\\|");
						ProgressHandler progressHandler = null;
						if (display[0].equals("NO_PROGRESS")) {
							showLoading();
						}else {
							progressHandler = showProgress(display[0]);
						}
						
						ProgressNativeTask task = new ProgressNativeTask(progressHandler, currentActivity, caller, commandString[2], abacusNativeRequest);
						fixedThreadPool.submit(task);
						
					}else if (commandString[1].startsWith("DynamicNative")) {
						
						DynamicNativeTask task = new DynamicNativeTask(currentActivity, caller, commandString[2], abacusNativeRequest);
						fixedThreadPool.submit(task);
						
					}else if (commandString[1].startsWith("SoundNative")) {
						
						SoundLogicNativeTask task = new SoundLogicNativeTask(currentActivity, caller, commandString[2], abacusNativeRequest);
						fixedThreadPool.submit(task);
						
					}else if (commandString[1].startsWith("EBookNative")) {
						
						EBookLogicNativeTask task = new EBookLogicNativeTask(currentActivity, caller, commandString[2], abacusNativeRequest);
						fixedThreadPool.submit(task);
						
					}else if (commandString[1].startsWith("EBookProgressNative")) {
						
						String[] display = abacusNativeRequest.requestData.split("\\|");
						// Unlike ProgressNative, this branch always shows a progress caption,
						// taken from the first "|" field.
						ProgressHandler progressHandler = showProgress(display[0]);
						
						EBookProgressNativeTask task = new EBookProgressNativeTask(progressHandler, currentActivity, caller, commandString[2], abacusNativeRequest);
						fixedThreadPool.submit(task);
						
					}else if (commandString[1].startsWith("AbacusServerNative")) {
						
						AbacusServerNativeTask task = new AbacusServerNativeTask(currentActivity, caller, commandString[2], abacusNativeRequest);
						fixedThreadPool.submit(task);
						
					}else if (commandString[1].startsWith("MDMNative")) {
						
						MDMNativeTask task = new MDMNativeTask(currentActivity, caller, commandString[2], abacusNativeRequest);
						fixedThreadPool.submit(task);
						
					}else if (commandString[1].startsWith("License")) {
						
						// Handled inline on the bridge thread rather than on the pool. Only
						// "acceptAgreement" is acted on: a first field of "true" writes the
						// accepted.m marker that startApplication checks and then starts the app;
						// any other value finishes the activity.
						if(commandString[2].equals("acceptAgreement")) {
							String[] data = abacusNativeRequest.requestData.split("\\|");
							if(data[0].equals("true")) {
								FileUtils.writeFileContent(new File(ApplicationSetting.ANDROID_RESOURCE_PREFIX, "accepted.m"), "true", false);
								startApplication();
							}else {
				                finish();	
							}
						}
						
					}else { //use default for common native functions for webview
						
						// The generic task gets the second segment as its operation name, where
						// the other branches pass the third.
						WebViewNativeTask task = new WebViewNativeTask(currentActivity, caller, commandString[1], abacusNativeRequest);
						fixedThreadPool.submit(task);
					}
				}				
			}catch(Exception ex) {
				// Any failure here, including unparsable JSON, a missing "command" or too few
				// colon segments, ends in an error dialog instead of a callback.
				ErrorDialogCallback cb = new ErrorDialogCallback(ex, currentActivity);
				cb.run();
			}
		}
    }
	
	/**
	 * Extracts the bundled asset.zip into the resource directory when no installed version file
	 * exists or the bundled version compares as newer, reporting progress as a percentage of
	 * entries.
	 */
	private class AssetsApplicationTask extends AsyncTask<String, Integer, Boolean> {
		
		private Exception error = null;
		private final ProgressHandler progressHandler;
		
		public AssetsApplicationTask(ProgressHandler progressHandler) {
			this.progressHandler = progressHandler;
		}
		
		/**
		 * Runs on the UI thread and forwards the percentage published by doInBackground.
		 */
		protected void onProgressUpdate(Integer... progress) {
 	    	int progressValue = progress[0];
 	    	this.progressHandler.setProgress(progressValue);  
 	    }
		
		/**
		 * Runs on the UI thread: a stored error is shown as a dialog, otherwise startApplication
		 * runs, including when nothing needed extracting.
		 */
		protected void onPostExecute(Boolean result) {
			
			if(error != null) {
				ErrorDialogCallback cb = new ErrorDialogCallback(error, currentActivity);
				cb.run();
			}else {
				startApplication();
			}
		}

	    protected Boolean doInBackground(String... parameter) {
	    	ZipInputStream zipStream = null;
	    	try {
	    		File destTempFile = null;
	    		boolean needToExtract = false;
	    		File resourceDir = new File(ApplicationSetting.ANDROID_RESOURCE_PREFIX);
	            String installedVersion = "";
	            String assetVersion = "";
	            // f.m holds the version string of the extracted resources.
	            File fm = new File(resourceDir, "f.m");
	            
	            if (!fm.exists()) {
	            	needToExtract = true;
	            }
	            
	            if (!needToExtract) {
                     installedVersion = FileUtils.readFileContent(fm);
                     byte[] buf = new byte[FileUtils.BUFFER_SIZE];
                     AssetManager assetManager = getAssets();
	            	 InputStream is = assetManager.open("f.m");
	            	 // A single read of at most BUFFER_SIZE bytes; an empty asset f.m returns -1,
	            	 // the String constructor then throws, and the task ends with that error.
	            	 int length = is.read(buf);
	     	         is.close();
                     assetVersion = new String(buf, 0, length);

                     // Only a positive comparison of bundled against installed version forces
                     // re-extraction; equal or older versions keep the files already in place.
                     if (VersionComparator.compareVersion(assetVersion, installedVersion) > 0) {
                    	 needToExtract = true;
                     }
	            }
	            
	            
	            if (needToExtract) {
	            	
	            	showProgress(BEGINNING_UNZIPPING_MESSAGE);
		    		AssetManager assetManager = getAssets();
		    		
		    		if(!resourceDir.exists()) {
		    			resourceDir.mkdirs();
		    		}
		    		
		    		// Counts entries first so progress can be a percentage; ZipInputStream cannot
		    		// rewind, so the stream is closed and reopened for the real pass.
		    		int totalCount = 0;
		    		zipStream = new ZipInputStream(assetManager.open("asset.zip"));
		    		while (zipStream.getNextEntry() != null) {
		    			totalCount++; 
		    		}
		    		zipStream.close();
		    		
		    		int totalRead = 0;
		    		byte[] sBuffer = new byte[FileUtils.BUFFER_SIZE];
		    		zipStream = new ZipInputStream(assetManager.open("asset.zip"));
		    		for (ZipEntry  zipEntry  = zipStream.getNextEntry(); zipEntry != null; zipEntry = zipStream.getNextEntry()) {
		    			if (zipEntry.isDirectory()) {
		    				new File(resourceDir, zipEntry.getName()).mkdirs();
		    			}else {
		    				// Entries are written relative to resourceDir; a file's parent folder
		    				// must already exist, from an earlier directory entry, or
		    				// createNewFile throws and the task fails.
		    				destTempFile = new File(resourceDir, zipEntry.getName());

		    				destTempFile.createNewFile();
		    				// Opened with append false, so existing files are overwritten in full.
		    				FileOutputStream out = new FileOutputStream(destTempFile, false);
		    				try {
		    					int readBytes = 0;
		    					while((readBytes = zipStream.read(sBuffer)) != -1) {
		    						out.write(sBuffer, 0, readBytes);
		    					}
		    				}finally {
		    					out.close();
		    				}
		    			}
		    			
		    			totalRead++;
		    			// Percent of entries done: the 3rd of 12 entries publishes 25. With zero
		    			// entries this loop never runs, so the division cannot happen.
		    			publishProgress((int) ((totalRead * 100) / (double)totalCount));
		    		}
	            }
	            
	    		// This task never writes f.m itself; the next launch compares against whatever f.m
	    		// the archive put in resourceDir.
	    		return true;
	    	}catch(Exception ex) {
	    		this.error = ex;
	    		return false;	
	    	}finally {
	    		// Closes the second stream on every exit path, including failures part way through
	    		// an entry.
	    		if(zipStream != null) {
		    		try {
						zipStream.close();
					}catch (IOException e) {
					}
	    		}
	    	}
	    }
	}
	
	/**
	 * Downloads and unzips a server archive when the server's last-modified time is newer than the
	 * one stored in downloaded.m.
	 */
	private class NonAssetsApplicationTask extends AsyncTask<String, Integer, Boolean> {
		
		private Exception error = null;
		final ProgressHandler progressHandler;
		
		public NonAssetsApplicationTask(ProgressHandler progressHandler) {
			this.progressHandler = progressHandler;
		}
		
		protected void onProgressUpdate(Integer... progress) {
 	    	int progressValue = progress[0];
 	    	progressHandler.setProgress(progressValue);  
 	    }
		
		protected void onPostExecute(Boolean result) {
			
			if(error != null) {
				ErrorDialogCallback cb = new ErrorDialogCallback(error, currentActivity);
				cb.run();
			}else {
				startApplication();
			}
		}
		
		protected Boolean doInBackground(String... parameters) {
			
		    try {
			    byte[] buf = new byte[FileUtils.BUFFER_SIZE];
			    InputStream in = getAssets().open("download.ini");
			    // The unused tail of the buffer stays zero, and trim() strips those NUL characters
			    // as well as whitespace, leaving just the server file path.
			    in.read(buf);
			    in.close();
			    
			    String serverFilePath = new String(buf).trim();
			    long serverLastUpdatedTime;
			    // An empty download.ini fails the task, so the error dialog is shown instead of
			    // the app starting.
			    if (serverFilePath.equals("")) {
			    	throw new Exception("Download ini file missing !");
			    }else {
			        serverLastUpdatedTime = HttpCommunicationManager.getInstance().getLastModifiedDateOfServerFile(serverFilePath);
			    }
			    
			    File resourceDir = new File(ApplicationSetting.ANDROID_RESOURCE_PREFIX);
			    File localFile = new File(resourceDir, "downloaded.m");
			    long lastUpdatedTime;
			    String lastUpdatedString = FileUtils.readFileContent(localFile);
			    // An empty read counts as time 0, so any positive server time triggers the first
			    // download.
			    if (lastUpdatedString.equals("")) {
			    	lastUpdatedTime = 0;
			    }else {
			    	lastUpdatedTime = Long.parseLong(lastUpdatedString);
			    }
			    
		    	// With a server time of 1700 and a stored time of 1600 the archive is fetched;
		    	// equal or older server times skip straight to startApplication.
		    	if (serverLastUpdatedTime > lastUpdatedTime) {
		    		ProgressStatusDelegate delegate = new ProgressStatusDelegate();
		    		
		    		showProgress(BEGINNING_DOWNLOAD_MESSAGE);
		        	File tempFile = new File(getCacheDir(), "download.zip");
		        	try {
		        		HttpCommunicationManager.getInstance().sendRequestToServerDownloadFile(currentActivity, progressHandler, delegate, "", serverFilePath, tempFile.getAbsolutePath(), 2);
		        	}catch(Exception ex) {
		        		// Removes the partial download before rethrowing, so the cache never holds
		        		// a half-written archive.
		        		FileUtils.deleteFilesAndDirectories(tempFile);
		        		throw ex;
		        	}
		        	
		        	showProgress(BEGINNING_UNZIPPING_MESSAGE);
		       	    FileUtils.unzip(currentActivity, progressHandler, delegate, tempFile, resourceDir);
		        	// The timestamp is recorded only after a successful unzip, so a failed or
		        	// interrupted unzip repeats the download on the next launch.
		        	FileUtils.writeFileContent(localFile, String.valueOf(serverLastUpdatedTime), false);
		        	FileUtils.deleteFilesAndDirectories(tempFile);
		        }
		        
	            return true;
		    }catch(Exception ex) {
		        error = ex;
	        	return false;
		    }
		}
	}
	
	/**
	 * Unpacks the main expansion file into a freshly emptied resource directory when the app's
	 * versionName compares as newer than the version recorded in f.m.
	 */
	private class ApkExpansionAssetsApplicationTask extends  AsyncTask<String, Integer, Boolean> {
		
		private Exception error = null;
		private final ProgressHandler progressHandler;
		
		public ApkExpansionAssetsApplicationTask(ProgressHandler progressHandler) {
			this.progressHandler = progressHandler;
		}
		
		protected void onProgressUpdate(Integer... progress) {
 	    	int progressValue = progress[0];
 	    	this.progressHandler.setProgress(progressValue);  
 	    }
		
		protected void onPostExecute(Boolean result) {
			if(error != null) {
				ErrorDialogCallback cb = new ErrorDialogCallback(error, currentActivity);
				cb.run();
			}else {
				startApplication();
			}
		}

	    protected Boolean doInBackground(String... parameters) {
	    	
	    	try {
	    		PackageInfo appVersion = getVersionInfo();
	    		File resourceDir = new File(ApplicationSetting.ANDROID_RESOURCE_PREFIX);
			    File localFile = new File(resourceDir, "f.m");
			    String packageVersionString = FileUtils.readFileContent(localFile);
			    // With no recorded version the comparison uses "0.0.0", so a first launch always
			    // extracts.
			    if(packageVersionString.equals("")) {
			    	packageVersionString = "0.0.0";
			    }
			    if((appVersion != null) && (VersionComparator.compareVersion(appVersion.versionName, packageVersionString) >= 1)) {
			    	showProgress(BEGINNING_UNZIPPING_MESSAGE);
			        // Deletes the whole resource directory, so markers kept there, such as
			        // accepted.m and downloaded.m, are removed along with the old content.
			        FileUtils.deleteFilesAndDirectories(resourceDir);
			        String mainFileName = Helpers.getExpansionAPKFileName(currentActivity, true, appVersion.versionCode);
			        File expansionFile = new File(Helpers.generateSaveFileName(currentActivity, mainFileName));
			        ProgressStatusDelegate delegate = new ProgressStatusDelegate();
			        FileUtils.unzip(currentActivity, progressHandler, delegate, expansionFile, resourceDir);
			        // Records the app version only after the unzip succeeds, so a failed unzip is
			        // retried on the next launch.
			        FileUtils.writeFileContent(localFile, appVersion.versionName, false);
			    }
			    
			    return true;
	    	}catch(Exception ex) {
	    		this.error = ex;
	    		return false;	
	    	}
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// Window features are requested before setContentView, which Android requires; the
			// navigation bar is hidden again after all views are added.
			super.onCreate(savedInstanceState);	
			// Holds until the first JavaScript request sets the language from its own data.
			currentSystemLanguageUID = 4;
			
			requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			setContentView(R.layout.main);
			// Starts each session with an empty temporary folder; onDestroy clears it again.
			cleanTempDirectory();
			
			// Turns off logging in the Jericho HTML parser used by startApplication.
			Config.LoggerProvider = LoggerProvider.DISABLED;

			final LayoutInflater layoutInflater = getLayoutInflater();
			mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
			
			// Views are inflated without a parent and then added to mainLayout; later additions
			// draw on top, so htmlWindowView, added last, covers every content view.
			mainWebView = (AbacusWebView)layoutInflater.inflate(R.layout.abacuswebview, null);
			mainLayout.addView(mainWebView);
			mainWebView.initializeLayout(this, this);
			mainWebView.setMediaControllerCloseButtonActionListener(closeEventAction);
			// Pages call the native side through the JavaScript object "abacusCommand"; each
			// bridge holds its own WebView so answers return to the page that asked.
			mainWebView.getWebView().addJavascriptInterface(new AbacusCommand(mainWebView.getWebView()), "abacusCommand");
			mainWebView.setOrientationMode(DEFAULT_ORIENTATION_TYPE);
			
			moduleWebView = (AbacusWebView)layoutInflater.inflate(R.layout.abacuswebview, null);
			mainLayout.addView(moduleWebView);
			moduleWebView.setVisibility(View.INVISIBLE);
			moduleWebView.initializeLayout(this, this);
			moduleWebView.setMediaControllerCloseButtonActionListener(closeEventAction);
			moduleWebView.getWebView().addJavascriptInterface(new AbacusCommand(moduleWebView.getWebView()), "abacusCommand");
			
			eBookPageView = (EBookPageView)layoutInflater.inflate(R.layout.ebookpage, null);
			mainLayout.addView(eBookPageView);
			eBookPageView.setVisibility(View.INVISIBLE);
			eBookPageView.initializeLayout(this, this);
			eBookPageView.setMediaControllerCloseButtonActionListener(closeEventAction);
			eBookPageView.getWebView().addJavascriptInterface(new AbacusCommand(eBookPageView.getWebView()), "abacusCommand");
		    // The e-book view holds six WebViews (page, text search, tools and their split-pane
		    // counterparts), and each gets its own bridge.
		    eBookPageView.getTextSearchWebView().addJavascriptInterface(new AbacusCommand(eBookPageView.getTextSearchWebView()), "abacusCommand");
		    eBookPageView.getToolsWebView().addJavascriptInterface(new AbacusCommand(eBookPageView.getToolsWebView()), "abacusCommand");
		    eBookPageView.getSplitPaneWebView().addJavascriptInterface(new AbacusCommand(eBookPageView.getSplitPaneWebView()), "abacusCommand");
		    eBookPageView.getSplitPaneTextSearchWebView().addJavascriptInterface(new AbacusCommand(eBookPageView.getSplitPaneTextSearchWebView()), "abacusCommand");
		    eBookPageView.getSplitPaneToolsWebView().addJavascriptInterface(new AbacusCommand(eBookPageView.getSplitPaneToolsWebView()), "abacusCommand");
			eBookPageView.setOrientationMode(DEFAULT_ORIENTATION_TYPE);
			
			exerciseWebView = (AbacusWebView)layoutInflater.inflate(R.layout.abacuswebview, null);
			mainLayout.addView(exerciseWebView);
			exerciseWebView.setVisibility(View.INVISIBLE);
			exerciseWebView.initializeLayout(this, this);
			exerciseWebView.setMediaControllerCloseButtonActionListener(closeEventAction);
			exerciseWebView.getWebView().addJavascriptInterface(new AbacusCommand(exerciseWebView.getWebView()), "abacusCommand");
			// Fixed to sensor landscape; setDefaultOrientation does not change it.
			exerciseWebView.setOrientationMode(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			
			mdmWebView = (AbacusWebView)layoutInflater.inflate(R.layout.abacuswebview, null);
			mainLayout.addView(mdmWebView);
			mdmWebView.setVisibility(View.INVISIBLE);
			mdmWebView.initializeLayout(this, this, true);
			mdmWebView.setMediaControllerCloseButtonActionListener(closeEventAction);
			mdmWebView.getWebView().addJavascriptInterface(new AbacusCommand(mdmWebView.getWebView()), "abacusCommand");
			
			htmlWindowView = (HtmlWindowView)layoutInflater.inflate(R.layout.htmlwindowview, null);
			htmlWindowView.initializeLayout(this, this);
		    // Visible from the start so the progress display is on screen while resources are
		    // prepared.
		    htmlWindowView.setVisibility(View.VISIBLE);
		    mainLayout.addView(htmlWindowView);
		    
		    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			
			WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = null;
			
			if(wifiMgr != null) {
				info = wifiMgr.getConnectionInfo();
			}

		    if(info != null) {
	            // Colons become dashes and a trailing "|" is added, so "ab:cd" is stored as
	            // "ab-cd|".
	            String machinWifiAdd = info.getMacAddress().replaceAll(":", "-");
	            ApplicationSetting.getInstance().setMachineCode(machinWifiAdd + "|");
		    }
		    
			// Resource preparation waits for this callback, because every progress and error
			// display lives inside htmlWindowView.
			this.htmlWindowView.initialize(new InitializationEventListener() {
				
				@Override
				public void initialized() {
					initializeWindowViewCallBack();
				}
			});
		}catch(Exception e) {
		 	// Startup failures get a plain dialog that cannot be cancelled; its only button
		 	// finishes the activity.
		 	new AlertDialog.Builder(this)
		      	.setTitle(APP_NAME)
		        .setMessage(e.toString())
		        .setPositiveButton(BEGINNING_OK_BUTTON_TEXT, new DialogInterface.OnClickListener() {
		        	
		            public void onClick(DialogInterface dialog, int whichButton) { 
		            	finish();
		            }
		        })
		        .setCancelable(false)
		        .create().show();    
		    
		 }
	}
	
	@SuppressWarnings("deprecation")
	public void initializeWindowViewCallBack() {
	    try {
	    	ProgressHandler progressHandler = new ProgressHandler() {
		    	
				@Override
				public void setProgress(int value) {
					htmlWindowView.updateProgress(value);  
				}
			};
			
	    	if (ApplicationSetting.RESOURCES_TYPE == ApplicationSetting.RESOURCES_FROM_ASSETS || ApplicationSetting.RESOURCES_TYPE == ApplicationSetting.RESOURCES_FROM_SD_CARD) {
	    		 
	    		new AssetsApplicationTask(progressHandler).execute();
	    	}else if (ApplicationSetting.RESOURCES_TYPE == ApplicationSetting.RESOURCES_FROM_WEB) {
	    		 
	    		new NonAssetsApplicationTask(progressHandler).execute();
	    	}else {
	    		 
	    		PackageInfo versionNo = getVersionInfo();
	    		if (versionNo != null) {
		    		 String mainFileName = Helpers.getExpansionAPKFileName(this, true, versionNo.versionCode);
					 boolean fileExists = Helpers.doesFileExist(this, mainFileName, ApplicationSetting.APK_EXPANSION_SIZE, false);
		    		 // When the expansion file is missing, the downloader service is started with
		    		 // a PendingIntent that relaunches this activity. A nonzero result means a
		    		 // download was started, so the user is told to reopen the app later; a zero
		    		 // result continues to the unzip task.
		    		 if(!fileExists) {
		    			 Intent launchIntent = getIntent();
					     // Copies the launch intent's action and categories, and NEW_TASK with
					     // CLEAR_TOP brings the existing activity forward when the notification is
					     // tapped.
					     Intent intentToLaunchThisActivityFromNotification = new Intent(this,this.getClass());
					     intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

					     intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
					     if (launchIntent.getCategories() != null) {
						      for (String category : launchIntent.getCategories()) {
						    	  intentToLaunchThisActivityFromNotification.addCategory(category);
						      }
					     }

					     PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);
					     int result = 0; 
					     try {
					    	 result = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, ExpansionFileDownloaderService.class);
						     if (result != 0) {
						    	 throw new Exception("The expansion file is missing, please reopen the app again when finish downloading file !");
						     }
					     }catch(PackageManager.NameNotFoundException e) {
				              throw e;
				         }
		    		 }
		    		 
		    		 new ApkExpansionAssetsApplicationTask(progressHandler).execute();
		    	} 
	    		
	    	}
		}catch(Exception e) {
			// Any startup error here shows an alert whose button finishes the activity.
			showAlert(e.toString(), new AlertButtonActionListener() {
					
				@Override
				public void actionPerformed() {
					finish();
				}
			});
		}
    }
	
	public void setAppName(String appName) {
		this.APP_NAME = appName;
	}
	
	/**
	 * The null checks allow this to be called before onCreate builds the views; the module and
	 * exercise views keep their own modes.
	 */
	public void setDefaultOrientation(int defaultOrientationType) {
		DEFAULT_ORIENTATION_TYPE = defaultOrientationType;
		
		if(this.mainWebView != null) {
			this.mainWebView.setOrientationMode(DEFAULT_ORIENTATION_TYPE);
		}
		
		if(this.eBookPageView != null) {
			this.eBookPageView.setOrientationMode(DEFAULT_ORIENTATION_TYPE);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// After a configuration change, such as rotation, the e-book view re-lays out its panes.
		super.onConfigurationChanged(newConfig);
		
        if(this.eBookPageView != null) {
        	this.eBookPageView.resizeAllViews(false, true);
        }
     }
	
    @Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();	
	}
	
	@Override
    public void onPause() {
	   super.onPause();
    }
	
	@Override
	 public void onDestroy() {
		 // Clears the temporary folder before the activity is torn down.
		 cleanTempDirectory();
         super.onDestroy();
     }
	
	@Override
	public void restartApplication() throws Exception {
		 
		 reloadApplication();
	}
	
	@Override
	public void reloadApplication() throws Exception {
			 
		 // Posted because callers may be pool or bridge threads. It returns to the main view,
		 // stops the HTTP and broadcast servers, clears controller settings and the user token,
		 // and then reloads index.html.
		 uiHandler.post(new Runnable() {
			 
			@Override
			public void run() {
				try {
					swapDisplayViewMode(ISOLUTION_VIEW_MODE);
					AbacusServerLogicController.getInstance().stopAllHttpServer();
					AbacusServerLogicController.getInstance().stopAllBoardcastServer();
					MDMLogicController.getInstance().clearAllSettings();
					WebViewLogicController.getInstance().clearAllSettings();
					EBookNativeLogicController.getInstance().clearAllSettings();
					
					//reset user token
					ApplicationSetting.getInstance().setUserToken("");
					loadPage();
				}catch(Exception ex) {
					ErrorDialogCallback callback = new ErrorDialogCallback(ex, currentActivity);
					callback.run();
				}
			}
		 });
	}
	
	/**
	 * Assets mode reads index.html from the APK's asset folder; every other mode reads it from the
	 * extracted resource directory.
	 */
	public void loadPage() {
		
		String filePrefix = "file://" + ApplicationSetting.ANDROID_RESOURCE_PREFIX;
		if (ApplicationSetting.RESOURCES_TYPE == ApplicationSetting.RESOURCES_FROM_ASSETS) {
		    filePrefix = "file:///android_asset";
		}
		
		mainWebView.loadUrl(filePrefix + "/index.html");
	}
	@Override
	public void onBackPressed() {
		if (currentWebViewMode == EBOOK_PAGE_VIEW_MODE) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						eBookPageView.getWebView().loadUrl("javascript:BY_NativeButtonsController.button2ActionPerformed();");
					}catch(Exception ex){}
				}
			});
		}else if (currentWebViewMode == MODULE_VIEW_MODE) {
			
		}
	}

    @Override
	public int getCurrentSystemLanguageUID() {
		return currentSystemLanguageUID;
	}
    
    @Override
	public void playOnPageAudio(String audioPath) {
    	 closeAllOnPageAudio();
    	 
    	 final String path;
    	 if(!audioPath.startsWith("http")) {
    	     File file = FileUtils.getCorrespondingFile(audioPath);
    	     path = file.getAbsolutePath();
    	 }else {
    		 path = audioPath;
    	 }

         uiHandler.post(new Runnable(){
              
              @Override
	    	  public void run() {
                   try {
                	  getCurrentMediaControl().setAudioFile(path);
                      getCurrentMediaControl().setVisibility(View.VISIBLE);
                   }catch(Exception e) {
                   }
	    	  }
       });
    }
    
    @Override
	public void closeAllOnPageAudio() {
    	closeEventAction.actionPerformed();
    }
    
    @Override
	public Runnable createJavaScriptCallback(WebView caller, String callerID, String respond) {
		return new JavascriptNativeCallBack(caller, callerID, respond);
	}
    
    @Override
	public void callBackToJavascript(Runnable callBack) {
    	// A null callback is ignored, so tasks can skip answering without checks.
    	if (callBack != null) {
			uiHandler.post(callBack);
    	}
	}
    
	@Override
	public void setOrientation(int orientationType) {
		setRequestedOrientation(orientationType);
	}
	
	@Override
	public int getDefaultOrientationMode() {
		return DEFAULT_ORIENTATION_TYPE;
	}
	
	@Override
	public int getViewOrientationMode(int viewID) {
		return (viewID == ISOLUTION_VIEW_MODE ? mainWebView.getOrientationMode() : (viewID == MODULE_VIEW_MODE ? moduleWebView.getOrientationMode() :
			   (viewID == EBOOK_PAGE_VIEW_MODE ? eBookPageView.getOrientationMode() : exerciseWebView.getOrientationMode())));
	}
	
	@Override
	public void setViewOrientationMode(int viewID, int orientationType) {
		if (viewID == ISOLUTION_VIEW_MODE) {
			 this.mainWebView.setOrientationMode(orientationType);
		}else if (viewID == MODULE_VIEW_MODE) {
			this.moduleWebView.setOrientationMode(orientationType);
		}else if (viewID == EBOOK_PAGE_VIEW_MODE) {
			this.eBookPageView.setOrientationMode(orientationType);
		}else {
			this.exerciseWebView.setOrientationMode(orientationType);
		}
	}
	
	@Override
	public void resizeWebViewApplicationCallBack(final WebView caller) {
		uiHandler.post(new Runnable() {
			
			@Override
			public void run() {
				caller.loadUrl("javascript: if (window.onscale) { window.onscale();}");
			}
		});
	}
	
	@Override
	public void showConfirm(final WebView caller, final AbacusNativeRequest request) {
		
		String[] splits = request.requestData.split("\\|");
		String message = splits[0];
		String yesButtonText;
		if (splits.length >= 2) {
			yesButtonText = splits[1];
		}else {
			yesButtonText = (currentSystemLanguageUID == SystemLanguageUID.ENGLISH ? "Yes" : "是");
		}
		String noButtonText;
		if (splits.length >= 3) {
			noButtonText = splits[2];
		}else {
			noButtonText = (currentSystemLanguageUID == SystemLanguageUID.ENGLISH ? "No" : "否");
		}
	
		ConfirmButtonActionListener buttonActionListener = new ConfirmButtonActionListener() {
			
			@Override
			public void actionPerformed(boolean isYesClicked) {
				caller.loadUrl(AbacusNativeRequest.generateRespondScript(String.valueOf(isYesClicked)));
				caller.loadUrl(AbacusNativeRequest.generateCallBackScript(request.callerID));
			}
		};
		
		this.htmlWindowView.showConfirm(message, buttonActionListener, currentSystemLanguageUID, yesButtonText, noButtonText);
	}
	
	@Override
	public void showPrompt(final WebView caller, final AbacusNativeRequest request) {
		
		String[] requestSplit = request.requestData.split("\\|");
		String message = requestSplit[0];
		String textFieldMessage = "";
		if(requestSplit.length >= 2) {
			textFieldMessage = requestSplit[1];
		}
		String yesButtonText;
		if(requestSplit.length >= 3) {
			yesButtonText = requestSplit[2];
		}else {
			yesButtonText = (currentSystemLanguageUID == SystemLanguageUID.ENGLISH ? "Yes" : "是");
		}
		String noButtonText;
		if(requestSplit.length >= 4) {
			noButtonText = requestSplit[3];
		}else {
			noButtonText = (currentSystemLanguageUID == SystemLanguageUID.ENGLISH ? "No" : "否");
		}
		
		PromptButtonActionListener buttonAactionListener = new PromptButtonActionListener() {
			
			@Override
			public void actionPerformed(boolean isYesClicked, String text) {
				caller.loadUrl(AbacusNativeRequest.generateRespondScript(String.valueOf(isYesClicked) + "|" + text));
				caller.loadUrl(AbacusNativeRequest.generateCallBackScript(request.callerID));
			}
		};
		
		htmlWindowView.showPrompt(message, textFieldMessage, buttonAactionListener, currentSystemLanguageUID, yesButtonText, noButtonText);
	}
	
	@Override
	public void showOptionDialog(final WebView caller, final AbacusNativeRequest request) {
		
		String[] requestSplit = request.requestData.split("\\|");
		String message = requestSplit[0];
		List<String> buttonList = new ArrayList<String>();
		for(int m = 1 ; m < requestSplit.length ; m++) {
			buttonList.add(requestSplit[m]);
		}
		
		OptionButtonActionListener buttonAactionListener = new OptionButtonActionListener() {
			
			@Override
			public void actionPerformed(int buttonIndex) {
				caller.loadUrl(AbacusNativeRequest.generateRespondScript(String.valueOf(buttonIndex)));
				caller.loadUrl(AbacusNativeRequest.generateCallBackScript(request.callerID));
			}
		};
		
		htmlWindowView.showOptionDialog(message, buttonList, buttonAactionListener, currentSystemLanguageUID);
	}
	
	@Override
	public void showAlertWithCallBack(final WebView caller, final AbacusNativeRequest request) {
		
		String[] splits = request.requestData.split("\\|");
		String message = splits[0];
		String buttonText;
		if (splits.length >= 2) {
			buttonText = splits[1];
		}else {
			buttonText = SystemLanguageUID.ALERT_BUTTON_MESSAGE[currentSystemLanguageUID];
		}
	
		AlertButtonActionListener buttonAactionListener = new AlertButtonActionListener() {
			
			@Override
			public void actionPerformed() {
				caller.loadUrl(AbacusNativeRequest.generateRespondScript(""));
				caller.loadUrl(AbacusNativeRequest.generateCallBackScript(request.callerID));
			}
		};
		
		htmlWindowView.showAlert(message, currentSystemLanguageUID, buttonAactionListener, buttonText);
	}
	
	@Override
	public void showAlert(String message) {
		showAlert(message, null);
	}
	
	@Override
	public void showAlert(String displayMessage, AlertButtonActionListener alertButtonActionListener) {
	
		String[] splits = displayMessage.split("\\|");
		String message = splits[0];
		String buttonText;
		if (splits.length >= 2) {
			buttonText = splits[1];
		}else {
			buttonText = SystemLanguageUID.ALERT_BUTTON_MESSAGE[currentSystemLanguageUID];
		}
	    htmlWindowView.showAlert(message, currentSystemLanguageUID, alertButtonActionListener, buttonText);
	}
	
	@Override
	public ProgressHandler showProgress(String message) {
		this.htmlWindowView.showProgress(message, currentSystemLanguageUID);
		ProgressHandler progressHandler = new ProgressHandler() {
	    	
			@Override
			public void setProgress(int value) {
				htmlWindowView.updateProgress(value);  
			}
		};
		
		return progressHandler;
	}
	
	@Override
	public void startNewActivity(Intent intent) throws Exception { 
		startActivity(intent);
	}
	
	@Override
	public PackageManager getActivityPackageManager() { 
		return getPackageManager();
	}
	
	@Override 
	public AssetManager getActivityAssetsManager() {
		return getAssets();
	}
	
	@Override
	public String getActivityPackageName() {
		return getPackageName();
	}
	
	@SuppressWarnings("deprecation")
	public void clearWebCache() {
		
			this.mainWebView.getWebView().clearCache(false);
			this.mainWebView.getWebView().destroyDrawingCache();
			this.eBookPageView.getWebView().clearCache(false);
			this.eBookPageView.getWebView().destroyDrawingCache();
	}
	
    @Override
	public void swapDisplayViewMode(int mode) {
		if (currentWebViewMode != mode) {
			
			currentWebViewMode = mode;
			closeAllOnPageAudio();
			List<WebView> swappedWebView = new ArrayList<WebView>();
	    	switch(currentWebViewMode) {
	    	    default:
	    	    	
	    	    	mainWebView.setVisibility(View.VISIBLE);
	    	    	moduleWebView.setVisibility(View.INVISIBLE);
	    	    	eBookPageView.setVisibility(View.INVISIBLE);
	    	    	exerciseWebView.setVisibility(View.INVISIBLE);
	    	    	
	    	    	swappedWebView.add(this.mainWebView.getWebView());
	    	    	break;
	    	    	
	    	    case MODULE_VIEW_MODE:
	 
	    	    	mainWebView.setVisibility(View.INVISIBLE);
	    	    	moduleWebView.setVisibility(View.VISIBLE);
	    	    	eBookPageView.setVisibility(View.INVISIBLE);
	    	    	exerciseWebView.setVisibility(View.INVISIBLE);
	    	    	
	    	    	swappedWebView.add(this.moduleWebView.getWebView());
	    	    	break;
	    	    	
	    	    case EBOOK_PAGE_VIEW_MODE:
	    	      
	    	    	mainWebView.setVisibility(View.INVISIBLE);
	    	    	moduleWebView.setVisibility(View.INVISIBLE);
	    	    	eBookPageView.setVisibility(View.VISIBLE);
	    	    	exerciseWebView.setVisibility(View.INVISIBLE);
	    	    	
	    	    	// The e-book view is resized when it becomes visible, and both its page and
	    	    	// split-pane WebViews are notified of the swap.
	    	    	eBookPageView.resizeAllViews(false, true);
	    	    	
	    	    	swappedWebView.add(this.eBookPageView.getWebView());
	    	    	swappedWebView.add(this.eBookPageView.getSplitPaneWebView());
	    	    	break;
	    	    	
	    	    case EXERCISE_VIEW_MODE:
	    	    	
	    	    	mainWebView.setVisibility(View.INVISIBLE);
	    	    	moduleWebView.setVisibility(View.INVISIBLE);
	    	    	eBookPageView.setVisibility(View.INVISIBLE);
	    	    	exerciseWebView.setVisibility(View.VISIBLE);
	    	    	
	    	    	swappedWebView.add(this.exerciseWebView.getWebView());
	    	    	break;
	    	}
	    	
	    	swapNativeViewCallBack(swappedWebView);
    	}
    }
    
    @Override
    public void setMDMViewVisible(boolean visible) {
    	// Independent of currentWebViewMode; the device-management view is shown or hidden only
    	// through this method.
    	if (!visible) {
    		mdmWebView.setVisibility(View.INVISIBLE);
    	}else {
    		mdmWebView.setVisibility(View.VISIBLE);
    	}
    } 
    
    public MediaControllerEx getCurrentMediaControl() {

 	    MediaControllerEx mediaControllerEx;
 	    switch(currentWebViewMode) {
	 	    case ISOLUTION_VIEW_MODE:
	 	    	
	 	    	 mediaControllerEx = this.mainWebView.getMediaControllerEx();
		    	 break;
		    	
		     case MODULE_VIEW_MODE:
		    	 
		    	 mediaControllerEx = this.moduleWebView.getMediaControllerEx();
		    	 break;
		    	
		     case EBOOK_PAGE_VIEW_MODE:
		    	
		    	 mediaControllerEx = this.eBookPageView.getMediaControllerEx();
	    	     break;
	    	     
		     case EXERCISE_VIEW_MODE:
		    	 
		    	 mediaControllerEx = this.exerciseWebView.getMediaControllerEx();
		    	 break;
		    	 
		     default:
		    	 
		    	 mediaControllerEx = this.mainWebView.getMediaControllerEx();
		    	 break;
 	    }
 	    
 	    return mediaControllerEx;
    }
    
    @Override
    public int getCurrentWebViewMode() {
    	return currentWebViewMode;
    }
    
    @Override
    public void showLoading() {
    	this.htmlWindowView.showLoading();
    }
    
    @Override
    public void hideAllDialog() {
    	uiHandler.post(new Runnable() {
			
			@Override
			public void run() {
				htmlWindowView.hideDialog();
	    	    htmlWindowView.setVisibility(View.INVISIBLE);
			}
		});
    }
    
    @Override
    public void showHtmlWindowDialog() {
    	uiHandler.post(new Runnable() {
			
			@Override
			public void run() {
				htmlWindowView.setVisibility(View.VISIBLE);
			}
		});
    }
    
    @Override
    public Handler getUIHandler() {
    	return uiHandler;
    }
        
    @Override
    public String getIPAddress() {
    	
        WifiManager wifiMgr = (WifiManager)getSystemService(Context.WIFI_SERVICE);
    	WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
    	int ip = wifiInfo.getIpAddress();
    	String ipString = "";
		if (ip != 0) {
			ipString = String.format(
			        "%d.%d.%d.%d",
			        (ip & 0xff),
			        (ip >> 8 & 0xff),
			        (ip >> 16 & 0xff),
			        (ip >> 24 & 0xff)
			        );
		}
    	
    	return ipString;
    }
    
    @Override
    public void openFileChooser(WebView caller,  AbacusNativeRequest request, int fileChooserType) {
        fileChooserCaller = caller;
        fileChooserRequest = request;
        
        Intent chooseFile;
        if (fileChooserType == FILE_CHOOSER_IMAGE) {
            chooseFile = new Intent(Intent.ACTION_PICK);
            chooseFile.setType("image/*");
        }else {
        	chooseFile = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        	chooseFile.setType("video/*");
        }
        
        // The chooser title comes from the language-indexed message array.
        Intent chooseIntent = Intent.createChooser(
             chooseFile, SystemLanguageUID.CHOOSE_FILE_MESSAGE[getCurrentSystemLanguageUID()]
        );
        
        startActivityForResult(chooseIntent, fileChooserType);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
        switch (requestCode) { 
           
          case FILE_CHOOSER_FILE:
        	  
        	  String filePath = "";
        	  if (resultCode == RESULT_OK) {
                  Uri uri = data.getData();
                  filePath = FileUtils.getAndroidRealPath(this, uri);
        	  }
        	  
              filePath = Base64Coder.encodeString(filePath);
        	  Runnable callBack = createJavaScriptCallback(fileChooserCaller, fileChooserRequest.callerID, filePath);
        	  callBackToJavascript(callBack);
        	
              break; 
              
          case FILE_CHOOSER_IMAGE:
        	  
        	  filePath = "";
        	  if (resultCode == RESULT_OK) {

                  Uri uri = data.getData();
                  filePath = FileUtils.getAndroidRealPath(this, uri);
        	  }
        	  
              filePath = Base64Coder.encodeString(filePath);
        	  callBack = createJavaScriptCallback(fileChooserCaller, fileChooserRequest.callerID, filePath);
        	  callBackToJavascript(callBack);
        	  
              break;   
        } 
    }
    
    @Override
    public void setMultipleTouchEnable(final WebView caller, final boolean enable) {
    	if (eBookPageView != null) {
    		eBookPageView.setMultipleTouchEnable(caller, enable);
    	}
    }
	
	@Override
	public AbacusWebView getMainView() {
		return this.mainWebView;
	}
	
	@Override 
	public AbacusWebView getModuleWebView() {
		return this.moduleWebView;
	}
	
	@Override
	public EBookPageView getEBookPageView() {
		return this.eBookPageView;
	}
	
	@Override
	public AbacusWebView getExerciseView() {
		return this.exerciseWebView;
	}
	
	@Override
	public AbacusWebView getMDMWebView() {
		return this.mdmWebView;
	}
	
	private void cleanTempDirectory() {
		// "%TEMP%" is resolved by FileUtils.getCorrespondingFile; the folder is deleted and
		// recreated empty, and failures are ignored.
		try {
			File isolTemp = FileUtils.getCorrespondingFile("%TEMP%");
			if (isolTemp.exists()) {
				FileUtils.deleteFilesAndDirectories(isolTemp);
			}
			isolTemp.mkdirs();
		}catch(Exception e){}
	}
	
	private void startApplication() {
		// Posted to the UI thread, because the preparation tasks and the License command call this
		// from other threads.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
		       try {
		    	   
		    	   File resourceDir = new File(ApplicationSetting.ANDROID_RESOURCE_PREFIX);
		    	   File initRec =  new File(resourceDir, "init-ModuleResources.xml");
		    	   File rec = new File(resourceDir, "ModuleResources.xml");
		    	   // Seeds ModuleResources.xml from the init copy only when it is missing, so an
		    	   // existing file is never overwritten.
		    	   if (!rec.exists() && initRec.exists()) {
		    		   String content = FileUtils.readFileContent(initRec);
		    		   FileUtils.writeFileContent(rec, content, false);
		    	   }
		    	   
		    	   boolean isAcceptedLicensed = (new File(ApplicationSetting.ANDROID_RESOURCE_PREFIX, "accepted.m")).exists();
		    	   ApplicationSetting.getInstance().setupParameters();
		    	   // The version shown to the app is whatever f.m holds after resource
		    	   // preparation.
		    	   String appVersion = FileUtils.readFileContent(new File(ApplicationSetting.ANDROID_RESOURCE_PREFIX, "f.m"));
		    	   ApplicationSetting.getInstance().setAppVersion(appVersion);
		    	   HttpCommunicationManager.OS_DETAILS = ApplicationSetting.getInstance().getAppName() + " " + getVersionInfo().versionName;
		    	   
		    	   // Outside teacher mode, the bookshelf config is parsed and the content of the
		    	   // first subjectlist and gradelist elements is stored; a missing element leaves
		    	   // that setting unchanged, and any parse error is ignored.
		    	   if (!ApplicationSetting.getInstance().getMode().equals(ApplicationSetting.TEACHER_MODE)) {
						try {
							String bookConfigXML = EBookNativeLogicController.getInstance().readBookSelfConfig(ApplicationSetting.getInstance().getDefaultLanguageUID());
							Source bookConfigSrc = new Source(bookConfigXML);					
							List<Element> subjectListEle = bookConfigSrc.getAllElements("subjectlist");
							
							if (!subjectListEle.isEmpty()) {
								ApplicationSetting.getInstance().setSubjectList(subjectListEle.get(0).getContent().toString());
							}
							
							List<Element> gradeListEle = bookConfigSrc.getAllElements("gradelist");
							
							if (!gradeListEle.isEmpty()) {
								ApplicationSetting.getInstance().setGradeList(gradeListEle.get(0).getContent().toString());
							}
						}catch(Exception e) {}
		    	   }
		    	   
		    	   String filePrefix = "file://" + ApplicationSetting.ANDROID_RESOURCE_PREFIX;
			       if (ApplicationSetting.RESOURCES_TYPE == 1)
			           filePrefix = "file:///android_asset";
		    	   
		    	   // Double-blind mode or the accepted.m marker skips the agreement; otherwise the
		    	   // agreement page loads, and its accept or decline comes back through the
		    	   // License command.
		    	   if (ApplicationSetting.getInstance().isDoubleBlind() || isAcceptedLicensed) {
		    		   loadPage();
		    	   }else {
		    		   mainWebView.loadUrl(filePrefix + "/agreement/agreement.html");  
		    	   }
		    	   
		    	   // hideAllDialog posts its own runnable, so the dialog is hidden after this
		    	   // runnable finishes.
		    	   hideAllDialog();
		       }catch(final Exception ex) {

		    	   // The error dialog is posted rather than run inline, so it shows after the
		    	   // current runnable returns.
		    	   uiHandler.post(new Runnable() {
		    		   @Override
		    		   public void run() {
				           ErrorDialogCallback cb = new ErrorDialogCallback(ex, currentActivity);
				           cb.run();
		    		   }
		    	   });
		       }   
			}
	     });
	}
	
	 private PackageInfo getVersionInfo() throws NameNotFoundException {
	    // Throws NameNotFoundException instead of returning null; callers that catch Exception
	    // turn it into an error alert.
	    try {
	           return getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
	        }catch (NameNotFoundException e) {
	            throw e;
	        }
	 }
    
    private void swapNativeViewCallBack(final List<WebView> callers) {
    	// Posted to the UI thread; each page's window.onswap runs only if defined, and null
    	// WebViews are skipped.
    	uiHandler.post(new Runnable() {
			
			@Override
			public void run() {
				for (WebView caller : callers) {
					if (caller != null) {
						caller.loadUrl("javascript: if (window.onswap) { window.onswap(); }");
					}
				}
			}
		});
    }
}
