/*
 * Handles native requests sent from e-book web pages: each public method splits the request's
 * pipe-separated data, does file, network or decryption work, and returns a Runnable. That
 * Runnable is either a JavaScript callback built by the activity handler or a UI task that changes
 * views and loads URLs. State lives on one shared instance: a per-pane settings object (main page
 * or split pane, picked by which WebView called) that caches the book's versions, checksums,
 * decrypted scripts and loaded tools, plus the local book, book-XML and resource directories.
 * setupLocalStoragePath must run before any method that reads those directories, and a section
 * load fills in the version fields that canSupportSplitPane and canSupportSpreadPage later read.
 * Downloaded content arrives under scheme 3 with a key derived from the book number, and is
 * re-encrypted with a per-book scheme and code that are recorded in bookself.cfg and used for
 * every later student-mode read.
 */
package hk.com.torvoria.android.lib.logic;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.webkit.WebView;
import hk.com.torvoria.android.lib.AbacusActivityHandler;
import hk.com.torvoria.android.lib.AbacusEncryptionEngine;
import hk.com.torvoria.android.lib.ApplicationSetting;
import hk.com.torvoria.android.lib.ErrorDialogCallback;
import hk.com.torvoria.android.lib.SmartestRequest;
import hk.com.torvoria.android.lib.SmartestRequestParser;
import hk.com.torvoria.android.lib.SmartestResponse;
import hk.com.torvoria.android.lib.data.AbacusNativeRequest;
import hk.com.torvoria.android.lib.data.Base64Coder;
import hk.com.torvoria.android.lib.data.DiskWriteFailException;
import hk.com.torvoria.android.lib.data.EBookProgressStatusDelegate;
import hk.com.torvoria.android.lib.data.FileUtils;
import hk.com.torvoria.android.lib.data.ProgressHandler;
import hk.com.torvoria.android.lib.data.ProgressStatusDelegate;
import hk.com.torvoria.android.lib.data.SystemLanguageUID;
import hk.com.torvoria.android.lib.view.EBookPageView.EBookActiveMode;
import hk.com.torvoria.android.lib.view.EBookPageView.EBookGroupButtonType;
import hk.com.torvoria.android.lib.view.EBookPageView.EBookPageMode;
import hk.com.torvoria.android.lib.view.EBookPageView;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import net.htmlparser.jericho.Attribute;
import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.OutputDocument;
import net.htmlparser.jericho.Source;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

@SuppressWarnings("deprecation")
public class EBookNativeLogicController
{
	/**
	 * Cached state for the book shown in one pane; getActiveModeSetting keeps at most one for the
	 * main page and one for the split pane, and the section loaders reset most fields when the
	 * book UID changes.
	 */
	private class EBookActiveModeSetting
	{
		
		/**
		 * Concatenated, decrypted book JavaScript built once per book by loadSectionIFrameHTML; an
		 * empty string means it still has to be built.
		 */
		String jsIFrameString = "";
		String bookUID = "";
		
		/**
		 * Expected file sizes for the integrity check, chosen from bookNativeVersion; null until
		 * the first section load of a book and reset to null on book change.
		 */
		EBookNativeApiChecksum bookCheckSum = null;

		/**
		 * Read from JavaScript/abacusjs/AbacusEBKNativeVersion.xml; canSupportSplitPane needs at
		 * least 5, and the V3 loader sets it to 5 directly.
		 */
		int bookNativeVersion = 1;
		/**
		 * Read from the first line of version.txt when it matches the version pattern;
		 * canSupportSpreadPage compares it against 2.3.1.0.
		 */
		String bookJavascriptVersion = "2.0.0.0";
		
		boolean canEditPageView = true;
		boolean canEditPageResources = true;
		
		/**
		 * Starts true so the first showTextSearchView loads the page; the setup methods set it
		 * true when the stored key changes, and the show methods set it false after loading.
		 */
		boolean reloadTextSearchView = true;
		
		/**
		 * Names of tools whose script has already been sent to this pane; while empty, the next
		 * tool load counts as the first and loads the tools index page instead of pushing a
		 * script.
		 */
		HashMap<String, Boolean> loadedToolsMap = new HashMap<String, Boolean>();
		
		/**
		 * Set by the show methods when a sectionIndex.html exists in the book folder; when true,
		 * the CSS paths returned by the section loaders are prefixed with the section folder name.
		 */
		boolean isUsingBookSectionIndex = false;
		
	}
	
	public static final String BOOKSELF_VERSION_NO = "2";
	public static final String BOOKSELF_SUB_VERSION_NO = "3.1.6";
	
	/**
	 * Lowest book native version for which canSupportSplitPane returns true outside dashboard
	 * mode.
	 */
	private static final int SUPPORT_SPLIT_PANE_NATIVE_VERSION = 5;
	/**
	 * Lowest book JavaScript version for which canSupportSpreadPage returns true outside dashboard
	 * mode.
	 */
	private static final String SUPPORT_SPREAD_PAGE_JS_VERSION = "2.3.1.0";
	
	/**
	 * Shared instance created lazily by getInstance; the download and encryption helpers call
	 * private methods through this reference.
	 */
	private static EBookNativeLogicController nativeController;
	
	/**
	 * Root folder for downloaded books; it stays null until setupLocalStoragePath sets it, and
	 * both the download paths and the containment checks use it.
	 */
	private File localBookDirectory = null;
	/**
	 * Folder holding each book's book.xml and the bookself.cfg registry; it is read by
	 * readBookSelfConfig and the validation methods.
	 */
	private File localBookXMLDirectory = null;
	/**
	 * Folder for per-book resources; only deleteStudentBook and restoreLocalStoragePath use it
	 * here.
	 */
	private File localResourceDirectory = null;
	
	/**
	 * Set from the first field of setupLocalStoragePath's request.
	 */
	private int dashboardDecryptEngineType = 2;
	
	/**
	 * Page that asked for a page change while the split pane was already open;
	 * showEBookSplitPaneV3 stores it and showEBookSplitPaneDirectlyV3 answers it and clears it.
	 */
	private WebView splitPaneCaller = null;
	
	/**
	 * Scheme used for content as it arrives from a download, and for teacher and dashboard reads,
	 * which derive their key from the book number.
	 */
	private final int EBOOK_ENCRYPT_SCHEME = 3;
	/**
	 * Added to a book's numeric prefix to make the scheme-3 key; for example, book folder
	 * "123_math" gives 123 + 99999 = 100122.
	 */
	private final int EBOOK_ENCRYPT_KEY_OFFSET = 99999;
	private final int EBOOK_STUDENT_ENCRYPT_SCHEME = 4;
	
	
	/**
	 * Returns the shared controller and creates it on the first call; storage paths and pane
	 * settings live on this one instance.
	 */
	public static EBookNativeLogicController getInstance()
	{
		if (nativeController == null)
		{
			nativeController = new EBookNativeLogicController();
		}
		return nativeController;
	}
	
	public EBookNativeLogicController()
	{
		
	}
	
	private final Pattern pattern = Pattern.compile("[0-9]+\\.[0-9]+\\..*");
	/**
	 * Keyed only by MAIN_PAGE_ACTIVE or SPLIT_PANE_ACTIVE, because getActiveModeSetting is the
	 * only method that inserts entries.
	 */
	private final HashMap<EBookActiveMode, EBookActiveModeSetting> activeModeSettingMap = new HashMap<EBookPageView.EBookActiveMode, EBookNativeLogicController.EBookActiveModeSetting>();
	
	/**
	 * Dashboard mode always allows the split pane; otherwise the pane's book must report native
	 * version 5 or higher, and a pane with no setting yet counts as version 1.
	 */
	public boolean canSupportSplitPane(EBookActiveMode activeMode)
	{
		if (!ApplicationSetting.getInstance().isDashBoardMode())
		{
			int pointBookNativeVersion = 1;
			if (activeModeSettingMap.containsKey(activeMode) )
			{
				pointBookNativeVersion = activeModeSettingMap.get(activeMode).bookNativeVersion;
			}
			// For example, a book whose AbacusEBKNativeVersion.xml holds 4 gives false, and one
			// holding 5 gives true.
			if (pointBookNativeVersion >= SUPPORT_SPLIT_PANE_NATIVE_VERSION)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return true;
		}
	}
	
	public boolean canSupportSpreadPage(EBookActiveMode activeMode)
	{
		if (!ApplicationSetting.getInstance().isDashBoardMode())
		{
			String pointBookJavascriptVersion = "2.0.0.0";
			
			if (activeModeSettingMap.containsKey(activeMode))
			{
				pointBookJavascriptVersion = activeModeSettingMap.get(activeMode).bookJavascriptVersion;
			}
			
			if (VersionComparator.compareVersion(pointBookJavascriptVersion,SUPPORT_SPREAD_PAGE_JS_VERSION) >= 0)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			//dashboard mode always supports spread pages
			return true;
		}
	}
	
	
	/**
	 * Opens this app's store listing and hides dialogs right away, then returns a Runnable that
	 * does nothing, so no JavaScript callback reaches the calling page.
	 */
	public Runnable updateBookshelf(ProgressHandler progressStatus,final AbacusActivityHandler abacusActivityHandler,final WebView caller,AbacusNativeRequest abacusNativeRequest) throws Exception
	{
		//get package name;
		String appPackageName = abacusActivityHandler.getActivityPackageName();
		try
		{
		    // The market: scheme needs an installed store app; without one the
		    // ActivityNotFoundException branch opens the web page for the same package instead.
		    abacusActivityHandler.startNewActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		}
		catch (ActivityNotFoundException anfe)
		{
			abacusActivityHandler.startNewActivity(new Intent(Intent.ACTION_VIEW,
			        Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
		}
		abacusActivityHandler.hideAllDialog();
		
		return new Runnable()
		{	
			@Override
			public void run()
			{	
			}
		};
	}
	
	/**
	 * Any parse or handler failure is swallowed, and the method returns null instead of a callback
	 * runnable, so the page receives no reply.
	 */
	public Runnable setMobileMultipleTouchEnable(AbacusActivityHandler abacusActivityHandler, WebView caller,final AbacusNativeRequest abacusNativeRequest) throws Exception
	{
		try
		{
			// parseBoolean is true only for "true" in any letter case; null or any other text
			// disables multi-touch.
			boolean enable = Boolean.parseBoolean(abacusNativeRequest.requestData);
			abacusActivityHandler.setMultipleTouchEnable(caller, enable);
		}
		catch (Exception e)
		{
		}
		
		return null;
	}
	
	/**
	 * Online, asks the server for the authentication and exercise addresses, replies
	 * "auth|exercise" and registers the exercise app setting; offline it replies an empty string.
	 */
	public Runnable setupExerciseViewSetting(AbacusActivityHandler abacusActivityHandler, WebView caller,final AbacusNativeRequest abacusNativeRequest) throws Exception
	{
		String respondString = "";
		try
		{
			// The server lookup always uses login UID "1", whoever is signed in.
			String loginUID = "1";
			//load exerciseserver address
			if (ApplicationSetting.getInstance().isConnectedToInternet())
			{
				HashMap<String,String> map = new HashMap<String, String>();
				map.put("loginUID", loginUID);
				SmartestRequest smartestRequest = new SmartestRequest("findAuthenticationServerAddress",map);
				String encodeStr = Base64Coder.encodeString(SmartestRequestParser.getInstance().getXML(smartestRequest));
				String domain = "https://" + ApplicationSetting.getInstance().getDomain();
				// Editor mode and every other mode post to different server endpoints on the same
				// configured domain.
				if (ApplicationSetting.getInstance().getMode().equals(ApplicationSetting.EDITOR_MODE))
				{
					domain += "/SmartestHttpManager/EBookHttpManager";
				}
				else
				{
					domain += "/SmartestPublishHttpManager/EBookPublishHttpManager";
				}
				String respondStr = HttpCommunicationManager.getInstance().sendRequestToServer(encodeStr,domain,abacusActivityHandler.getCurrentSystemLanguageUID());
				// The reply is Base64 text; it is trimmed before decoding, because stray
				// whitespace around it would break the decode.
				SmartestResponse respond =  SmartestResponse.parse(Base64Coder.decodeString(respondStr.trim()));
				String authenticationServerAddress = respond.getResponseResultMap().get("authenticationServerAddress");
				String olaExerciseAddress = respond.getResponseResultMap().get("olaExerciseAddress");
				// A missing key makes Java concatenate the word "null", so the page can receive
				// "null|null" instead of an empty reply.
				respondString = authenticationServerAddress + "|" + olaExerciseAddress;
				
				HashMap<String,String> newSettingMap = new HashMap<String,String>();
				newSettingMap.put("appname", "OlaExercise");
				newSettingMap.put("domain", olaExerciseAddress);
				String xml = WebViewLogicController.getInstance().getDefaultApplicationSettingXML(newSettingMap);
				xml = Base64Coder.encodeString(xml);
				HashMap<Integer, String> nativeViewApplicationSettingMap = WebViewLogicController.getInstance().getNativeViewApplicationSettingMap();
				//setting of the exercise native view
				nativeViewApplicationSettingMap.put(2, xml);
			
			}
		}
		catch (Exception e)
		{
			// Any failure, including a server or parse error, turns into an empty reply instead of
			// an error dialog.
			respondString = "";
		}
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID,respondString);
	}
	
	/**
	 * Empty request data is rejected before any UI work; the visibility string is handed to the
	 * page view as it is.
	 */
	public Runnable setNativeButtonsVisible(final AbacusActivityHandler abacusActivityHandler, final WebView caller,final AbacusNativeRequest abacusNativeRequest) throws Exception
	{
		if (abacusNativeRequest.requestData==null || abacusNativeRequest.requestData.equals(""))
		{
			throw new Exception("Error on setNativeButtonsVisible ! ");
		}
		
		return new Runnable(){

			@Override
			public void run()
			{
				try
				{
					EBookPageView eBookPageView = abacusActivityHandler.getEBookPageView();

					eBookPageView.setNativeButtonsVisible(caller,abacusNativeRequest.requestData);
					
					abacusActivityHandler.hideAllDialog();
					// The respond script is loaded before the callback script, the same order
					// every UI runnable in this class uses when it answers a page.
					caller.loadUrl(AbacusNativeRequest.generateRespondScript(""));
					caller.loadUrl(AbacusNativeRequest.generateCallBackScript(abacusNativeRequest.callerID));
				}
				catch (Exception ex)
				{
					// Errors raised on the UI thread show an error dialog here, because nothing
					// above the Runnable can catch them.
					ErrorDialogCallback cb = new ErrorDialogCallback(ex,abacusActivityHandler);
					cb.run();
				}
			}
			
		};
	}
	
	/**
	 * Request is "pageUrl|editSuffix|freezeLandscape"; only the first field is required, and
	 * missing later fields default to "" and false.
	 */
	public Runnable showEBookPage(final AbacusActivityHandler abacusActivityHandler, WebView caller,final AbacusNativeRequest abacusNativeRequest) throws Exception
	{
		if (abacusNativeRequest.requestData==null || abacusNativeRequest.requestData.equals(""))
		{
			throw new Exception("Error on showEBookPage ! ");
		}
		String[] split = abacusNativeRequest.requestData.split("\\|");
		String urlStr = split[0]; 
		// The page must exist before anything changes; otherwise a message in the current system
		// language is thrown and the page view stays as it was.
		File pointingFile = FileUtils.getCorrespondingFile(urlStr);
		if (!pointingFile.exists())
		{
			String errorMessage = "The page does not exist.";
			if (abacusActivityHandler.getCurrentSystemLanguageUID() != SystemLanguageUID.ENGLISH)
			{
				errorMessage = "找不到有關頁面。";
			}
			throw new Exception(errorMessage);
		}
		
		String isEditing = "";
		
		if (split.length >= 2)
		{
			// The second field is appended to the final URL without change, so it must already be
			// valid URL text such as a query or fragment.
			isEditing = split[1];
		}
		
		boolean freezeLandscape = false;
		
		if (split.length >= 3)
		{
			// Boolean.valueOf gives true only for "true" in any case, so any other text leaves
			// orientation at the default.
			freezeLandscape = Boolean.valueOf(split[2]);
		}
		
		//stop playing sound when change pages
		SoundLogicController.getInstance().stopSound();
		
		if (freezeLandscape)
		{
			// The orientation is applied now and also saved for the page view mode, so later
			// switches back to that mode keep the landscape lock.
			abacusActivityHandler.setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			abacusActivityHandler.setViewOrientationMode(AbacusActivityHandler.EBOOK_PAGE_VIEW_MODE,ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			
		}
		else
		{
			abacusActivityHandler.setOrientation(abacusActivityHandler.getDefaultOrientationMode());
			abacusActivityHandler.setViewOrientationMode(AbacusActivityHandler.EBOOK_PAGE_VIEW_MODE,abacusActivityHandler.getDefaultOrientationMode());
		}
		
		// The settings for the calling pane are chosen before the section-index check, so the flag
		// is recorded on that pane.
		EBookActiveModeSetting setting = getActiveModeSetting(abacusActivityHandler,caller);
		
		// The book folder is the grandparent of the page; for book/s_1/steps_1.html the lookup is
		// book/sectionIndex.html, which is loaded in place of the page when present.
		File sectionIndexFile = new File(pointingFile.getParentFile().getParentFile(),"sectionIndex.html");
		
		if (sectionIndexFile.exists())
		{
			pointingFile = sectionIndexFile;
			setting.isUsingBookSectionIndex = true;
		}
		else
		{
			setting.isUsingBookSectionIndex = false;
		}
		
		// The edit suffix is appended after the path, so it survives the switch to
		// sectionIndex.html.
		final String url = "file://" + FileUtils.getUrlPath(pointingFile) + isEditing;
		
				
		return new Runnable()
		{

			@Override
			public void run()
			{	
				EBookPageView eBookPageView = abacusActivityHandler.getEBookPageView();
				eBookPageView.clearViewingStatus();
				
				if (abacusActivityHandler.getCurrentWebViewMode() != 1)
				{
					eBookPageView.hideAllToolbarButtons();
				}
				abacusActivityHandler.swapDisplayViewMode(AbacusActivityHandler.EBOOK_PAGE_VIEW_MODE);
				abacusActivityHandler.showLoading();
				// The page loads into whichever view is active, not necessarily the caller;
				// loading about:blank first replaces the old page before the new URL starts
				// loading.
				WebView caller = eBookPageView.getActiveView();
				caller.loadUrl("about:blank");
				caller.loadUrl(url);
			}
		};
	}
	
	/**
	 * Request is "pageUrl|percent", with both fields required; the percent is the top pane's share
	 * and is turned into the split ratio stored on the page view.
	 */
	public Runnable showEBookSplitPane(final AbacusActivityHandler abacusActivityHandler, WebView caller,final AbacusNativeRequest abacusNativeRequest) throws Exception
	{
		if (abacusNativeRequest.requestData==null || abacusNativeRequest.requestData.equals(""))
		{
			throw new Exception("Error on showEBookSplitPane ! ");
		}
		String[] split = abacusNativeRequest.requestData.split("\\|");
		final String urlStr = split[0];
		String ratio = split[1].replaceAll("%", "");
		
		// Ratio = 1 − percent/100, rounded half-up to two decimals; "30%" gives 0.30 and then
		// 0.70, and "33.333" gives 0.33 and then 0.67.
		BigDecimal splitRatio = BigDecimal.ONE.subtract(new BigDecimal(ratio).divide(new BigDecimal(100),2,RoundingMode.HALF_UP)).setScale(2,RoundingMode.HALF_UP);
		
		// Near-edge ratios snap to the ends: "95%" gives 0.05 and becomes 0, and "5%" gives 0.95
		// and becomes 1.
		if (splitRatio.doubleValue() <= 0.1)
		{
			splitRatio = BigDecimal.ZERO;
		}
		else if (splitRatio.doubleValue() >= 0.9)
		{
			splitRatio = BigDecimal.ONE;
		}
		
		File pointingFile = FileUtils.getCorrespondingFile(urlStr);
		if (!pointingFile.exists())
		{
			String errorMessage = "The page does not exist.";
			if (abacusActivityHandler.getCurrentSystemLanguageUID() != SystemLanguageUID.ENGLISH)
			{
				errorMessage = "找不到有關頁面。";
			}
			throw new Exception(errorMessage);
		}
		
		
		// The settings object used is the split pane's, not the caller's, because the page is
		// going to load into the split pane.
		EBookActiveModeSetting setting = getActiveModeSetting(abacusActivityHandler,abacusActivityHandler.getEBookPageView().getSplitPaneWebView());
		
		File sectionIndexFile = new File(pointingFile.getParentFile().getParentFile(),"sectionIndex.html");
		
		if (sectionIndexFile.exists())
		{
			pointingFile = sectionIndexFile;
			setting.isUsingBookSectionIndex = true;
		}
		else
		{
			setting.isUsingBookSectionIndex = false;
		}
		
		//stop playing sound when change pages
		SoundLogicController.getInstance().stopSound();
		
		// Unlike showEBookPage, no edit suffix is appended.
		final String url = "file://" + FileUtils.getUrlPath(pointingFile);
		
		final BigDecimal splitPaneRatio = splitRatio;
		
		return new Runnable()
		{

			@Override
			public void run()
			{	
				EBookPageView ebookPageView = abacusActivityHandler.getEBookPageView();
				ebookPageView.clearViewingStatus();
				
				ebookPageView.hideAllToolbarButtons();
				
				// The ratio and modes are set before resizeAllViews, so the resize lays the views
				// out with the new split.
				ebookPageView.setSplitRatio(splitPaneRatio.doubleValue());
				ebookPageView.setActiveMode(EBookActiveMode.SPLIT_PANE_ACTIVE,false);
				ebookPageView.setPageMode(EBookPageMode.HORIZONTIAL_SPLIT_PANE_MODE,false);
				ebookPageView.setSelectedGroupButtonType(EBookGroupButtonType.SPLIT_PANE);
			
				ebookPageView.resizeAllViews(true,false);
				WebView webView = ebookPageView.getSplitPaneWebView();
				webView.loadUrl(url);
			}
		};
	}
	
	/**
	 * Replies "hasError|errorType": type 1 when the split pane itself asks, 3 when the version
	 * file is absent or resolves outside the book-XML folder, 2 when its version is empty or below
	 * 5, and "false|0" otherwise.
	 */
	public Runnable validateSplitPaneView(AbacusActivityHandler abacusActivityHandler, WebView caller,final AbacusNativeRequest abacusNativeRequest) throws Exception
	{
		boolean hasError = false;
		String errorType = "0";
		if (caller == abacusActivityHandler.getEBookPageView().getSplitPaneWebView())
		{
			hasError = true;
			errorType = "1";//request comes from the split pane itself
		}
		else
		{
			// A null book-XML folder falls back to the current directory for the containment
			// check.
			File bookBaseDir = localBookXMLDirectory != null ? localBookXMLDirectory : new File("");
			File bookDir = new File(localBookXMLDirectory,abacusNativeRequest.requestData);
			File nativeVersionFile = new File(bookDir,"JavaScript/abacusjs/AbacusEBKNativeVersion.xml");
			// The containment check runs before exists(), so request data such as "../other" is
			// reported as type 3 without touching files outside the folder.
			if (!isInsideDirectory(bookBaseDir, nativeVersionFile) || !nativeVersionFile.exists())
			{
				hasError = true;
				errorType = "3";//missing AbacusEBKNativeVersion.xml
			}
			else
			{
				String version = FileUtils.readFileContent(nativeVersionFile);
				// An empty file gives type 2, but non-numeric text makes Integer.valueOf throw, so
				// the request fails instead of replying.
				if (version.equals("") || Integer.valueOf(version) < 5)
				{
					//current version not support split pane, which lower than 5
					hasError = true;
					errorType = "2";//support split pane version not correct
				}
			}
		}
		
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID,String.valueOf(hasError) + "|" + errorType);
	}
	
	/**
	 * Compares canonical paths, and the added trailing separator keeps "/a/books2/x" from passing
	 * as inside "/a/books".
	 */
	private static boolean isInsideDirectory(File base, File file) throws IOException
	{
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
		{
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	/**
	 * Student mode only; request is "bookPath|id1,id2,...|third" and the reply is a comma list
	 * with "true" for each id that has no entry in the book's subContent.xml, for example
	 * "false,true". Other modes reply with an empty string.
	 */
	public Runnable checkRequireUpdateBookContent(AbacusActivityHandler abacusActivityHandler, WebView caller,final AbacusNativeRequest abacusNativeRequest) throws Exception
	{
		String needDownload = "";
		
		//only student case require this
		if (ApplicationSetting.getInstance().getMode().equals(ApplicationSetting.STUDENT_MODE))
		{
			String[] request = abacusNativeRequest.requestData.split("\\|");
			File currentBookPath = FileUtils.getCorrespondingFile(request[0]);
			File subContentXML = new File(currentBookPath,"subContent.xml");
			String[] checkFiles = request[1].split(",");
			// The third field must be present, or the split array is too short and the request
			// fails.
			String s = request[2];
			String subXML = FileUtils.readFileContent(subContentXML);
			subXML = AbacusEncryptionEngine.decryptAbacusMessage(subXML);
			// An empty decrypt result is wrapped in a config element, so the lookup below still
			// finds a root and every id reports that it needs downloading.
			if (subXML.equals(""))
			{
				subXML = "<config>" + Base64Coder.decodeString(subXML) + "</config>";
			}
			else
			{
				subXML = Base64Coder.decodeString(subXML);
			}
			
			Source src = new Source(subXML);
			// get(0) throws when the decoded text has no config element, so the request fails
			// instead of replying.
			Element element = src.getAllElements("config").get(0);
			for (String checkFile : checkFiles)
			{
				// Entries are matched by their id attribute; writeVersionFile stores each one
				// under the downloaded zip's file name.
				Element ele = src.getElementById(checkFile);
				boolean requireDownload = false;
				if (ele == null)
				{
					requireDownload = true;
				}
				if (needDownload.equals(""))
				{
					needDownload = String.valueOf(requireDownload);
				}
				else
				{
					needDownload += "," + String.valueOf(requireDownload); 
				}
			}
		}
		
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID,needDownload);
	}
	
	/**
	 * Request is "folder|gradeUID|subjectUID"; the reply is Base64 of the matching book elements,
	 * each with its children stripped, concatenated in folder-name order.
	 */
	public Runnable findOfflineBookByGradeUIDSubjectUID(AbacusActivityHandler abacusActivityHandler, WebView caller,final AbacusNativeRequest abacusNativeRequest) throws Exception
	{
		String respondText;
		String[] request = abacusNativeRequest.requestData.split("\\|");
		File checkingFolder = FileUtils.getCorrespondingFile(request[0]);
		
		int gradeUID = Integer.valueOf(request[1]);
		int subjectUID = Integer.valueOf(request[2]);
		
		//parse book config file
		Element bookConfigEle = null;
		Source bookConfigSrc = null;
		// Teacher mode skips bookself.cfg, so every subfolder becomes a candidate and the grade
		// and subject filter runs later on the decrypted book.xml.
		if (!ApplicationSetting.getInstance().getMode().equals(ApplicationSetting.TEACHER_MODE))
		{
			// If the config cannot be read, this empty registry leaves the book list empty in
			// non-teacher modes instead of failing the request.
			String bookConfigXML =  "<bookself>\n</bookself>";
			try
			{
				bookConfigXML = readBookSelfConfig(abacusActivityHandler.getCurrentSystemLanguageUID());
			}
			catch (Exception e)
			{
				
			}
			
			bookConfigSrc = new Source(bookConfigXML);
			bookConfigEle = bookConfigSrc.getAllElements("bookself").get(0);
		}
		String booksXML = "";
		if (checkingFolder.exists() && checkingFolder.isDirectory())
		{
			HashMap<String,File> checkFiles = new HashMap<String, File>();
			// The config element is null only in teacher mode.
			if (bookConfigEle == null)
			{
				for (File fil : checkingFolder.listFiles())
				{
					if (fil.isDirectory())
					{
						File bookXML = new File(fil,"book.xml");
						checkFiles.put(fil.getName(), bookXML);
					}
				}
			}
			else
			{
				List<Element> list = bookConfigEle.getAllElements("book");
				for (Element ele : list)
				{
					boolean shouldAdd = false;
					
					// Zero or negative IDs mean "any". For gradeUID 3 and subjectUID 2, an entry
					// with subjectUID "2" and gradeUIDs "1,3" is added; subjectUID 0 with a
					// positive grade still compares the subject against "0".
					if (gradeUID <= 0 && subjectUID <= 0)
					{
						shouldAdd = true;
					}
					else if(subjectUID < 0 || ele.getAttributeValue("subjectUID").equals(String.valueOf(subjectUID)))
					{
						if (gradeUID > 0)
						{
							String[] gradeUIDs = ele.getAttributeValue("gradeUIDs").split(",");
							for (String grade : gradeUIDs)
							{
								if (grade.equals(String.valueOf(gradeUID)))
								{
									shouldAdd = true;
								}
							}
						}
						else
						{
							shouldAdd = true;
						}
					}
					
					if (shouldAdd)
					{
						// The path is built from the entry id under the scanned folder; student
						// mode uses it directly.
						File bookFile = new File(checkingFolder,ele.getAttributeValue("id") + "/book.xml");
						
						//other modes read the book xml from the local book xml directory
						if (ApplicationSetting.getInstance().getMode().equals(ApplicationSetting.STUDENT_MODE))
						{
							// Keys are book ids, so a duplicate id in the config keeps only the
							// last entry's file.
							checkFiles.put(ele.getAttributeValue("id"), bookFile);
						}
						else
						{
							if (bookFile.exists())
							{
								// Other non-teacher modes list a book only when its folder exists
								// in the scanned folder, but they read book.xml from the book-XML
								// directory.
								File newBookFile = new File(localBookXMLDirectory,ele.getAttributeValue("id") + "/book.xml");
								checkFiles.put(ele.getAttributeValue("id"), newBookFile);
							}
						}
					}
				}
			}
			// TreeSet sorts ids as strings, so "10_x" comes before "2_x".
			Iterator<String> it = new TreeSet<String>(checkFiles.keySet()).iterator();
			while (it.hasNext())
			{
				String key = it.next();
				File bookXML = checkFiles.get(key);
				
				if (bookXML.exists())
				{
					try
					{
						String book = FileUtils.readFileContent(bookXML);
						if (!ApplicationSetting.getInstance().isDashBoardMode() && ApplicationSetting.getInstance().getMode().equals(ApplicationSetting.STUDENT_MODE))
						{
							//encrypted xml
							Element bookEle = bookConfigSrc.getElementById(key);
							// Student mode outside the dashboard decrypts with the per-book scheme
							// and code stored in bookself.cfg.
							book = AbacusEncryptionEngine.decryptUniqueMessage(book, Integer.valueOf(bookEle.getAttributeValue("schemeNo")),Integer.valueOf(bookEle.getAttributeValue("code")));
						}
						else
						{
							int bookNumber = 0;
							try
							{
								// The key comes from the folder's numeric prefix: "123_math" gives
								// 123 and then key 100122. A folder without a numeric prefix
								// throws, the catch below swallows it, and the book is skipped.
								bookNumber = Integer.valueOf(bookXML.getParentFile().getName().split("_")[0]);
							}
							catch (Exception e)
							{
								throw new Exception("This is not a valid book for conversion !");
							}
							int encryptionKey = bookNumber + EBOOK_ENCRYPT_KEY_OFFSET;
							int schemeNoForTeacher = EBOOK_ENCRYPT_SCHEME;
							book = AbacusEncryptionEngine.decryptUniqueMessage(book, schemeNoForTeacher,encryptionKey);
						}

						//decrypted content is base64 encoded
						book = Base64Coder.decodeString(book.trim());
						
						Source src = new Source(book);
						Element bookEle = src.getAllElements("book").get(0);
						
						boolean shouldAdd = false;
						
						// This second filter runs only when there was no bookself config, that is
						// in teacher mode, and only when a grade or subject filter was given.
						if (bookConfigEle == null && (gradeUID > 0 || subjectUID > 0)) 
						{
							if (subjectUID < 0 || bookEle.getAttributeValue("subjectUID").equals(String.valueOf(subjectUID)))
							{
								if (gradeUID > 0)
								{
									String[] gradeUIDs = bookEle.getAttributeValue("gradeUIDs").split(",");
									for (String grade : gradeUIDs)
									{
										if (grade.equals(String.valueOf(gradeUID)))
										{
											shouldAdd = true;
										}
									}
								}
								else
								{
									shouldAdd = true;
								}
							}
						}
						else
						{
							shouldAdd = true;
						}
						
						if (shouldAdd)
						{
							Source bookSrc = new Source(book);
							OutputDocument bookDoc = new OutputDocument(bookSrc);
							Element bookContentEle = bookSrc.getAllElements("book").get(0);
							// Replacing the book element's content with "" keeps only its opening
							// tag, attributes and closing tag, so the reply carries metadata
							// without the table of contents.
							bookDoc.replace(bookContentEle.getContent().getBegin(), bookContentEle.getContent().getEnd(), "");
							booksXML += bookDoc.toString();
						}
					}
					catch (Exception err )
					{
					}
				}
			}
		}
		
		// When nothing matched, the reply is Base64 of an empty string.
		respondText = Base64Coder.encodeString(booksXML);
		
		return  abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, respondText);
	}

    /**
     * Request is "sectionPath|isEditorViewing|bookUID"; the reply is
     * "true|b64(cssList)|b64(js)|html|htmlName", or "false|sectionPath.html" when the section XML
     * is missing. It also runs the book's size-based integrity check.
     */
    public Runnable loadSectionIFrameHTML(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
        System.gc();
        String [] request = abacusNativeRequest.requestData.split("\\|");
        String returnStr;
        // The request path has no extension, so ".xml" is appended; the book folder is the section
        // XML's grandparent.
        File f = FileUtils.getCorrespondingFile(request[0]+".xml");
        boolean isEditorModeViewing = request[1].equals("true");
        String bookUID = request[2];
        Element ele = null;
        File bypath = f.getParentFile().getParentFile();
        int code = 0;
        int schemeNo = EBOOK_ENCRYPT_SCHEME;
        ApplicationSetting appSetting = ApplicationSetting.getInstance();
        // Outside editor mode the bookself entry is looked up, leaving ele null on any error, and
        // the scheme-3 key is derived from the book folder name.
        if(!appSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)){
            try{
                String bookSelfConfigXML = readBookSelfConfig(abacusActivityHandler.getCurrentSystemLanguageUID());
                Source source = new Source(bookSelfConfigXML);
                ele = source.getElementById(bookUID);
            }catch(Exception e){}
            try{
                String byName = bypath.getName();
                // For example, book folder "45_chinese" gives 45 + 99999 = 100044; a name without
                // a numeric prefix fails the whole request.
                code = Integer.valueOf(byName.split("_")[0])+EBOOK_ENCRYPT_KEY_OFFSET;
            }catch(Exception e){
                throw new Exception("This is not a valid book for conversion !");
            }
        }

        if(f.exists() && f.isFile()){
            String configContent = "";
            String jsString = "";
            String cssString = "";

            configContent = FileUtils.readFileContent(f);
            File jsFile;
            String tempStr;
            EBookActiveModeSetting eBookActiveModeSetting = getActiveModeSetting(abacusActivityHandler,caller);
            // Switching book, or any load in editor mode, drops the cached JS and checksum so both
            // are rebuilt from disk; the tool map is cleared only when the book changes.
            if(!eBookActiveModeSetting.bookUID.equalsIgnoreCase(bookUID) || appSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)){
                //Refresh all setting
                eBookActiveModeSetting.jsIFrameString = "";
                eBookActiveModeSetting.bookCheckSum = null;
                eBookActiveModeSetting.bookNativeVersion = 1;
                eBookActiveModeSetting.bookJavascriptVersion = "2.0.0.0";

                if(!eBookActiveModeSetting.bookUID.equalsIgnoreCase(bookUID)){
                    eBookActiveModeSetting.loadedToolsMap.clear();
                }
            }

            eBookActiveModeSetting.bookUID = bookUID;
            //Check book integrity
            jsFile = new File(bypath, "JavaScript/abacusjs");
            // An empty read counts as version 1; any other non-numeric text makes Integer.valueOf
            // throw.
            String tmpStr = FileUtils.readFileContent(new File(jsFile,"AbacusEBKNativeVersion.xml"));
            if(tmpStr.equals("")){tmpStr="1";}
            eBookActiveModeSetting.bookNativeVersion = Integer.valueOf(tmpStr);

            String[] bookJSVersion = FileUtils.readFileContent(new File(bypath, "version.txt")).split("\n");
            eBookActiveModeSetting.bookJavascriptVersion = "2.0.0.0";
            if(!bookJSVersion[0].trim().equals("")){
                String readedVersion = bookJSVersion[0].trim();
                if(pattern.matcher(readedVersion).matches()){
                    eBookActiveModeSetting.bookJavascriptVersion = bookJSVersion[0];
                }
            }

            // The checksum set is picked once per book from the native version just read.
            if(eBookActiveModeSetting.bookCheckSum == null){
                eBookActiveModeSetting.bookCheckSum = EBookNativeApiChecksum.getChecksumByVersion(eBookActiveModeSetting.bookNativeVersion);
            }

            // Integrity check: the byte total of the abacusjs folder plus BY_loadHtml.js and
            // js.xml, and the section's index.html length, must equal the expected sizes; any
            // change in length ends the request with error code 15.
            long abacusJsSum = FileUtils.sumDirectoriesSize(jsFile);
            abacusJsSum += new File(bypath, "JavaScript/BY_loadHtml.js").length();
            abacusJsSum += new File(bypath, "JavaScript/js.xml").length();
            long byIndexSum = new File(f.getParentFile(), "index.html").length();
            if(byIndexSum != eBookActiveModeSetting.bookCheckSum.DEFAULT_EBOOK_BY_INDEX_SUM || abacusJsSum != eBookActiveModeSetting.bookCheckSum.DEFAULT_EBOOK_JS_SUM){
                throw new Exception("Error [Code : 15]");
            }
            // When a sectionIndex.html exists, its length is checked against its own expected
            // size.
            File sectionIndex = new File(bypath, "sectionIndex.html");
            if(sectionIndex.exists() && sectionIndex.length() != eBookActiveModeSetting.bookCheckSum.DEFAULT_EBOOK_SECTION_INDEX_SUM){
                throw new Exception("Error [Code : 15]");
            }

            // The script list comes from js_ios.xml, or js_AT.xml in editor viewing; each js
            // element names a file under JavaScript, and the decrypted files are joined with
            // newlines in list order.
            if(eBookActiveModeSetting.jsIFrameString.equals("")){
                File jsXMLFile = new File(bypath, "JavaScript/js_ios.xml");
                if(isEditorModeViewing){
                    jsXMLFile = new File(bypath, "JavaScript/js_AT.xml");
                }
                Source jsSource = new Source(FileUtils.readFileContent(jsXMLFile));
                for(Element jsEle : jsSource.getAllElements("js")){
                    tempStr = FileUtils.readFileContent(new File(bypath, "JavaScript/"+jsEle.getContent().toString()));
                    String decryptString;
                    // Editor mode uses the files as they are; student mode outside the dashboard
                    // uses the bookself scheme and code; every other case uses scheme 3 with the
                    // derived key; non-editor results are Base64-decoded.
                    if(appSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)){
                        decryptString = tempStr;
                    }else if(!appSetting.isDashBoardMode() && appSetting.getMode().equals(ApplicationSetting.STUDENT_MODE)){
                        decryptString = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(tempStr, Integer.valueOf(ele.getAttributeValue("schemeNo")), Integer.valueOf(ele.getAttributeValue("code"))).trim());
                    }else{
                        decryptString = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(tempStr, schemeNo, code).trim());
                    }
                    jsString += decryptString+"\n";
                }
                eBookActiveModeSetting.jsIFrameString = jsString;
            }else{
                // A cached script for the same book is reused, so a later change to
                // isEditorViewing does not switch the script list until the cache is cleared.
                jsString = eBookActiveModeSetting.jsIFrameString;
            }

            Source configSource = new Source(configContent);

            String cssIndexPath = "";
            // With a section index, CSS names gain the section folder prefix, for example
            // "s_1/a.css,s_1/b.css"; otherwise they stay bare, as in "a.css,b.css".
            if(eBookActiveModeSetting.isUsingBookSectionIndex){
                cssIndexPath = f.getParentFile().getName()+"/";
            }
            for(Element e : configSource.getAllElements("css")){
                if(cssString.equals("")){
                    cssString = cssIndexPath+e.getContent().toString();
                }else{
                    cssString += ","+cssIndexPath+e.getContent().toString();
                }
            }

            // Only the first contenthtml element is used; a config without one makes get(0) throw.
            Element htmlEle = configSource.getAllElements("contenthtml").get(0);
            String contentHtmlName = htmlEle.getContent().toString();
            String  htmlContent = FileUtils.readFileContent(new File(f.getParentFile(),contentHtmlName));
            // Editor mode Base64-encodes the plain file, while the other branches pass the
            // decrypted text on without the Base64 decoding applied to the scripts above.
            if(appSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)){
                htmlContent = Base64Coder.encodeString(htmlContent.trim());
            }else if(!appSetting.isDashBoardMode() && appSetting.getMode().equals(ApplicationSetting.STUDENT_MODE)){
                htmlContent = AbacusEncryptionEngine.decryptUniqueMessage(htmlContent, Integer.valueOf(ele.getAttributeValue("schemeNo")), Integer.valueOf(ele.getAttributeValue("code")));
            }else{
                htmlContent = AbacusEncryptionEngine.decryptUniqueMessage(htmlContent, schemeNo, code);
            }
            returnStr = "true|"+Base64Coder.encodeString(cssString.trim())+"|"+Base64Coder.encodeString(jsString.trim())+"|"+htmlContent+"|"+contentHtmlName;
        }else{
            // The page gets the .html path back so it can open the page without the iframe config.
            returnStr = "false|"+request[0]+".html";

        }

        // Multi-touch is enabled on the active view whether or not the section XML was found.
        WebView activeView = abacusActivityHandler.getEBookPageView().getActiveView();
        abacusActivityHandler.setMultipleTouchEnable(activeView, true);


        String respondText = returnStr;

        return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, respondText);
    }

    /**
     * Request is "sectionPath|bookUID"; the reply is "b64(cssList)|html|htmlName" with no script
     * and no integrity check, and a missing section XML throws instead of replying "false".
     */
    public Runnable loadSpreadPageIFrameHTML(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
        System.gc();
        String [] request = abacusNativeRequest.requestData.split("\\|");
        String returnStr;
        File f = FileUtils.getCorrespondingFile(request[0]+".xml");
        String bookUID = request[1];
        Element ele = null;
        File bypath = f.getParentFile().getParentFile();
        int code = 0;
        int schemeNo = EBOOK_ENCRYPT_SCHEME;
        ApplicationSetting appSetting = ApplicationSetting.getInstance();
        if(!appSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)){
            try{
                String bookSelfConfigXML = readBookSelfConfig(abacusActivityHandler.getCurrentSystemLanguageUID());
                Source source = new Source(bookSelfConfigXML);
                ele = source.getElementById(bookUID);
            }catch(Exception e){}
            try{
                String byName = bypath.getName();
                code = Integer.valueOf(byName.split("_")[0])+EBOOK_ENCRYPT_KEY_OFFSET;
            }catch(Exception e){
                throw new Exception("This is not a valid book for conversion !");
            }
        }

        if(f.exists() && f.isFile()){
            String configContent = "";
            String cssString = "";

            configContent = FileUtils.readFileContent(f);
            // The pane setting is only read here, so the section-index prefix depends on an
            // earlier show call having set the flag.
            EBookActiveModeSetting eBookActiveModeSetting = getActiveModeSetting(abacusActivityHandler,caller);

            Source configSource = new Source(configContent);

            String cssIndexPath = "";
            if(eBookActiveModeSetting.isUsingBookSectionIndex){
                cssIndexPath = f.getParentFile().getName()+"/";
            }
            for(Element e : configSource.getAllElements("css")){
                if(cssString.equals("")){
                    cssString = cssIndexPath+e.getContent().toString();
                }else{
                    cssString += ","+cssIndexPath+e.getContent().toString();
                }
            }


            Element htmlEle = configSource.getAllElements("contenthtml").get(0);
            String contentHtmlName = htmlEle.getContent().toString();
            String  htmlContent = FileUtils.readFileContent(new File(f.getParentFile(),contentHtmlName));
            // Content is decoded exactly as in loadSectionIFrameHTML: raw and Base64-encoded in
            // editor mode, otherwise decrypted with the student or scheme-3 key.
            if(appSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)){
                htmlContent = Base64Coder.encodeString(htmlContent.trim());
            }else if(!appSetting.isDashBoardMode() && appSetting.getMode().equals(ApplicationSetting.STUDENT_MODE)){
                htmlContent = AbacusEncryptionEngine.decryptUniqueMessage(htmlContent, Integer.valueOf(ele.getAttributeValue("schemeNo")), Integer.valueOf(ele.getAttributeValue("code")));
            }else{
                htmlContent = AbacusEncryptionEngine.decryptUniqueMessage(htmlContent, schemeNo, code);
            }
            returnStr = Base64Coder.encodeString(cssString.trim())+"|"+htmlContent+"|"+contentHtmlName;
        }else{
            throw new Exception("Spread page cannot show other html !");
        }

        String respondText = returnStr;
        return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, respondText);
    }

    /**
     * Request is "currentPath|name"; the check looks for name.html in the folder containing the
     * first path and replies "true" or "false".
     */
    public Runnable checkSectionPathExists(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception{
        String[] request = abacusNativeRequest.requestData.split("\\|");

        File currentBookPath  = FileUtils.getCorrespondingFile(request[0]);
        File pointingFile = new File(currentBookPath.getParentFile(),request[1]+".html");

        boolean exist = pointingFile.exists();

        return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, Boolean.toString(exist));
    }

    /**
     * Request is "src|dest|maxBytes"; the reply is an empty string after a successful copy, or an
     * error message when nothing is copied.
     */
    public Runnable copyOnPageFile(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
        String[] request = abacusNativeRequest.requestData.split("\\|");

        File srcFile = FileUtils.getCorrespondingFile(request[0]);
        File destFile = FileUtils.getCorrespondingFile(request[1]);
        // A non-numeric limit throws; zero or a negative limit turns the size check off.
        long limitedSize = Long.parseLong(request[2]);

        String error = "";
        if(destFile.exists()){
            error = "Error: File of the same name already exists. Please rename the file.";
        }

        // The size check runs second and overwrites the name-clash message when both apply; the
        // message text is fixed whatever limit was sent.
        if(limitedSize > 0 && srcFile.length() > limitedSize){
            error = "The File Size must be smaller or equal to 5MB !";
        }

        if(error.equals("")){
            FileUtils.copyFile(srcFile, destFile);
        }

        return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, error);
    }
    
    /**
     * Throws IOException when the name resolves outside base, for example "../x". A null base
     * means the current directory, and "" or "." also fails because the base path itself lacks the
     * trailing separator.
     */
    private static void requireInside(File base, String name) throws IOException
    {
        String basePath = (base == null ? new File("") : base).getCanonicalPath();
        if (!basePath.endsWith(File.separator))
        {
            basePath = basePath + File.separator;
        }
        String childPath = new File(base, name).getCanonicalPath();
        if (!childPath.startsWith(basePath))
        {
            throw new IOException("Invalid path: " + name);
        }
    }
    
    /**
     * Request is "loginID|bookUID|isDesktop|domain"; outside dashboard mode it decrypts book.xml,
     * syncs it with the server when online, checks the device binding and the expiry date, and
     * replies "true" or "true|patchVersion". Failures throw coded messages.
     */
    public Runnable validateEBook(AbacusActivityHandler abacusActivityHandler,WebView caller, AbacusNativeRequest abacusNativeRequest)throws Exception
    {
        /***** Book Validation *****/
        String[] request=abacusNativeRequest.requestData.split("\\|"); 
        
        String loginID=request[0];
        String bookUID=request[1];
        String isDesktop=request[2];
        String domain=request[3];
        
        String patchVersion="";
        
        if (!ApplicationSetting.getInstance().isDashBoardMode())
        {
            // The bookself entry for this book supplies the scheme and code used both to decrypt
            // book.xml and to write it back.
            String bookConfigXML=readBookSelfConfig(abacusActivityHandler.getCurrentSystemLanguageUID());
            Source bookConfigSrc=new Source(bookConfigXML);
            Element bookContentEle=bookConfigSrc.getElementById(bookUID);
            
            //step 1 read out bookXML
            requireInside(localBookXMLDirectory, bookUID);
            File bookDirectory=new File(localBookXMLDirectory,bookUID);
            File bookXMLFile=new File(bookDirectory,"book.xml");
            String bookXML=FileUtils.readFileContent(bookXMLFile);
            // book.xml is stored encrypted over Base64, so it is decrypted first and then decoded
            // to XML.
            bookXML = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(bookXML,Integer.valueOf(bookContentEle.getAttributeValue("schemeNo")),Integer.valueOf(bookContentEle.getAttributeValue("code"))));
            Source src=new Source(bookXML);
             
            List<Element> bookList=src.getAllElements("book");
            Element bookXMLEle=bookList.get(0); 
            
            if (ApplicationSetting.getInstance().isConnectedToInternet())
            {
                HashMap<String,String> map=new HashMap<String,String>();
                map.put("loginUID",loginID);
                map.put("verificationUID",bookXMLEle.getAttributeValue("verificationUID"));
                // countryUID is sent only when book.xml has that attribute.
                if(bookXMLEle.getAttributeValue("countryUID")!=null)
                {
                    map.put("countryUID",bookXMLEle.getAttributeValue("countryUID"));
                }
                map.put("bookUID",bookUID);
                // marker.dat holds the locally installed patch version, which the server uses to
                // decide whether to return a newer patchVersion.
                String localPatchVersion=FileUtils.readFileContent(new File(bookDirectory,"marker.dat"));
                map.put("clientPatchVersion",localPatchVersion);
                
                String bookselfVersionNo=ApplicationSetting.getInstance().getBookselfVersionNo()+"."+ApplicationSetting.getInstance().getBookselfSubVersionNo();
                map.put("bookselfVersionNo",bookselfVersionNo);
                
                SmartestRequest smartestRequest=new SmartestRequest("getVerificationInfo",map);
                String encodeStr=
                    Base64Coder.encodeString(SmartestRequestParser.getInstance().getXML(smartestRequest));
                SmartestResponse respond=SmartestResponse.parse(Base64Coder.decodeString(HttpCommunicationManager.getInstance().sendRequestToServer(encodeStr,domain,abacusActivityHandler.getCurrentSystemLanguageUID()).trim()));

                // Desktop clients compare against machineCode and mobile clients against
                // mobileMachineCode; a missing value makes equals throw.
                String serverMachineCode=(String)respond.getResponseResultMap().get("machineCode");
                if(isDesktop.equals("false"))
                {
                    serverMachineCode=(String)respond.getResponseResultMap().get("mobileMachineCode");
                }
                // When the server's machine code differs, the attribute value is replaced, then
                // re-encoded, re-encrypted and saved, and the source is parsed again so later
                // steps read the updated attributes.
                if(!serverMachineCode.equals(bookXMLEle.getAttributeValue("machineCode")))
                {
                	 OutputDocument doc=new OutputDocument(src);
                     Attribute machineCodeAttribute = bookXMLEle.getAttributes().get("machineCode");
                     doc.replace(machineCodeAttribute.getValueSegment().getBegin(), machineCodeAttribute.getValueSegment().getEnd(),serverMachineCode);
                     
                     String backXML=doc.toString();
                     bookXML=backXML;
                     backXML=Base64Coder.encodeString(backXML);
                     backXML=AbacusEncryptionEngine.encryptUniqueMessage(backXML,Integer.valueOf(bookContentEle.getAttributeValue("schemeNo")),Integer.valueOf(bookContentEle.getAttributeValue("code")));
                     
                     
                     FileUtils.writeFileContent(bookXMLFile, backXML, false);
                     src=new Source(bookXML);
                    
                     bookList=src.getAllElements("book");
                     bookXMLEle=bookList.get(0); 
                    
                }
                String serverExpireTime=(String)respond.getResponseResultMap().get("expireTime");
                // The expiry time follows the same replace, write and reparse cycle, so the expiry
                // check below uses the server's value.
                if(!serverExpireTime.equals(bookXMLEle.getAttributeValue("expireTime")))
                {
                    OutputDocument doc=new OutputDocument(src);
                    Attribute expireTimeAttribute = bookXMLEle.getAttributes().get("expireTime");
                    doc.replace(expireTimeAttribute.getValueSegment().getBegin(), expireTimeAttribute.getValueSegment().getEnd(),serverExpireTime);
                    
                    String backXML=doc.toString();
                    bookXML=backXML;
                    backXML=Base64Coder.encodeString(backXML);
                    backXML=AbacusEncryptionEngine.encryptUniqueMessage(backXML,Integer.valueOf(bookContentEle.getAttributeValue("schemeNo")),Integer.valueOf(bookContentEle.getAttributeValue("code")));
                    
                    FileUtils.writeFileContent(bookXMLFile, backXML, false);
                    src=new Source(bookXML);
                    bookList=src.getAllElements("book");
                    bookXMLEle=bookList.get(0); 
                }
                
                // The server time is stored for the expiry check, which fails a book that has
                // expired by either the server clock or the device clock.
                Long serverTime=Long.valueOf((String)respond.getResponseResultMap().get("serverTime"));
                ApplicationSetting.getInstance().setServerTime(serverTime);
                if(respond.getResponseResultMap().get("patchVersion")!=null)
                {
                    patchVersion=((String)respond.getResponseResultMap().get("patchVersion")).trim();
                }
                
            }
            
            //step 2 verify the book machine code
            
            String[] macAddress=ApplicationSetting.getInstance().getMachineCode().split("\\|");
            // The device machine code has the form "desktop|wifi"; a missing second part counts as
            // "".
            String desktopmac=macAddress[0];
            String wifimac="";
            if(macAddress.length>1)
            {
                wifimac=macAddress[1];
            }
            // split drops trailing empty parts, so a stored code of "|" gives an empty array,
            // which is why both lengths are checked.
            String[] bookMacAddress=bookXMLEle.getAttributeValue("machineCode").split("\\|");
            String bookDesktopmac="";
            if(bookMacAddress.length>0)
            {
                bookDesktopmac=bookMacAddress[0];
            }
            String bookWifimac="";
            if(bookMacAddress.length>1)
            {
                bookWifimac=bookMacAddress[1];
            }
            
            // A mismatch is invalid when a non-empty stored part differs, or when both stored
            // parts are empty. Device "A|B" with stored "A|" is not invalid and gets re-bound;
            // stored "A|C" is invalid.
            if(!desktopmac.equals(bookDesktopmac) || !wifimac.equals(bookWifimac))
            {
                boolean invalid=false;
                if(!desktopmac.equals(bookDesktopmac) && !bookDesktopmac.equals(""))
                {
                    invalid=true;
                }
                if(!wifimac.equals(bookWifimac) && !bookWifimac.equals(""))
                {
                    invalid=true;
                }
                if(bookDesktopmac.equals("") & bookWifimac.equals(""))
                {
                    invalid=true;
                }
                
            	// Invalid books get invalid="true" written into book.xml before the code 5 error;
            	// language UID 1 receives the English message.
            	if(invalid)
            	{
            		OutputDocument doc=new OutputDocument(src);
                    doc.insert(bookXMLEle.getAttributes().getEnd()," invalid = \"true\"");
                    
                    String backXML=doc.toString();
                    bookXML=backXML;
                    backXML=Base64Coder.encodeString(backXML);
                    backXML=AbacusEncryptionEngine.encryptUniqueMessage(backXML,Integer.valueOf(bookContentEle.getAttributeValue("schemeNo")),Integer.valueOf(bookContentEle.getAttributeValue("code")));
                    
                    FileUtils.writeFileContent(bookXMLFile, backXML, false);
                    src=new Source(bookXML);
                    bookList=src.getAllElements("book");
                    bookXMLEle=bookList.get(0); 	
                    if(abacusActivityHandler.getCurrentSystemLanguageUID()!=1)
                    {
                        throw new Exception("電子書驗證發生問題!  [ Code: 5 ]");
                        
                    }
                    else
                    {   
                        throw new Exception("Unsuccessful book verification! [ Code: 5 ]");
                    }
                    
            	}
            	else if(!ApplicationSetting.getInstance().isConnectedToInternet())
            	{
            	    // A tolerable mismatch needs the server, so offline devices stop here with
            	    // code 6.
            	    if(abacusActivityHandler.getCurrentSystemLanguageUID()!=1)
                    {
                        throw new Exception("因電腦配置已有改變，請連線上網，以便系統重新確認您的電子書。[ Code: 6 ]");
                        
                    }
                    else
                    {   
                        throw new Exception("Since Hardware Configuration has been changed, Please connect to the Internet to re-verify the book! [ Code: 6 ]");
                    }
            	}
                // step 3 send the verification code and client machine code to the abacus server
                HashMap<String,String> map=new HashMap<String,String>();
                // The device's codes are sent to the server Base64-encoded; the response is parsed
                // but not read, so a failed send or parse stops the request before the device is
                // bound.
                map.put("loginUID",loginID);
                map.put("code",Base64Coder.encodeString(bookXMLEle.getAttributeValue("verificationCode")));
                map.put("machineCode",Base64Coder.encodeString(ApplicationSetting.getInstance().getMachineCode()));
                map.put("isDesktop",isDesktop);
                
                SmartestRequest smartestRequest=new SmartestRequest("verifyBookCode",map);
                String encodeStr=
                    Base64Coder.encodeString(SmartestRequestParser.getInstance().getXML(smartestRequest));
                SmartestResponse.parse(Base64Coder.decodeString(HttpCommunicationManager.getInstance().sendRequestToServer(encodeStr,domain,abacusActivityHandler.getCurrentSystemLanguageUID()).trim()));
                
                //step 4 update the machine ocde with client machine code
                OutputDocument doc=new OutputDocument(src);
                // The stored machine code is replaced with this device's full code, so the next
                // validation matches without another server call.
                Attribute machineCodeAttribute = bookXMLEle.getAttributes().get("machineCode");
                doc.replace(machineCodeAttribute.getValueSegment().getBegin(), machineCodeAttribute.getValueSegment().getEnd(),ApplicationSetting.getInstance().getMachineCode());

                String backXML=doc.toString();
                bookXML=backXML;
                backXML=Base64Coder.encodeString(backXML);
                backXML=AbacusEncryptionEngine.encryptUniqueMessage(backXML,Integer.valueOf(bookContentEle.getAttributeValue("schemeNo")),Integer.valueOf(bookContentEle.getAttributeValue("code")));
                
                FileUtils.writeFileContent(bookXMLFile, backXML, false);
                src=new Source(bookXML);
                bookList=src.getAllElements("book");
                bookXMLEle=bookList.get(0); 
                
            }
            
            /********* step 5 : verify the book expired time ********/
            long bookExpireTime=Long.valueOf(bookXMLEle.getAttributeValue("expireTime"));
            // expireTime is compared as milliseconds; a missing or non-numeric attribute makes
            // Long.valueOf throw.
            if(bookExpireTime<ApplicationSetting.getInstance().getServerTime() || bookExpireTime<new Date().getTime())
            {
                if(abacusActivityHandler.getCurrentSystemLanguageUID()!=1)
                {
                    throw new Exception("電子書的使用期限已過！[ Code: 2 ]");
                    
                }
                else
                {   
                    throw new Exception("The validity period for the book has expired! [ Code: 2 ]");
                }
            }
        }
        
        String respondString="true";
        // The patch version is appended only when the server sent one during this call.
        if (!patchVersion.equals(""))
        {
        	respondString=respondString+"|"+patchVersion;
        }
        return abacusActivityHandler.createJavaScriptCallback(caller,abacusNativeRequest.callerID,respondString);
            
    }
    
    public Runnable downloadBookContent(ProgressHandler progressStatus,AbacusActivityHandler abacusActivityHandler,WebView caller, AbacusNativeRequest abacusNativeRequest)throws Exception
    {
    	/***** download from Server and Encryption *****/
        
        String[] request=abacusNativeRequest.requestData.split("\\|"); 
        
        // Field 0 is not read; fields 1 to 12 are required, and field 13 (country) is optional and
        // defaults to -1.
        String loginUID=request[1];
        String verificationUID=request[2];
        String verificationCode=request[3];
        String bookUID=request[4];
        String downloadFile=request[5];
        String domain=request[6];
        String expireTime=request[7];
        // The server machine code arrives Base64-encoded and is decoded here before it is written
        // into book.xml.
        String serverMachineCode=Base64Coder.decodeString(request[8]);
        
        boolean deleteFolderBeforeDownload=request[9].equals("true");
        
        String subjectList=request[10];
        String gradeList=request[11];
        // Only the exact text "true" counts for the boolean fields.
        boolean skipSystemConfig=request[12].equals("true");
        
        
        int countryUID=-1;
        if (request.length>13){
        	countryUID=Integer.valueOf(request[13]);
        }
        
        boolean successDownload=false;
        String errorCode="";
        // Online flow: fetch the link prefix, download and unzip the main zip, re-encrypt, move it
        // into the book folder, then do the same for the optional resource zip. The reply is
        // "success|errorCode", and offline gives "false|12".
        if(ApplicationSetting.getInstance().isConnectedToInternet())
        {
            //step 1 get server prefix
            HashMap<String,String> map=new HashMap<String,String>();
            map.put("loginUID",loginUID);
            map.put("verificationUID",verificationUID);
            map.put("bookUID",bookUID);
            
            String bookselfVersionNo=ApplicationSetting.getInstance().getBookselfVersionNo()+"."+ApplicationSetting.getInstance().getBookselfSubVersionNo();
            map.put("bookselfVersionNo",bookselfVersionNo);
            
            map.put("countryUID",String.valueOf(countryUID));
            
            SmartestRequest smartestRequest=new SmartestRequest("getBookDownloadLinkPrefix",map);
            
            String encodeStr=
                Base64Coder.encodeString(SmartestRequestParser.getInstance().getXML(smartestRequest));
            SmartestResponse respond=SmartestResponse.parse(Base64Coder.decodeString(HttpCommunicationManager.getInstance().sendRequestToServer(encodeStr,domain,abacusActivityHandler.getCurrentSystemLanguageUID()).trim()));
            
            //step 2 build the download links and local paths
            String prefixLink=respond.getResponseResultMap().get("prefix")+"/"+downloadFile+".zip";
            // The server reports the lowest supported bookshelf version, which is used only to
            // classify a failed download.
            String supportVersion=respond.getResponseResultMap().get("supportVersion");
            
            // Each name is checked against its parent before it is used to build a string path, so
            // a UID or file name that leaves the folder stops the request.
            requireInside(localBookDirectory, bookUID);
            File extractTempDirectory=new File(localBookDirectory,"bookExtractTemp");
            requireInside(extractTempDirectory, downloadFile+".zip");
            requireInside(extractTempDirectory, downloadFile+"_resource_pc.zip");
            
            String downloadDestPath=FileUtils.getStandardPath(localBookDirectory)+"/"+bookUID;
        String downloadTempPath=FileUtils.getStandardPath(localBookDirectory)+"/bookExtractTemp/"+downloadFile+".zip";
            
        String resourcesLink=respond.getResponseResultMap().get("prefix")+"/"+downloadFile+"_resource_pc.zip";   
            String resourcesTempPath=FileUtils.getStandardPath(localBookDirectory)+"/bookExtractTemp/"+downloadFile+"_resource_pc.zip";
            
            // The count is 1, or 2 when a resource zip exists on the server; the progress delegate
            // splits the bar into that many blocks.
            int totalDownloadCount=1;
            
            try{
            	// A last-modified time above 0 means the resource zip exists; a failed probe
            	// leaves the count at 1 and skips the resource step.
            	if(HttpCommunicationManager.getInstance().getLastModifiedDateOfServerFile(resourcesLink)>0)
                {
                    totalDownloadCount++; //resources file is available
                }
            }catch(Exception ce){
                         
            }
            
            // The old book folder is removed only for "book..." downloads that ask for it; other
            // downloads merge into the existing folder.
            if(downloadFile.startsWith("book") && deleteFolderBeforeDownload)
            {
                File destFolder=FileUtils.getCorrespondingFile(downloadDestPath);
                if(destFolder.exists())
                {
                    FileUtils.deleteFilesAndDirectories(destFolder);
                }
            }
            
            
            EBookProgressStatusDelegate delegate=new EBookProgressStatusDelegate();
            delegate.setProgressBlockStatus(totalDownloadCount, 0);
            delegate.setType(EBookProgressStatusDelegate.FILE_DOWNLOAD);
            
            String downloadPath="";
            try {
                downloadPath= HttpCommunicationManager.getInstance().sendRequestToServerDownloadFile(abacusActivityHandler,progressStatus,delegate,"", prefixLink, downloadTempPath,abacusActivityHandler.getCurrentSystemLanguageUID());
            }catch(DiskWriteFailException de){
                errorCode="21";
            }catch(Exception e){
                
            }
        
            // An empty path means the download failed. Code 21 is a disk write failure; otherwise
            // the app's version is compared with the server's, giving 13 when supported and 17
            // when too old.
            if(downloadPath.equals(""))//download failure
            {
                if(errorCode.equals(""))
                {
                    if(VersionComparator.compareVersion(bookselfVersionNo,supportVersion)>=0)
                    {
                        //version support
                        errorCode="13";
                    }
                    else
                    {
                        //version not support
                        errorCode="17";
                    }
                }
            }
            else
            {
                
                File srcFile=FileUtils.getCorrespondingFile(downloadTempPath);
                // The zip is extracted into bookExtractTemp, the same folder that holds it.
                File destFile=srcFile.getParentFile();
                
                /***** Step 2 unzip files into the temp folder *****/
                delegate.setType(EBookProgressStatusDelegate.FILE_EXTRACT);
                
                // The temp folder must hold only this download's files, because the whole folder
                // is encrypted, moved and then deleted.
                FileUtils.unzip(abacusActivityHandler,progressStatus,delegate,srcFile,destFile); 
                
                
                /***** Step 3 encrypt the book content *****/
                delegate.setType(EBookProgressStatusDelegate.FILE_ENCRYPT);
                
                // Defaults: scheme 4, and code 0, or 1 when the desktop part of the device code is
                // empty; an existing bookself entry for this book overrides both.
                int defaultSchemeNo=4;
                int code=0;
                if(ApplicationSetting.getInstance().getMachineCode().split("\\|")[0].equals(""))
                {
                    code=1;
                }
                
                try{
                    String bookConfigXML=readBookSelfConfig(abacusActivityHandler.getCurrentSystemLanguageUID());
                    Source bookConfigSrc=new Source(bookConfigXML);
                    Element bookContentEle=bookConfigSrc.getElementById(bookUID);
                    if (bookContentEle!=null){
                    	defaultSchemeNo=Integer.valueOf(bookContentEle.getAttributeValue("schemeNo"));
                        code=Integer.valueOf(bookContentEle.getAttributeValue("code"));
                    }
                    
                }catch(Exception ex){
                    
                }
                
                // The book number comes from the UID's numeric prefix; a non-numeric prefix throws
                // here, after the zip has been extracted.
                encryptBookContent(abacusActivityHandler,progressStatus, delegate, destFile,Integer.valueOf(bookUID.split("_")[0]),verificationUID,verificationCode,expireTime,serverMachineCode,defaultSchemeNo,code,subjectList,gradeList,countryUID);
                
                /***** Step 4 Delete the zip file *****/
                FileUtils.deleteFilesAndDirectories(srcFile);
                
                /***** Step 5 move files to book folder and delete the temp folder *****/
                FileUtils.moveFile(destFile,FileUtils.getCorrespondingFile(downloadDestPath),true);
                
                // The zip is deleted before the move, so it is not copied into the book folder;
                // the temp folder is deleted after the move.
                FileUtils.deleteFilesAndDirectories(destFile);
                
            /***** Step2.1 Download and Extract Resources.zip *****/
                
                if (totalDownloadCount>1)
                {
                    // The progress bar moves to the second block for the resource zip.
                    delegate.setType(EBookProgressStatusDelegate.FILE_DOWNLOAD);
                    delegate.setProgressBlockStatus(totalDownloadCount, 1);
                    
                    downloadPath="";
                
                    try {
                        downloadPath= HttpCommunicationManager.getInstance().sendRequestToServerDownloadFile(abacusActivityHandler,progressStatus,delegate,"", resourcesLink, resourcesTempPath,abacusActivityHandler.getCurrentSystemLanguageUID());
                    }catch(Exception e){
                        
                    }
                
                    // A failed resource download reports 13; the main content has already been
                    // installed, but the reply is still "false".
                    if(downloadPath.equals(""))//download failure
                    {
                        errorCode="13";
                    }
                    else
                    {
                        
                        File resourceSrcFile=FileUtils.getCorrespondingFile(resourcesTempPath);
                        File resourceDestFile=resourceSrcFile.getParentFile();
                        
                        /***** Step R.1 unzip file into temp folder *****/
                        delegate.setType(EBookProgressStatusDelegate.FILE_EXTRACT);
                        FileUtils.unzip(abacusActivityHandler,progressStatus,delegate,resourceSrcFile,resourceDestFile); 
                        
                        /***** Step R.2 Delete the zip file *****/
                        FileUtils.deleteFilesAndDirectories(resourceSrcFile);
                
                        /***** Step R.3 move files to book folder and delete the temp folder *****/
                        FileUtils.moveFileByIndividualMode(resourceSrcFile.getParentFile(),FileUtils.getCorrespondingFile(downloadDestPath),true);
                        
                        // The resource zip's temp folder is deleted once its files have been moved
                        // in one by one.
                        FileUtils.deleteFilesAndDirectories(resourceSrcFile.getParentFile());    
                    }
                }
                if(errorCode.equals(""))
                {
                	// Records version 1 under the main zip's file name in the book's
                	// subContent.xml; only the name of the deleted zip is used, and
                	// checkRequireUpdateBookContent later looks it up by that name.
                	nativeController.writeVersionFile(srcFile,FileUtils.getCorrespondingFile(downloadDestPath),1);
                    successDownload=true;   
                }
            }
        }
        else
        {
            errorCode="12";
        }
           
        String respondText=String.valueOf(successDownload)+"|"+errorCode;
        return abacusActivityHandler.createJavaScriptCallback(caller,abacusNativeRequest.callerID,respondText);
    }
	
	/**
	 * Request fields 1 to 5 are required; a patch zip is downloaded into the existing book folder
	 * without deleting it and re-encrypted, reusing the verification data already in the installed
	 * book.xml.
	 */
	public Runnable downloadBookPatch(final ProgressHandler progressStatus, final AbacusActivityHandler abacusActivityHandler, final WebView caller, final AbacusNativeRequest abacusNativeRequest) throws Exception{
		String requestData = abacusNativeRequest.requestData;
		String[] request = requestData.split("\\|");
		String loginUID = request[1];
		String verificationUID = request[2];
		String bookUID = request[3];
		String downloadFile = request[4];
		String domain = request[5];
		
		// These calls only validate the names and throw when they resolve outside their folders;
		// the returned files are not used.
		resolveInside(localBookDirectory, bookUID);
		resolveInside(new File(localBookDirectory, "bookExtractTemp"), downloadFile + ".zip");
		
		boolean successDownload = false;
		String errorCode = "";
		if (ApplicationSetting.getInstance().isConnectedToInternet()) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("loginUID", loginUID);
			map.put("verificationUID", verificationUID);
			map.put("bookUID", bookUID);
			String bookselfVersionNo = ApplicationSetting.getInstance().getBookselfVersionNo() + "." + ApplicationSetting.getInstance().getBookselfSubVersionNo();
			map.put("bookselfVersionNo", bookselfVersionNo);
			
			SmartestRequest smartestRequest = new SmartestRequest("getBookDownloadLinkPrefix", map);
			String encodeStr = Base64Coder.encodeString(SmartestRequestParser.getInstance().getXML(smartestRequest));
				
			String serverRespond = HttpCommunicationManager.getInstance().sendRequestToServer(encodeStr, domain, abacusActivityHandler.getCurrentSystemLanguageUID()).trim();
			
			SmartestResponse respond = SmartestResponse.parse(Base64Coder.decodeString(serverRespond));
			String prefixLink = respond.getResponseResultMap().get("prefix");
			
			String downloadLink = prefixLink + "/" + downloadFile + ".zip";
			
			String downloadDestPath = FileUtils.getStandardPath(localBookDirectory) + "/" + bookUID;
			String downloadTempPath = FileUtils.getStandardPath(localBookDirectory) + "/bookExtractTemp/" + downloadFile + ".zip";
			
			EBookProgressStatusDelegate delegate = new EBookProgressStatusDelegate();
			delegate.setType(EBookProgressStatusDelegate.FILE_DOWNLOAD);
			
			String downloadPath = "";
			
			try {
				downloadPath = HttpCommunicationManager.getInstance().sendRequestToServerDownloadFile(abacusActivityHandler, progressStatus, delegate, "", downloadLink, downloadTempPath, abacusActivityHandler.getCurrentSystemLanguageUID());
			} catch (DiskWriteFailException disk) {
				errorCode = "21";
			} catch (Exception e) {
				
			}
			
			// Code 21 is a disk failure, any other failure gives 13; no version comparison is made
			// for patches.
			if (downloadPath.equals("")) {
				if (errorCode.equals("")) {
					errorCode = "13";
				}
			} else {
				File srcFile = FileUtils.getCorrespondingFile(downloadTempPath);
				File destFile = srcFile.getParentFile();
				
				delegate.setType(EBookProgressStatusDelegate.FILE_EXTRACT);
				FileUtils.unzip(abacusActivityHandler, progressStatus, delegate, srcFile, destFile);
				
				delegate.setType(EBookProgressStatusDelegate.FILE_ENCRYPT);
				
				int defaultSchemeNo = 4;
				// Same default as downloadBookContent, written the other way round: code 1 only
				// when the desktop part of the device code is empty.
				int code = 1;
				if (!ApplicationSetting.getInstance().getMachineCode().split("\\|")[0].equals("")) {
					code = 0;
				}
				try {
					String bookConfigXML = readBookSelfConfig(abacusActivityHandler.getCurrentSystemLanguageUID());
					Source bookConfigSrc = new Source(bookConfigXML);
					
					Element bookContentEle =  bookConfigSrc.getElementById(bookUID);
					if (bookContentEle != null) {
						defaultSchemeNo = Integer.valueOf(bookContentEle.getAttributeValue("schemeNo"));
						code = Integer.valueOf(bookContentEle.getAttributeValue("code"));
					}
				} catch (Exception e) {
					
				}
				
				// The installed book.xml supplies the verification code, expiry, machine code and
				// country for the re-encrypted files.
				String bookXML = FileUtils.readFileContent(resolveInside(localBookXMLDirectory, bookUID + "/book.xml"));
				bookXML = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(bookXML, defaultSchemeNo, code));
				Source src = new Source(bookXML);
				Element bookXMLEle = src.getAllElements("book").get(0);
				
				int countryUID = -1;
				if (bookXMLEle.getAttributeValue("countryUID") != null) {
					countryUID = Integer.valueOf(bookXMLEle.getAttributeValue("countryUID"));
				} 
				// Null subject and grade lists make encryptBookContent skip the subject and grade
				// list update; no version file is written for a patch.
				encryptBookContent(abacusActivityHandler, progressStatus, delegate, destFile, Integer.valueOf(bookUID.split("_")[0]), verificationUID, bookXMLEle.getAttributeValue("verificationCode"), bookXMLEle.getAttributeValue("expireTime"), bookXMLEle.getAttributeValue("machineCode"), defaultSchemeNo, code, null, null, countryUID);
				
				FileUtils.deleteFilesAndDirectories(srcFile);
				FileUtils.moveFileByIndividualMode(destFile, FileUtils.getCorrespondingFile(downloadDestPath), true);
				FileUtils.deleteFilesAndDirectories(destFile);
				successDownload = true;
			}
		} else {
			errorCode = "12";
		}
		String respondText = String.valueOf(successDownload) + "|" + errorCode;
		
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, respondText);
	}
	
	/**
	 * Returns the file only when it lies strictly inside base; "" or "." is rejected, and the
	 * returned File is the uncanonicalized one.
	 */
	private static File resolveInside(File base, String relativePath) throws Exception {
		File file = new File(base, relativePath);
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (!filePath.startsWith(basePath + File.separator)) {
			throw new Exception("Invalid path: " + relativePath);
		}
		return file;
	}
	
	/**
	 * Replies "shown|percent%", where the percent is (1 − ratio) × 100 rounded half-up; ratio 0.7
	 * becomes exactly 0.69999... as a BigDecimal, giving 30.0000...04 and then "30%".
	 */
	public Runnable isSplitPaneShown(final AbacusActivityHandler abacusActivityHandler, final WebView caller, final AbacusNativeRequest abacusNativeRequest) throws Exception{
		final EBookPageView pageView = abacusActivityHandler.getEBookPageView();
		
		boolean splitPaneShown = pageView.getPageMode() != EBookPageView.EBookPageMode.SINGLE_PAGE_MODE;
		BigDecimal percent = BigDecimal.ONE.subtract(new BigDecimal(pageView.getSplitRatio())).multiply(new BigDecimal(100)).setScale(0, RoundingMode.HALF_UP);
		
		String respondString = String.valueOf(splitPaneShown) + "|" + percent.toString() + "%";
		
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, respondString);	
	}
	
	/**
	 * Request is "percent"; it is turned into a ratio as in showEBookSplitPane but without
	 * snapping, so "5%" keeps ratio 0.95 instead of 1.
	 */
	public Runnable setSplitPaneRatio(final AbacusActivityHandler abacusActivityHandler, final WebView caller, final AbacusNativeRequest abacusNativeRequest) throws Exception{
		String requestData = abacusNativeRequest.requestData;
		String[] requestDataSplit = requestData.split("\\|");
		String ratio = requestDataSplit[0].replaceAll("%", "");
		
		BigDecimal splitRatio = BigDecimal.ONE.subtract(new BigDecimal(ratio).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP)).setScale(2, RoundingMode.HALF_UP);
		
		// Wrap call back logic & return UI thread runnable       
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try{
					EBookPageView eBookPageView = abacusActivityHandler.getEBookPageView();
					eBookPageView.setSplitRatio(splitRatio.doubleValue());
					// Start resizing Views
					eBookPageView.resizeAllViews(false, true); 	
					caller.loadUrl(AbacusNativeRequest.generateRespondScript(""));	
					caller.loadUrl(AbacusNativeRequest.generateCallBackScript(abacusNativeRequest.callerID));
				}
		    	catch (Exception ex) {
		    		final ErrorDialogCallback cb = new ErrorDialogCallback(ex, abacusActivityHandler);
		    		cb.run();
		    	}
			}
		};		
		return runnable;
	}
	
	/**
	 * Request is "bookUID|htmlPath"; it replies with the file content decoded for the current
	 * mode, in the same format as the section loaders' html field.
	 */
	public Runnable loadHtmlPane(final AbacusActivityHandler abacusActivityHandler, final WebView caller, final AbacusNativeRequest abacusNativeRequest) throws Exception{ 
		if (abacusNativeRequest.requestData == null
				|| abacusNativeRequest.requestData.trim().equals("")){
			throw new Exception("Error on load Html Pane! ");
		}
		String[] split = abacusNativeRequest.requestData.split("\\|");
		String bookUID = split[0];
		String htmlFilePath = split[1];
				
		Element bookEle = null;
		int encryptionKey = 0;
		int schemeNoForTeacher = EBOOK_ENCRYPT_SCHEME;		
		ApplicationSetting applicationSetting = ApplicationSetting.getInstance();

		if (!applicationSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)) {
			try {
				String bookConfigXML = readBookSelfConfig(abacusActivityHandler.getCurrentSystemLanguageUID());
				Source bookConfigSrc = new Source(bookConfigXML);
				bookEle = bookConfigSrc.getElementById(bookUID);
			} catch (Exception e) {
				
			}
			try{
				// The key here comes from the book UID's numeric prefix, not from a folder name.
				encryptionKey = Integer.valueOf(bookUID.split("_")[0]) + EBOOK_ENCRYPT_KEY_OFFSET;
			}
			catch(Exception ex){
				throw new Exception("This is not a valid book for conversion !");
			}
		}
		
		File htmlPath = FileUtils.getCorrespondingFile(htmlFilePath);
		String htmlContent = FileUtils.readFileContent(htmlPath);
		
		if(applicationSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)) {
			htmlContent = Base64Coder.encodeString(htmlContent.trim());
		}
		else if (!applicationSetting.isDashBoardMode() && applicationSetting.getMode().equals(ApplicationSetting.STUDENT_MODE)){
			// A student book with no bookself entry leaves bookEle null, and this line then fails
			// the request.
			htmlContent = AbacusEncryptionEngine.decryptUniqueMessage(htmlContent, Integer.valueOf(bookEle.getAttributeValue("schemeNo")), Integer.valueOf(bookEle.getAttributeValue("code")));
		}
		else{
			htmlContent = AbacusEncryptionEngine.decryptUniqueMessage(htmlContent, schemeNoForTeacher, encryptionKey);
		}
		
		String respondText = htmlContent;
		
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, respondText);
	}	
	
	/**
	 * Request data is the book UID; it replies with book.xml decrypted but still Base64-encoded,
	 * or an empty string when the file reads as empty.
	 */
	public Runnable getOfflineBookByBookUID(final AbacusActivityHandler abacusActivityHandler, final WebView caller,final AbacusNativeRequest abacusNativeRequest) throws Exception{ 
		if(abacusNativeRequest.requestData == null
				|| abacusNativeRequest.requestData.equals("")) { 
			throw new Exception("Error on export section ! ");
		}
		
		Source bookConfigSrc = null;
		
		if(!ApplicationSetting.getInstance().getMode().equals(ApplicationSetting.TEACHER_MODE)) {
			String bookConfigXML = "<bookself>\n" + "</bookself>";
			try {
				bookConfigXML = readBookSelfConfig(abacusActivityHandler.getCurrentSystemLanguageUID());
			} catch (Exception e) {
				
			}
			bookConfigSrc = new Source(bookConfigXML);
		}
		
		// The UID must resolve inside the book-XML folder, so a UID such as "../x" throws before
		// any read.
		File bookXMLFile = resolveInside(localBookXMLDirectory, abacusNativeRequest.requestData + "/book.xml");
		
		String bookXML = FileUtils.readFileContent(bookXMLFile);
		
		if (!bookXML.equals("")) {
			if (!ApplicationSetting.getInstance().isDashBoardMode() && ApplicationSetting.getInstance().getMode().equals(ApplicationSetting.STUDENT_MODE)) {
				// Only student mode outside the dashboard uses bookself.cfg; teacher and dashboard
				// books use scheme 3 with the UID-derived key.
				Element bookEle = bookConfigSrc.getElementById(abacusNativeRequest.requestData);
				bookXML = AbacusEncryptionEngine.decryptUniqueMessage(bookXML, Integer.valueOf(bookEle.getAttributeValue("schemeNo")), Integer.valueOf(bookEle.getAttributeValue("code")));
			} else {
				int bookNumber;
				try {
					bookNumber = Integer.valueOf(abacusNativeRequest.requestData.split("_")[0]);
				} catch (Exception e) {
					throw new Exception("This is not a valid book for conversion !");
				}
				int encryptionKey = bookNumber + EBOOK_ENCRYPT_KEY_OFFSET;
				int schemeNoForTeacher = EBOOK_ENCRYPT_SCHEME;
				
				bookXML = AbacusEncryptionEngine.decryptUniqueMessage(bookXML, schemeNoForTeacher, encryptionKey);
			}
		}
		
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, bookXML);
	}
	
	public Runnable loadToolsUI(final AbacusActivityHandler abacusActivityHandler, final WebView caller, final AbacusNativeRequest abacusNativeRequest) throws Exception{ 
		if (abacusNativeRequest.requestData == null
				|| abacusNativeRequest.requestData.trim().equals("")){
			throw new Exception("Error on load Html Pane! ");
		}
		// Request is "bookDir|toolsName|bookUID"; the reply is "css|js|html", each Base64, without
		// the controller script.
		String[] split = abacusNativeRequest.requestData.split("\\|");
		String currentPointingBookDirectory = split[0];
		String toolsName = split[1];
		String bookUID = split[2];
		
		String script = readToolsScript(abacusActivityHandler, currentPointingBookDirectory, toolsName, bookUID, false);
		
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, script);
	}
	
	public Runnable loadNativeToolsUI(final AbacusActivityHandler abacusActivityHandler, final WebView caller, final AbacusNativeRequest abacusNativeRequest) throws Exception{
		if (abacusNativeRequest.requestData == null
				|| abacusNativeRequest.requestData.trim().equals("")){
			throw new Exception("Error on load Html Pane! ");
		}
		
		// Eleven fields are required:
		// "bookDir|bookUID|toolsName|onloadAction|fromStorage|width|height|top|bottom|left|right".
		final String[] split = abacusNativeRequest.requestData.split("\\|");
		final String currentPointingBookDirectory = split[0];
		final String bookUID = split[1];
		final String toolsName = split[2];
		final String onloadAction = split[3];
		final boolean loadFromStorage = Boolean.parseBoolean(split[4]);
		final String width = split[5];
		final String height = split[6];
		final int top = Integer.valueOf(split[7]);
		final int bottom = Integer.valueOf(split[8]);
		final int left = Integer.valueOf(split[9]);
		final int right = Integer.valueOf(split[10]);		
		
		// "||" stands for three empty fields and is sent when this tool's script was already
		// delivered to the pane.
		String script = "||";
		
		EBookActiveModeSetting setting = getActiveModeSetting(abacusActivityHandler, caller);
		// Read before the tool is recorded, so it reflects the state before this call.
		final boolean firstTimeLoading = setting.loadedToolsMap.isEmpty();
		
		// Read the tools script once per tools name
		if(!setting.loadedToolsMap.containsKey(toolsName)){
			if(loadFromStorage){
				script = readToolsScriptFromStorage(abacusActivityHandler, caller, currentPointingBookDirectory, toolsName, bookUID, firstTimeLoading);
			}
			else{
				script = readToolsScript(abacusActivityHandler, currentPointingBookDirectory, toolsName, bookUID, firstTimeLoading);
			}
			
			// The tool is marked loaded even when the script came from storage.
			setting.loadedToolsMap.put(toolsName, Boolean.TRUE);
		}		

		// Format is "language|toolsName|css|js|html|onloadAction"; on first load it is saved under
		// "toolsDetail" for the index page to read.
		final String toolScript = abacusActivityHandler.getCurrentSystemLanguageUID() + "|" + toolsName + "|" + script + "|" + onloadAction;
		if(firstTimeLoading){
			WebViewLogicController.getInstance().setApplicationStorageData(abacusActivityHandler, caller, "toolsDetail", toolScript);
		}
		
		// Get tools page URL
		File bookDir = FileUtils.getCorrespondingFile(currentPointingBookDirectory);
		File toolsIndexPage = new File(bookDir, "JavaScript/tools/index.html");
		final String toolsIndexPageURL = "file://" + FileUtils.getUrlPath(toolsIndexPage);
		
		return new Runnable() {
			@Override
			public void run() {
				try {
					EBookPageView ebookPageView = abacusActivityHandler.getEBookPageView();
					WebView toolsView;
					
					// The main page uses the main tools view; any other caller uses the split
					// pane's tools view.
					if(ebookPageView.getWebView() == caller){
						toolsView = ebookPageView.getToolsWebView();
					}
					else{
						toolsView = ebookPageView.getSplitPaneToolsWebView();
					}
					
					ebookPageView.setNativeToolsPosition(toolsView, width, height, top, bottom, left, right);
					
					// The first load opens the index page, which reads toolsDetail; later loads
					// push the script through the respond channel and call the page's initialize
					// function.
					if(firstTimeLoading){
						toolsView.loadUrl(toolsIndexPageURL);
					}
					else if(!firstTimeLoading){
						toolsView.loadUrl(AbacusNativeRequest.generateRespondScript(toolScript));
						toolsView.loadUrl("javascript: if (window.initialize) { initialize(); }");
					}
				} catch (Exception ex) {
					ErrorDialogCallback callBack = new ErrorDialogCallback(ex, abacusActivityHandler);
					callBack.run();
				}
			}
		};
	}
	
	public Runnable setNativeToolsPosition(final AbacusActivityHandler abacusActivityHandler, final WebView caller, final AbacusNativeRequest abacusNativeRequest) throws Exception{
		if (abacusNativeRequest.requestData == null
				|| abacusNativeRequest.requestData.trim().equals("")){
			throw new Exception("Error on setNativeToolsPosition !");
		}
		
		// Request is "width|height|top|bottom|left|right"; the four edges must be integers.
		final String[] split = abacusNativeRequest.requestData.split("\\|");
		final String width = split[0];
		final String height = split[1];
		final int top = Integer.valueOf(split[2]);
		final int bottom = Integer.valueOf(split[3]);
		final int left = Integer.valueOf(split[4]);
		final int right = Integer.valueOf(split[5]);
		
		final EBookPageView ebookPageView = abacusActivityHandler.getEBookPageView();
		final WebView view;
		WebView toBeNoticeCaller;
		// A page and its tools view share the same tools view; a caller outside both panes is
		// rejected before any UI work.
		if(caller == ebookPageView.getWebView() || caller == ebookPageView.getToolsWebView()){
			toBeNoticeCaller = ebookPageView.getToolsWebView();
		}
		else if(caller == ebookPageView.getSplitPaneWebView() || caller == ebookPageView.getSplitPaneToolsWebView()){
			toBeNoticeCaller = ebookPageView.getSplitPaneToolsWebView();
		}
		else{
			throw new Exception("Unknown caller !");
		}
		
		view = toBeNoticeCaller;
		
		return new Runnable() {
			@Override
			public void run() {
				try {
					ebookPageView.setNativeToolsPosition(view, width, height, top, bottom, left, right);
					caller.loadUrl(AbacusNativeRequest.generateRespondScript("true"));							
					caller.loadUrl(AbacusNativeRequest.generateCallBackScript(abacusNativeRequest.callerID));
				} catch (Exception ex) {
					ErrorDialogCallback callBack = new ErrorDialogCallback(ex, abacusActivityHandler);
					callBack.run();
				}}};
	}
	
	public Runnable setNativeToolsVisible(final AbacusActivityHandler abacusActivityHandler, final WebView caller, final AbacusNativeRequest abacusNativeRequest) throws Exception{
		// Request is "visible|hideButtons"; each is true only for "true" in any case.
		String[] data = abacusNativeRequest.requestData.split("\\|");
		final boolean isVisible = Boolean.valueOf(data[0]);
		final boolean hideNativeButtons = Boolean.valueOf(data[1]);
		
		return new Runnable() {
			@Override
			public void run() {
				abacusActivityHandler.getEBookPageView().setNativeToolsVisible(caller, isVisible, hideNativeButtons);
				caller.loadUrl(AbacusNativeRequest.generateRespondScript("true"));							
				caller.loadUrl(AbacusNativeRequest.generateCallBackScript(abacusNativeRequest.callerID));
			}
		};
	}
	
	/**
	 * Request is "both|data"; the data goes to the caller's counterpart (page and tools view, or
	 * text search and page), and also to the other pane when both is true and a split pane is
	 * open.
	 */
	public Runnable noticeDataExchangeHandler(final AbacusActivityHandler abacusActivityHandler, final WebView caller, final AbacusNativeRequest abacusNativeRequest) throws Exception{
		boolean isNoticeBothWebView = false;
		EBookPageView ebookPageView = abacusActivityHandler.getEBookPageView();
		String[] split = abacusNativeRequest.requestData.split("\\|");
		if(Boolean.parseBoolean(split[0]) && ebookPageView.getPageMode() != EBookPageView.EBookPageMode.SINGLE_PAGE_MODE){
			isNoticeBothWebView = true;
		}
		// Only the second field is passed on, so exchange data cannot itself contain "|".
		final String exchangeData = split[1];
		
		final List<WebView> toBeNoticeCallerList = new ArrayList<WebView>();
		if(caller == ebookPageView.getWebView()){
			toBeNoticeCallerList.add(ebookPageView.getToolsWebView());
			// For example, the main page with both set in split mode notifies the main tools view
			// and the split pane's tools view.
			if(isNoticeBothWebView){
				toBeNoticeCallerList.add(ebookPageView.getSplitPaneToolsWebView());
			}
		}
		else if (caller == ebookPageView.getToolsWebView()) {
			toBeNoticeCallerList.add(ebookPageView.getWebView());
			if(isNoticeBothWebView){
				toBeNoticeCallerList.add(ebookPageView.getSplitPaneWebView());
			}			
		}
		else if (caller == ebookPageView.getSplitPaneWebView()) {
			toBeNoticeCallerList.add(ebookPageView.getSplitPaneToolsWebView());
			if(isNoticeBothWebView){
				toBeNoticeCallerList.add(ebookPageView.getToolsWebView());
			}			
		}
		else if (caller == ebookPageView.getSplitPaneToolsWebView()) {
			toBeNoticeCallerList.add(ebookPageView.getSplitPaneWebView());
			if(isNoticeBothWebView){
				toBeNoticeCallerList.add(ebookPageView.getWebView());
			}			
		}
		else if (caller == ebookPageView.getTextSearchWebView()) {
			toBeNoticeCallerList.add(ebookPageView.getWebView());
			if(isNoticeBothWebView){
				toBeNoticeCallerList.add(ebookPageView.getSplitPaneWebView());
			}			
		}
		else if (caller == ebookPageView.getSplitPaneTextSearchWebView()) {
			toBeNoticeCallerList.add(ebookPageView.getSplitPaneWebView());
			if(isNoticeBothWebView){
				toBeNoticeCallerList.add(ebookPageView.getWebView());
			}			
		}
		else{
			throw new Exception("Unknown caller !");
		}
		
		return new Runnable() {
			@Override
			public void run() {
				for (WebView toBeNoticeCaller : toBeNoticeCallerList) {
					toBeNoticeCaller.loadUrl(AbacusNativeRequest.generateRespondScript(exchangeData));
					// Each target first receives the data through the respond script, then its
					// exchange handler is called if one is defined.
					toBeNoticeCaller.loadUrl("javascript: if (window.BY_NativeToolsController && window.BY_NativeToolsController.DATA_EXCHANGE_HANDLER) { window.BY_NativeToolsController.DATA_EXCHANGE_HANDLER(); }");
				}
			}
		};
	}

	/**
	 * <pre>
	 * [Request Data]
	 * Current opening book directory (String)
	 * |
	 * Book UID (String)
	 * |
	 * Tools library file names (String)(Separated by comma)
	 * 
	 * [Response Data]
	 * Base64 encoded response data
	 * 		Merged all decrypted tools library content
	 * </pre>
	 * 
	 * 
	 */
	public Runnable loadToolsLibrary(final AbacusActivityHandler abacusActivityHandler, final WebView caller,
			final AbacusNativeRequest abacusNativeRequest) throws Exception {

		if (abacusNativeRequest.requestData == null || abacusNativeRequest.requestData.trim().equals("")) {
			throw new Exception("Error on load Tools Library !");
		}
		// The second field is the book UID, used for the bookself lookup and for the key prefix.
		String[] split = abacusNativeRequest.requestData.split("\\|");
		String currentPointingBookDirectory = split[0];
		String bookXMLFileName = split[1];
		String[] fileNameList = split[2].split(",");
		File bookDir = FileUtils.getCorrespondingFile(currentPointingBookDirectory);
		File toolLibFolder = new File(bookDir, "JavaScript/tools/lib");

		Element bookEle = null;
		int encryptionKey = 0;
		int schemeNoForTeacher = EBOOK_ENCRYPT_SCHEME;
		ApplicationSetting applicationSetting = ApplicationSetting.getInstance();
		if (!applicationSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)) {
			try {
				String bookConfigXML = readBookSelfConfig(abacusActivityHandler.getCurrentSystemLanguageUID());
				bookEle = new Source(bookConfigXML).getElementById(bookXMLFileName);
			} catch (Exception e) {
				// No handle
			}
			try {
				// Outside editor mode a UID without a numeric prefix fails here, even for student
				// books that use the bookself key.
				encryptionKey = Integer.valueOf(bookXMLFileName.split("_")[0]) + EBOOK_ENCRYPT_KEY_OFFSET;
			} catch (Exception e) {
				throw new Exception("This is not a valid book for conversion !");
			}
		}
		String jsContent = "";
		// Files are read from JavaScript/tools/lib and joined in request order with no separator.
		for (String fileName : fileNameList) {
			String content = FileUtils.readFileContent(new File(toolLibFolder, fileName));
			if (!applicationSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)) {
				if (!applicationSetting.isDashBoardMode() && applicationSetting.getMode().equals(ApplicationSetting.STUDENT_MODE)) {
					content = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(content, Integer
							.valueOf(bookEle.getAttributeValue("schemeNo")), Integer.valueOf(bookEle
							.getAttributeValue("code"))));
				} else {
					content = Base64Coder
							.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(content, schemeNoForTeacher,
									encryptionKey));
				}
			}
			jsContent += content;
		}

		// The joined script is Base64-encoded as a whole; in editor mode the files are sent as
		// they are on disk.
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, Base64Coder
				.encodeString(jsContent));
	}

	/**
	 * <pre>
	 * [Request Data]
	 * none
	 * 
	 * [Response Data]
	 * none
	 * </pre>
	 * 
	 * @throws Exception
	 */
	public Runnable backToContent(final AbacusActivityHandler abacusActivityHandler, final WebView caller)
			throws Exception {
		// Try stop sound
		SoundLogicController.getInstance().stopSound();

		// Set view orientation as original
		abacusActivityHandler.setOrientation(abacusActivityHandler.getViewOrientationMode(AbacusActivityHandler.ISOLUTION_VIEW_MODE));

		// A request from the main page closes the book: it hides the tools and text search,
		// returns to single-page mode, shows the module view in dashboard mode or the iSolution
		// view otherwise, and notifies that view's page. Any other caller only collapses the split
		// pane.
		return new Runnable() {

			@Override
			public void run() {
				// No JavaScript callback is sent in either branch.
				if (caller == abacusActivityHandler.getEBookPageView().getWebView()) {
					caller.loadUrl("about:blank");
					EBookPageView pageView = abacusActivityHandler.getEBookPageView();
					pageView.setNativeToolsVisible(null, false, false);
					pageView.setTextSearchViewVisible(null, false);
					pageView.setPageMode(EBookPageView.EBookPageMode.SINGLE_PAGE_MODE, false);
					pageView.setActiveMode(EBookPageView.EBookActiveMode.MAIN_PAGE_ACTIVE, false);
					int targetViewMode = AbacusActivityHandler.ISOLUTION_VIEW_MODE;
					WebView targetWebView = abacusActivityHandler.getMainView().getWebView();
					if (ApplicationSetting.getInstance().isDashBoardMode()) {
						targetViewMode = AbacusActivityHandler.MODULE_VIEW_MODE;
						targetWebView = abacusActivityHandler.getModuleWebView().getWebView();
					}
					abacusActivityHandler.swapDisplayViewMode(targetViewMode);
					targetWebView
							.loadUrl("javascript: if (window.EBookUnitController) { EBookUnitController.backFromSectionActionPerformed();} ");
					abacusActivityHandler.hideAllDialog();
				} else {
					EBookPageView pageView = abacusActivityHandler.getEBookPageView();
					pageView.setActiveMode(EBookPageView.EBookActiveMode.MAIN_PAGE_ACTIVE, true);
					pageView.setPageMode(EBookPageView.EBookPageMode.SINGLE_PAGE_MODE, true);
					pageView.resizeAllViews(true, true);
					caller.loadUrl("about:blank");
					abacusActivityHandler.hideAllDialog();
				}
			}
		};
	}

	/**
	 * <pre>
	 * [Request Data]
	 * String : Specified book folder name
	 * 
	 * [Response Data]
	 * none
	 * </pre>
	 * 
	 * @param abacusActivityHandler
	 * @param caller
	 * @param abacusNativeRequest
	 * @throws Exception
	 */
	public Runnable deleteStudentBook(AbacusActivityHandler abacusActivityHandler, WebView caller,
			final AbacusNativeRequest abacusNativeRequest) throws Exception {
		// Student mode only: deletes the book folder and the resource folder named by the trimmed
		// request; the reply is "true" in every mode, even when nothing was deleted.
		if (abacusNativeRequest.requestData == null || abacusNativeRequest.requestData.equals("")) {
			throw new Exception("Error on delete book ! ");
		}

		ApplicationSetting applicationSetting = ApplicationSetting.getInstance();
		if (applicationSetting.getMode().equals(ApplicationSetting.STUDENT_MODE)) {
			String bookUID = abacusNativeRequest.requestData.trim();
			File bookFile = new File(localBookDirectory, bookUID);
			if (bookFile.exists()) {
				FileUtils.deleteFilesAndDirectories(bookFile);
			}
			File resourceFile = new File(localResourceDirectory, bookUID);
			if (resourceFile.exists()) {
				FileUtils.deleteFilesAndDirectories(resourceFile);
			}
		}

		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, "true");
	}

	/**
	 * Call android system. <br>
	 * [Request Data]<br>
	 * String : url
	 * 
	 * [Response Data]<br>
	 * none
	 * 
	 * @param abacusActivityHandler
	 * @param caller
	 * @param abacusNativeRequest
	 * @throws Exception
	 */
	public Runnable openECube(AbacusActivityHandler abacusActivityHandler, WebView caller,
			final AbacusNativeRequest abacusNativeRequest) throws Exception {
		if (abacusNativeRequest.requestData == null || abacusNativeRequest.requestData.equals("")) {
			throw new Exception("Error on open ecube ! ");
		}
		// NEW_TASK is added so the target opens as its own task; the data URI is parsed from the
		// request without further checks.
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(abacusNativeRequest.requestData));
		abacusActivityHandler.startNewActivity(intent);
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, "true");
	}

	/**
	 * Turn on the exercise view and load exercise page.
	 * 
	 * [Request Data]<br>
	 * none
	 * 
	 * 
	 * [Response Data]<br>
	 * none
	 * 
	 * @param abacusActivityHandler
	 * @param caller
	 * @param abacusNativeRequest
	 * @throws Exception
	 */
	public Runnable showExerciseView(final AbacusActivityHandler abacusActivityHandler, final WebView caller,
			AbacusNativeRequest abacusNativeRequest) throws Exception {
		// Try stop sound
		SoundLogicController.getInstance().stopSound();

		// Set view orientation for the exercise view
		abacusActivityHandler.setOrientation(abacusActivityHandler.getViewOrientationMode(AbacusActivityHandler.EXERCISE_VIEW_MODE));

		// Resources come from the APK assets or from the resource prefix folder, depending on the
		// configured resource type.
		String location = "file://" + ApplicationSetting.ANDROID_RESOURCE_PREFIX + "/index.html";
		if (ApplicationSetting.RESOURCES_TYPE == ApplicationSetting.RESOURCES_FROM_ASSETS) {
			location = "file:///android_asset/index.html";
		}

		final String newLocation = location;

		return new Runnable() {

			@Override
			public void run() {
				abacusActivityHandler.swapDisplayViewMode(AbacusActivityHandler.EXERCISE_VIEW_MODE);
				abacusActivityHandler.showLoading();

				// The page view's viewing status is cleared before the exercise page loads.
				abacusActivityHandler.getEBookPageView().clearViewingStatus();
				abacusActivityHandler.getExerciseView().getWebView().loadUrl(newLocation);
			}
		};
	}

	/**
	 * Turn on textSearch view and load its index page
	 * 
	 * [Request Data]<br>
	 * none
	 * 
	 * [Response Data]<br>
	 * none
	 * 
	 * @param abacusActivityHandler
	 * @param caller
	 * @param abacusNativeRequest
	 * @throws Exception
	 */
	public Runnable showTextSearchView(AbacusActivityHandler abacusActivityHandler, final WebView caller,
			AbacusNativeRequest abacusNativeRequest) throws Exception {
		SoundLogicController.getInstance().stopSound();

		// The text search page lives under the resources directory, not inside the book.
		File textSearchDir = FileUtils.getCorrespondingFile(ApplicationSetting.getInstance().getResourcesDirectory());
		final File localIndex = new File(textSearchDir, "textSearch/index.html");
		final String url = "file://" + FileUtils.getUrlPath(localIndex);

		// The setting is captured now, but its reload flag is read when the Runnable runs on the
		// UI thread.
		final EBookActiveModeSetting setting = getActiveModeSetting(abacusActivityHandler, caller);

		final Runnable showTextSearch = new Runnable() {

			@Override
			public void run() {

				abacusActivityHandler.getEBookPageView().setTextSearchViewVisible(caller, true);
				// The page reloads only when a setup call has marked it stale; otherwise it is
				// shown again as it is and the loading dialog is hidden.
				if (setting.reloadTextSearchView) {

					setting.reloadTextSearchView = false;
					abacusActivityHandler.showLoading();

					WebView textSearchWebView = abacusActivityHandler.getEBookPageView().getActiveTextSearchView();
					textSearchWebView.loadUrl("about:blank");
					textSearchWebView.loadUrl(url);
				} else {
					abacusActivityHandler.hideAllDialog();
				}
			}
		};

		return showTextSearch;
	}

	/**
	 * Hide the textSeach view
	 * 
	 * [Request Data]<br>
	 * none
	 * 
	 * 
	 * [Response Data]<br>
	 * none
	 * 
	 * @param abacusActivityHandler
	 * @param caller
	 * @param abacusNativeRequest
	 * @throws Exception
	 */
	public Runnable hideTextSearchView(AbacusActivityHandler abacusActivityHandler, final WebView caller,
			final AbacusNativeRequest abacusNativeRequest) throws Exception {

		return new Runnable() {

			@Override
			public void run() {
				abacusActivityHandler.getEBookPageView().setTextSearchViewVisible(caller, false);
				// Respond with an empty string before calling back
				caller.loadUrl(AbacusNativeRequest.generateRespondScript(""));
				caller.loadUrl(AbacusNativeRequest.generateCallBackScript(abacusNativeRequest.callerID));
			}
		};
	}

	/**
	 * Setup the setting of TextSearch View
	 * 
	 * 
	 * [Request Data]<br>
	 * Storage key (String)<br>
	 * |<br>
	 * Storage value (String)<br>
	 * |<br>
	 * Current book directory (String)<br>
	 * |<br>
	 * Book UID (String)
	 * 
	 * 
	 * [Response Data]<br>
	 * boolean (String)
	 * 
	 * @param abacusActivityHandler
	 * @param caller
	 * @param abacusNativeRequest
	 * @throws Exception
	 */
	public Runnable setupTextSearchSetting(AbacusActivityHandler abacusActivityHandler, WebView caller,
			AbacusNativeRequest abacusNativeRequest) throws Exception {

		// All four fields are required and trimmed; the reply is always "true".
		String[] request = abacusNativeRequest.requestData.split("\\|");
		String key = request[0].trim();
		String value = request[1].trim();
		String bookDir = request[2].trim();
		String bookUID = request[3].trim();

		String storedValue = WebViewLogicController.getInstance().getApplicationStorageData(abacusActivityHandler,
				caller, key);
		EBookActiveModeSetting setting = getActiveModeSetting(abacusActivityHandler, caller);

		// An empty value clears the stored key; a value that differs from the stored one is saved;
		// both cases mark the pane's text search page for reload.
		if (value.equals("")) {
			WebViewLogicController.getInstance()
					.setApplicationStorageData(abacusActivityHandler, caller, key, "");
			setting.reloadTextSearchView = true;

		} else if (storedValue == null || !storedValue.equals(value)) {
			WebViewLogicController.getInstance().setApplicationStorageData(abacusActivityHandler, caller, key,
					value);
			setting.reloadTextSearchView = true;

		}

		// While a reload is pending, including one marked by an earlier call, the controller
		// script is decrypted again and stored for the search page.
		if (setting.reloadTextSearchView) {
			String controllerScript = readNativeToolsControllerScript(abacusActivityHandler, bookDir, bookUID);
			WebViewLogicController.getInstance().setApplicationStorageData(abacusActivityHandler, caller,
					"textSearchToolsController",
					controllerScript);
		}

		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, "true");
	}

	/**
	 * Need to clear all the book setting applied when go to the book shelf
	 * 
	 * 
	 * [Request Data]<br>
	 * none
	 * 
	 * 
	 * [Response Data]<br>
	 * boolean (String)
	 * 
	 * @param abacusActivityHandler
	 * @param caller
	 * @param abacusNativeRequest
	 * @throws Exception
	 */
	public Runnable clearBookShelfSetting(final AbacusActivityHandler abacusActivityHandler, final WebView caller,
			AbacusNativeRequest abacusNativeRequest) throws Exception {

		// Resets text search content and the loaded-tools map for both panes; the cached book UID
		// and scripts stay, so reopening the same book skips the integrity rebuild.
		WebView requestView = abacusActivityHandler.getEBookPageView().getWebView();
		EBookActiveModeSetting setting = getActiveModeSetting(abacusActivityHandler, requestView);
		WebViewLogicController.getInstance().setApplicationStorageData(abacusActivityHandler, requestView,
				"bookTextSearchContent", "");
		setting.loadedToolsMap.clear();

		requestView = abacusActivityHandler.getEBookPageView().getSplitPaneWebView();
		EBookActiveModeSetting splitSetting = getActiveModeSetting(abacusActivityHandler, requestView);
		WebViewLogicController.getInstance().setApplicationStorageData(abacusActivityHandler, requestView,
				"bookTextSearchContent", "");
		splitSetting.loadedToolsMap.clear();

		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, "true");
	}

	/**
	 * Need to save the image data to pathFilePath <br>
	 * 
	 * 
	 * [Request Data]<br>
	 * pathFilePath (String)<br>
	 * |<br>
	 * imageData :=> before adding base64, ie "data:image/png;base64,"(String)
	 * 
	 * [Response Data]<br>
	 * boolean (String)
	 * 
	 * @param abacusActivityHandler
	 * @param caller
	 * @param abacusNativeRequest
	 * @throws Exception
	 */
	public Runnable saveDrawing(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest)
			throws Exception {

		String[] path = abacusNativeRequest.requestData.split("\\|");
		String destPath = path[0];
		// The data-URI prefix is removed and then every character outside the Base64 alphabet, so
		// newlines or URL-escaped padding left in the data do not break decoding.
		String base64UrlData = path[1].replace("data:image/png;base64,", "").replaceAll("[^a-zA-Z0-9+/=]", "");
		File destFile = FileUtils.getCorrespondingFile(destPath);

		// Missing parent folders are created before the decoded bytes are written.
		if (!destFile.getParentFile().exists()) {
			destFile.getParentFile().mkdirs();
		}
		byte[] imageByte = Base64Coder.decode(base64UrlData);

		FileUtils.writeFileContentBinary(destFile, imageByte, false);

		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, "true");
	}

	/**
	 * <pre>
	 * [Request Data]
	 * DashBoard Book UID (String) <= For old version
	 * |
	 * Login UID (String)
	 * |
	 * Book UID (String)
	 * |
	 * Download Book File Name (String)
	 * |
	 * Domain URL (String)
	 * |
	 * isReplaceWholeFolder(Boolean)(String)
	 * |
	 * Current Book Self Version
	 * 
	 * [Response Data]
	 * Boolean to indicate success or not.
	 * </pre>
	 * 
	 * @throws Exception
	 */
	public Runnable downloadBookContentByDashboardMode(final ProgressHandler progressStatus,
			final AbacusActivityHandler abacusActivityHandler, final WebView caller,
			final AbacusNativeRequest abacusNativeRequest) throws Exception {
		// Same download, unzip and move flow as downloadBookContent but without re-encryption; the
		// bookshelf version comes from the request, and the reply is "success|errorCode".
		String[] request = abacusNativeRequest.requestData.split("\\|");
		String loginUID = request[1];
		String bookUID = request[2];
		String downloadFile = request[3];
		String domain = request[4];
		boolean deleteFolderBeforeDownload = request[5].equals("true");
		String bookshelfVersion = request[6].trim();
		boolean successDownload = false;
		String errorCode = "";

		if (ApplicationSetting.getInstance().isConnectedToInternet()) {

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("loginUID", loginUID);
			map.put("bookUID", bookUID);
			map.put("bookselfVersionNo", bookshelfVersion);

			SmartestRequest smartestRequest = new SmartestRequest("getBookDownloadLinkPrefixByDashboardMode", map);
			String encodeStr = Base64Coder.encodeString(SmartestRequestParser.getInstance().getXML(smartestRequest));
			String respondText = HttpCommunicationManager.getInstance().sendRequestToServer(encodeStr, domain,
					abacusActivityHandler.getCurrentSystemLanguageUID()).trim();
			String decodeString = Base64Coder.decodeString(respondText);
			SmartestResponse respond = SmartestResponse.parse(decodeString);
			// Fields 1 to 6 of the request are used; the download and resource links share the
			// prefix the server returns.
			String prefixLink = respond.getResponseResultMap().get("prefix") + "/" + downloadFile + ".zip";
			String supportVersion = respond.getResponseResultMap().get("supportVersion");
			String supportMajorVersion = supportVersion.split("\\.")[0];
			String downloadDestPath = FileUtils.getStandardPath(localBookDirectory) + "/" + bookUID;
			String downloadTempPath = FileUtils.getStandardPath(localBookDirectory) + "/bookExtractTemp/"
					+ downloadFile + ".zip";

			String resourcesLink = respond.getResponseResultMap().get("prefix") + "/" + downloadFile
					+ "_resource_pc.zip";
			String resourcesTempPath = FileUtils.getStandardPath(localBookDirectory)
					+ "/bookExtractTemp/"
					+ downloadFile + "_resource_pc.zip";
			// Resource availability is probed before any download, so the progress bar can be
			// split into one or two blocks.
			int totalDownloadCount = 1;
			try {
				// Check resource first.
				if (HttpCommunicationManager.getInstance().getLastModifiedDateOfServerFile(resourcesLink) > 0) {
					totalDownloadCount += 1;
				}
			} catch (Exception e) {

			}

			if (downloadFile.startsWith("book")) {

				if (deleteFolderBeforeDownload) {
					File destFolder = FileUtils.getCorrespondingFile(downloadDestPath);

					// clear the local files
					if (destFolder.exists()) {
						FileUtils.deleteFilesAndDirectories(destFolder);
					}
				}
			}

			// Main File

			EBookProgressStatusDelegate delegate = new EBookProgressStatusDelegate();
			delegate.setProgressBlockStatus(totalDownloadCount, 0);
			delegate.setType(EBookProgressStatusDelegate.FILE_DOWNLOAD);
			String downloadPath = "";
			try {
				downloadPath = HttpCommunicationManager.getInstance().sendRequestToServerDownloadFile(
						abacusActivityHandler, progressStatus, delegate, "", prefixLink, downloadTempPath, abacusActivityHandler.getCurrentSystemLanguageUID());
			} catch (DiskWriteFailException e) {
				errorCode = "21";
			} catch (Exception e) {

			}
			// A disk write failure gives 21; otherwise the version sent by the page is compared
			// with the server's supported version, giving 13 or 17.
			if (downloadPath.equals("")) {
				// download failed
				if (errorCode.equals("")) {
					if (VersionComparator.compareVersion(bookshelfVersion, supportVersion) >= 0) {
						errorCode = "13";
					} else {

						errorCode = "17";
					}
				}
			} else {
				File srcFile = FileUtils.getCorrespondingFile(downloadTempPath);
				File destFile = srcFile.getParentFile();

				delegate.setType(EBookProgressStatusDelegate.FILE_EXTRACT);
				FileUtils.unzip(abacusActivityHandler, progressStatus, delegate, srcFile, destFile);

				delegate.setType(EBookProgressStatusDelegate.FILE_ENCRYPT);
				// The zip is deleted and the extracted files are moved into the book folder before
				// the resource zip is fetched.
				FileUtils.deleteFilesAndDirectories(srcFile);
				FileUtils.moveFile(destFile, FileUtils.getCorrespondingFile(downloadDestPath), true);
				FileUtils.deleteFilesAndDirectories(destFile);

				if (totalDownloadCount > 1) {
					delegate.setType(EBookProgressStatusDelegate.FILE_DOWNLOAD);
					delegate.setProgressBlockStatus(totalDownloadCount, 1);
					downloadPath = "";
					try {
						downloadPath = HttpCommunicationManager.getInstance().sendRequestToServerDownloadFile(
								abacusActivityHandler, progressStatus, delegate, "", resourcesLink,
								resourcesTempPath, abacusActivityHandler.getCurrentSystemLanguageUID());
					} catch (Exception e) {

					}
					// A failed resource download gives 13 after the main content is in place, and
					// the reply is "false".
					if (downloadPath.equals("")) {
						errorCode = "13";
					} else {
						File resourceSrcFile = FileUtils.getCorrespondingFile(resourcesTempPath);
						File resourceDestFile = resourceSrcFile.getParentFile();
						delegate.setType(EBookProgressStatusDelegate.FILE_EXTRACT);
						FileUtils.unzip(abacusActivityHandler, progressStatus, delegate, resourceSrcFile,
								resourceDestFile);
						FileUtils.deleteFilesAndDirectories(resourceSrcFile);
						FileUtils.moveFileByIndividualMode(resourceSrcFile.getParentFile(),
								FileUtils.getCorrespondingFile(downloadDestPath), true);
						FileUtils.deleteFilesAndDirectories(resourceSrcFile.getParentFile());
					}
				}

				// Success to download result.
				if (errorCode.equals("")) {
					// Records version 1 under the main zip's name, as downloadBookContent does.
					nativeController.writeVersionFile(srcFile, FileUtils.getCorrespondingFile(downloadDestPath),1);
					successDownload = true;
				}

			}
		} else {
			errorCode = "12";
		}

		String respondText = String.valueOf(successDownload) + "|" + errorCode;
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, respondText);
	}

	public Runnable setupLocalStoragePath(AbacusActivityHandler abacusActivityHandler,
			WebView caller,
			AbacusNativeRequest abacusNativeRequest) throws Exception {
		// Request is "engineType|bookDir|bookXMLDir|resourceDir"; this must run before any method
		// that reads the local directories.
		String[] path = abacusNativeRequest.requestData.split("\\|");
		dashboardDecryptEngineType = Integer.valueOf(path[0]);
		localBookDirectory = FileUtils.getCorrespondingFile(path[1]);
		localBookXMLDirectory = FileUtils.getCorrespondingFile(path[2]);
		localResourceDirectory = FileUtils.getCorrespondingFile(path[3]);
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, "true");
	}

	public Runnable restoreLocalStoragePath(AbacusActivityHandler abacusActivityHandler,
			WebView caller,
			AbacusNativeRequest abacusNativeRequest) throws Exception {
		// Replies with the three folders joined by "|", each without a trailing slash; for
		// example, "/data/books/" becomes "/data/books".
		String restorePath = FileUtils.getUrlPath(localBookDirectory);
		if (restorePath.endsWith("/")) {
			restorePath = restorePath.substring(0, restorePath.length() - 1);
		}
		restorePath += "|" + FileUtils.getUrlPath(localBookXMLDirectory);
		if (restorePath.endsWith("/")) {
			restorePath = restorePath.substring(0, restorePath.length() - 1);
		}
		restorePath += "|" + FileUtils.getUrlPath(localResourceDirectory);
		if (restorePath.endsWith("/")) {
			restorePath = restorePath.substring(0, restorePath.length() - 1);
		}
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, restorePath);
	}

	/**
	 * Drops both pane settings, so the next access starts from defaults: native version 1, reload
	 * pending and no tools loaded.
	 */
	public void clearAllSettings() {
		activeModeSettingMap.clear();
	}

    /**
     * Same check as isInsideDirectory; a null directory means the current directory.
     */
    private static boolean isWithinDirectory(File directory, File file) throws IOException {
        File base = directory != null ? directory : new File("");
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Request is "bookUID|flag|sectionSuffix"; it writes a fresh startup index.html into the book
     * folder, except in STUDENT_CD_MODE, and loads it with the suffix appended.
     */
    public Runnable showEBookPageV3(final AbacusActivityHandler abacusActivityHandler,final WebView caller,AbacusNativeRequest abacusNativeRequest) throws Exception {
        String[] params = abacusNativeRequest.requestData.split("\\|");
        final String bookUID = params[0];
        Boolean.parseBoolean(params[1]);
        String sectionSuffix = "";
        if (params.length > 2) {
            sectionSuffix = params[2];
        }

        //set webview application storage
        HashMap<String, String> newSettingMap = new HashMap<String, String>();
        // Registers the e-book page app setting in slot 1 of the native view settings map before
        // the page loads.
        newSettingMap.put("appname", "EBookPage");
        String xml = WebViewLogicController.getInstance().getDefaultApplicationSettingXML(newSettingMap);
        xml = Base64Coder.encodeString(xml);
        HashMap<Integer, String> nativeViewApplicationSettingMap = WebViewLogicController.getInstance().getNativeViewApplicationSettingMap();
        nativeViewApplicationSettingMap.put(1, xml);
        
        //write the html page for EBookPage
        File indexPage = new File(this.localBookDirectory, bookUID + "/index.html");
        // A UID that resolves outside the book folder is rejected before anything is written.
        if (!isWithinDirectory(this.localBookDirectory, indexPage)) {
            throw new Exception("Error on showEBookPage ! ");
        }
        
        ApplicationSetting appSetting = ApplicationSetting.getInstance();

        File startFile = new File(appSetting.getResourcesDirectory());
        String resourcePath = "file://" + FileUtils.getUrlPath(startFile);
        
        // Each "%RESOURCE%/" placeholder, slash included, becomes the resources file URL, so the
        // URL must supply its own trailing separator.
        String indexPageScript = "<html>\n    <head>\n        <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n        <meta name=\"DC.creator\" content=\"Alex Morgan, http://www.vendor.example/\">\n        <meta name=\"format-detection\" content=\"telephone=no\">\n        <link rel=\"stylesheet\" type=\"text/css\" href=\"%RESOURCE%/CSS/resource.css\"/>\n        <script type=\"text/javascript\" src=\"%RESOURCE%/JavaScript/AbacusNativeSystem.js\"></script>\n        <script type=\"text/javascript\" src=\"%RESOURCE%/JavaScript/AbacusStartup.js\"></script>\n        <script type=\"text/javascript\" src=\"%RESOURCE%/JavaScript/AbacusCodec.js\"></script>\n        <script type=\"text/javascript\" src=\"%RESOURCE%/lib/jQuery/jquery-min.js\"></script>\n        <script language=JavaScript>\n            document.oncontextmenu = function () {\n                return false;\n            };\n        </script>\n    </head>\n    <body onload=\"AbacusStartup.loadDocument();\" style=\"margin:0;\">\n         <div id=\"nativeSystemLanguageUID\" class=\"nativeRequestParameter\" style=\"position: absolute; display: none;\">1</div>\n         <div id=\"nativeRequest\" class=\"nativeRequestParameter\" style=\"position: absolute; display: none;\"></div>\n         <div id=\"nativeRespond\" style=\"position: absolute; display: none;\"></div>\n    </body>\n</html>"
                .replaceAll("%RESOURCE%/", resourcePath);
        if (ApplicationSetting.getInstance().getMode().equals(ApplicationSetting.STUDENT_CD_MODE) == false) {
            FileUtils.writeFileContent(indexPage, indexPageScript, false);
        }
        
        final String bookURL = "file://" + FileUtils.getUrlPath(indexPage) + sectionSuffix;
        return new Runnable() {
            public void run() {
                abacusActivityHandler.closeAllOnPageAudio();
                try {
                    // Sound stops only when this page started it; a failure while checking is
                    // ignored so the page still loads.
                    if (SoundLogicController.getInstance().getPlaySoundCaller() == caller) {
                        SoundLogicController.getInstance().stopSound();
                    }
                } catch (Throwable e) {                    
                }
                EBookPageView eBookPageView = abacusActivityHandler.getEBookPageView();
                eBookPageView.clearViewingStatus();
                
                if (abacusActivityHandler.getCurrentWebViewMode() != 1) {
                    eBookPageView.hideAllToolbarButtons();
                }
                
                abacusActivityHandler.swapDisplayViewMode(AbacusActivityHandler.EBOOK_PAGE_VIEW_MODE);
                abacusActivityHandler.showLoading();
                
                //show e-book page //
                WebView executeCaller = eBookPageView.getActiveView();
                // The page loads into the caller when it is the main or split page; any other
                // caller, such as a tools view, falls back to the active view.
                if (caller == eBookPageView.getWebView() || 
                        caller == eBookPageView.getSplitPaneWebView()) {
                    executeCaller = caller;                                
                }
                executeCaller.loadUrl("about:blank");
                executeCaller.loadUrl(bookURL);
            }
        };
    }

    /**
     * Request is "sectionPath|bookUID"; the reply is
     * "true|b64(cssList)||html|htmlName|isUnderSplitPane", with an empty script field, or
     * "false|sectionPath.html".
     */
    public Runnable loadSectionIFrameHTMLV3 (AbacusActivityHandler abacusActivityHandler,WebView caller
                                        ,AbacusNativeRequest abacusNativeRequest) throws Exception {
        System.gc();
        String[] requestParams = abacusNativeRequest.requestData.split("\\|");
        
        final File bookSection = FileUtils.getCorrespondingFile(requestParams[0] + ".xml");
        String bookUID = requestParams[1];
        String resultString = "";
       
        // Any caller other than the main page web view counts as a split-pane request.
        boolean isUnderSplitPane = caller != abacusActivityHandler.getEBookPageView().getWebView() ? true : false;
        if (bookSection.exists() && bookSection.isFile()) {
            
            String cssIFrameStringTotal = "";
            
            String sectionHTML = FileUtils.readFileContent(bookSection);
            
            EBookActiveModeSetting setting = this.getActiveModeSetting(abacusActivityHandler, caller);
            if(!setting.bookUID.equalsIgnoreCase(bookUID)) {
                setting.jsIFrameString = "";
                setting.bookCheckSum = null;
                setting.bookNativeVersion = 5;
                setting.bookJavascriptVersion = "3.0.0.0";
                setting.isUsingBookSectionIndex = true;
                if (!setting.bookUID.equalsIgnoreCase(bookUID)) {
                    setting.loadedToolsMap.clear();
                }
            }
            setting.bookUID = bookUID;
            
            //collect the css files listed in the section config
            Source source = new Source(sectionHTML);
            // CSS paths always carry the section folder prefix, for example "s_1/a.css,s_1/b.css".
            String cssPath = bookSection.getParentFile().getName() + "/";
            List<Element> cssElements = source.getAllElements("css");
            for (Element cssElement : cssElements) {
                if (cssIFrameStringTotal.equals("")) {
                    cssIFrameStringTotal = cssPath + cssElement.getContent().toString();
                    continue;
                }
                cssIFrameStringTotal = cssIFrameStringTotal + "," + cssPath + cssElement.getContent().toString();
            }
            
            //read the content html of the section
            Element htmlElement = source.getAllElements("contenthtml").get(0);
            // The content file named by the first contenthtml element must resolve inside the
            // section folder, or the request fails.
            String htmlName = htmlElement.getContent().toString();
            File htmlFile = new File(bookSection.getParentFile(), htmlName);
            if (!isWithinDirectory(bookSection.getParentFile(), htmlFile)) {
                throw new Exception("Error on loadSectionIFrameHTML ! ");
            }
            String htmlConetnt = FileUtils.readFileContent(htmlFile);
            
            ApplicationSetting appSetting = ApplicationSetting.getInstance();
            // key is derived from the numeric prefix of the book UID
            int encryptionKey = Integer.valueOf(bookUID.split("_")[0]) + EBOOK_ENCRYPT_KEY_OFFSET;
            // Outside editor mode every book, student ones included, is decrypted with scheme 3
            // and the UID-derived key.
            if (appSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)) {
                htmlConetnt = Base64Coder.encodeString(htmlConetnt.trim());
            }
            else {
                htmlConetnt = AbacusEncryptionEngine.decryptUniqueMessage(htmlConetnt, 3, encryptionKey);
            }
            
            resultString = "true|" + Base64Coder.encodeString(cssIFrameStringTotal.trim()) + 
                            "||" + htmlConetnt + "|" + htmlName + "|" + isUnderSplitPane;
        }
        else {
            resultString = "false|" + requestParams[0] + ".html";
        }
        
        final String respondText = resultString;
        return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, respondText);
    }

    public Runnable showEBookSplitPaneDirectlyV3(final AbacusActivityHandler abacusActivityHandler,final WebView caller,final AbacusNativeRequest abacusNativeRequest) throws Exception {
        if (abacusNativeRequest.requestData == null || abacusNativeRequest.requestData.equals("")) {
            throw new Exception("Error on showEBookSplitPane ! ");
        }
        
        // Only the first field is used, as the URL for the split pane.
        final String bookURL = abacusNativeRequest.requestData.split("\\|")[0];
        
        return new Runnable() {
            public void run() {
                try {
                    EBookPageView eBookPageView = abacusActivityHandler.getEBookPageView();
                    WebView webView = eBookPageView.getSplitPaneWebView();
                    
                    webView.loadUrl(bookURL);
                    // The stored caller receives this request's callback ID, completing the page
                    // change that showEBookSplitPaneV3 deferred.
                    if (EBookNativeLogicController.this.splitPaneCaller != null) {
                        EBookNativeLogicController.this.splitPaneCaller.loadUrl(AbacusNativeRequest.generateRespondScript(""));
                        EBookNativeLogicController.this.splitPaneCaller.loadUrl(AbacusNativeRequest.generateCallBackScript(abacusNativeRequest.callerID));
                    }
                }
                finally {
                    // The stored caller is cleared even when loading throws, so a stale page is
                    // never answered twice.
                    EBookNativeLogicController.this.splitPaneCaller = null;
                }

            }
        };
    }
    
    public Runnable showEBookSplitPaneV3(final AbacusActivityHandler abacusActivityHandler,final WebView caller,final AbacusNativeRequest abacusNativeRequest) throws Exception {
        if (abacusNativeRequest.requestData == null || abacusNativeRequest.requestData.equals("")) {
            throw new Exception("Error on showEBookSplitPane ! ");
        }
        
        // Request is "bookUID|sectionID|step|percent"; the step's XML must exist inside the book
        // folder before the index page is written.
        String[] parameters = abacusNativeRequest.requestData.split("\\|");
        String currentBookUID = parameters[0];
        String currentSectionID = parameters[1];
        String stepNumber = parameters[2];
        
        String splitPercent = parameters[3].replaceAll("%", "");
        
        // Same conversion and snapping as showEBookSplitPane: "30%" gives 0.70, and "95%" gives
        // 0.05 and then 0.
        BigDecimal splitPaneRatio = BigDecimal.ONE.subtract(new BigDecimal(splitPercent).divide(new BigDecimal(100),2,RoundingMode.HALF_UP)).setScale(2,RoundingMode.HALF_UP);
        
        if (splitPaneRatio.doubleValue() <= 0.1) {
            splitPaneRatio = BigDecimal.ZERO;
        }
        else if (splitPaneRatio.doubleValue() >= 0.9) {
            splitPaneRatio = BigDecimal.ONE;
        }
        
        File newSectionFile = new File(this.localBookDirectory, currentBookUID + "/" + currentSectionID + "/" + stepNumber + ".xml");
        if (newSectionFile.exists() == false || !isWithinDirectory(this.localBookDirectory, newSectionFile)) {
            String messageText = "The page does not exist.";
            // The non-English message is sent for every other system language.
            if (abacusActivityHandler.getCurrentSystemLanguageUID() != SystemLanguageUID.ENGLISH) {
                messageText = "\u627e\u4e0d\u5230\u6709\u95dc\u9801\u9762\u3002";
            }
            throw new Exception(messageText);
        }
        else {
            final File indexPage = new File(this.localBookDirectory, currentBookUID + "/index.html");
            if (!isWithinDirectory(this.localBookDirectory, indexPage)) {
                throw new Exception("Error on showEBookSplitPane ! ");
            }
        
            ApplicationSetting appSetting = ApplicationSetting.getInstance();

            File startFile = new File(appSetting.getResourcesDirectory());
            String resourcePath = "file://" + FileUtils.getUrlPath(startFile);            
            
            String indexPageScript = "<html>\n    <head>\n        <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n        <meta name=\"DC.creator\" content=\"Alex Morgan, http://www.vendor.example/\">\n        <meta name=\"format-detection\" content=\"telephone=no\">\n        <link rel=\"stylesheet\" type=\"text/css\" href=\"%RESOURCE%/CSS/resource.css\"/>\n        <script type=\"text/javascript\" src=\"%RESOURCE%/JavaScript/AbacusNativeSystem.js\"></script>\n        <script type=\"text/javascript\" src=\"%RESOURCE%/JavaScript/AbacusStartup.js\"></script>\n        <script type=\"text/javascript\" src=\"%RESOURCE%/JavaScript/AbacusCodec.js\"></script>\n        <script type=\"text/javascript\" src=\"%RESOURCE%/lib/jQuery/jquery-min.js\"></script>\n        <script language=JavaScript>\n            document.oncontextmenu = function () {\n                return false;\n            };\n        </script>\n    </head>\n    <body onload=\"AbacusStartup.loadDocument();\" style=\"margin:0;\">\n         <div id=\"nativeSystemLanguageUID\" class=\"nativeRequestParameter\" style=\"position: absolute; display: none;\">1</div>\n         <div id=\"nativeRequest\" class=\"nativeRequestParameter\" style=\"position: absolute; display: none;\"></div>\n         <div id=\"nativeRespond\" style=\"position: absolute; display: none;\"></div>\n    </body>\n</html>"
                    .replaceAll("%RESOURCE%/", resourcePath);
            // The same startup page as showEBookPageV3 is written unless the app runs from CD.
            if (ApplicationSetting.getInstance().getMode().equals(ApplicationSetting.STUDENT_CD_MODE) == false) {
                FileUtils.writeFileContent(indexPage, indexPageScript, false);
            }            
        
            final String bookURL = "file://" + FileUtils.getUrlPath(indexPage);
        
            final BigDecimal splitPaneRatio2 = splitPaneRatio;
        
            SoundLogicController.getInstance().stopSound();
            
            return new Runnable() {
                public void run() {
                    EBookPageView eBookPageView = abacusActivityHandler.getEBookPageView();
                    
                    // The open state is read before the mode changes below, because those changes
                    // would otherwise make it always true.
                    boolean isSplitPaneOpened = false;
                    if(eBookPageView.getPageMode() != EBookPageView.EBookPageMode.SINGLE_PAGE_MODE) {
                        isSplitPaneOpened = true;
                    }
                    
                    eBookPageView.clearViewingStatus();
                    eBookPageView.hideAllToolbarButtons();
                    eBookPageView.setSplitRatio(splitPaneRatio2.doubleValue());
                    eBookPageView.setActiveMode(EBookPageView.EBookActiveMode.SPLIT_PANE_ACTIVE, false);
                    eBookPageView.setPageMode(EBookPageView.EBookPageMode.HORIZONTIAL_SPLIT_PANE_MODE, false);
                    eBookPageView.setSelectedGroupButtonType(EBookPageView.EBookGroupButtonType.SPLIT_PANE);
                    eBookPageView.resizeAllViews(true, false);
                    
                    WebView webView = eBookPageView.getSplitPaneWebView();
                    
                    // When the pane is already open, the new URL goes to the split pane's
                    // controller and the reply waits for showEBookSplitPaneDirectlyV3; otherwise
                    // the URL loads at once and the caller is answered right away.
                    if (isSplitPaneOpened == true) {
                        EBookNativeLogicController.this.splitPaneCaller = caller;
                        
                        webView.loadUrl(AbacusNativeRequest.generateRespondScript(bookURL));
                        webView.loadUrl("javascript: if (window.BY_SplitPaneController && BY_SplitPaneController.changePageCallBack) { BY_SplitPaneController.changePageCallBack(); }");
                    }
                    else {
                        webView.loadUrl(bookURL);
                        
                        caller.loadUrl(AbacusNativeRequest.generateRespondScript(""));
                        caller.loadUrl(AbacusNativeRequest.generateCallBackScript(abacusNativeRequest.callerID));
                    }

                }
            };
        }         
    }
   
    /**
     * Replies "true|1" when the split pane itself asks and "false|0" for any other caller, without
     * reading book files.
     */
    public Runnable validateSplitPaneViewV3(AbacusActivityHandler abacusActivityHandler,WebView caller,AbacusNativeRequest abacusNativeRequest) throws Exception {        
        boolean isValid = false;
        String errorType = "0";
        
        if(caller == abacusActivityHandler.getEBookPageView().getSplitPaneWebView()) {
            isValid = true;
            errorType = "1";
        }
        return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, String.valueOf(isValid) + "|" + errorType);
    }
    
    // **********
    // *** Text Search //
    // **********
    public Runnable showTextSearchViewV3(final AbacusActivityHandler abacusActivityHandler,final WebView caller,AbacusNativeRequest abacusNativeRequest) throws Exception {
        SoundLogicController.getInstance().stopSound();
        
        File textSearchDir = FileUtils.getCorrespondingFile(ApplicationSetting.getInstance().getResourcesDirectory());
        // The V3 search page comes from the shared app resources, not from the book.
        File localIndex = new File(textSearchDir,"appResources/EBook/ebktextsearchv3/index.html");
       
        final String url = "file://" + FileUtils.getUrlPath(localIndex);        
        final EBookActiveModeSetting setting = this.getActiveModeSetting(abacusActivityHandler, caller);
        
        return new Runnable() {
            public void run() {
                abacusActivityHandler.getEBookPageView().setTextSearchViewVisible(caller, true);
                if(setting.reloadTextSearchView) {
                    setting.reloadTextSearchView = false;
                    abacusActivityHandler.showLoading();
                    WebView textSearchWebView = abacusActivityHandler.getEBookPageView().getActiveTextSearchView();
                    textSearchWebView.loadUrl("about:blank");
                    
                    String extraString = "";
                    // Editor mode adds a query flag to the search page URL.
                    if (ApplicationSetting.getInstance().getMode().equals(ApplicationSetting.EDITOR_MODE)) {
                        extraString = "?isEditor=true";
                    }
                    textSearchWebView.loadUrl(url + extraString);
                }
                else {
                    abacusActivityHandler.hideAllDialog();
                }
            }
        };
    }
    
    public Runnable hideTextSearchViewV3(final AbacusActivityHandler abacusActivityHandler,final WebView caller,final AbacusNativeRequest abacusNativeRequest) throws Exception {  
        return new Runnable() {
            public void run() {
                abacusActivityHandler.getEBookPageView().setTextSearchViewVisible(caller, false);
                
                caller.loadUrl(AbacusNativeRequest.generateRespondScript(""));               
                caller.loadUrl(AbacusNativeRequest.generateCallBackScript(abacusNativeRequest.callerID));
            }
        };
    }

    /**
     * Request is "key|lastModified"; it marks a reload when the value is empty or changed, writes
     * no controller script, and always replies "true".
     */
    public Runnable setupTextSearchSettingV3(AbacusActivityHandler abacusActivityHandler,WebView caller,AbacusNativeRequest abacusNativeRequest) throws Exception {
        String[] params = abacusNativeRequest.requestData.split("\\|");
        String testString = params[0].trim();
        String lastModifiedString = params[1].trim();
        final boolean success = true;
        
        String storageData =  WebViewLogicController.getInstance().getApplicationStorageData(abacusActivityHandler,caller, testString);
        
        final EBookActiveModeSetting setting = this.getActiveModeSetting(abacusActivityHandler, caller);
        
        if (lastModifiedString.equals("")) {
            WebViewLogicController.getInstance().setApplicationStorageData(abacusActivityHandler, caller, testString, "");
            setting.reloadTextSearchView = true;
        }
        else if (storageData == null || storageData.equals(lastModifiedString) == false) {
            WebViewLogicController.getInstance().setApplicationStorageData(abacusActivityHandler, caller, testString, lastModifiedString);
            setting.reloadTextSearchView = true;
        }
        
        return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, String.valueOf(success));
    }

    public Runnable loadNativeToolsUIV3(final AbacusActivityHandler abacusActivityHandler, final WebView caller, AbacusNativeRequest abacusNativeRequest)
        throws Exception {
        if (abacusNativeRequest.requestData == null || abacusNativeRequest.requestData.trim().equals("")) {
            throw new Exception("Error on loadNativeToolsUI! ");
        }

        // Eleven fields are expected; the first two are not used, and the fifth is parsed but has
        // no effect.
        String[] split = abacusNativeRequest.requestData.split("\\|");
        final String firstPart = split[0];
        final String secondPart = split[1];
        final String toolsName = split[2];
        final String onloadAction = split[3];
        Boolean.parseBoolean(split[4]);
        final String width = split[5];
        final String height = split[6];
        final int top = Integer.valueOf(split[7]);
        final int bottom = Integer.valueOf(split[8]);
        final int left = Integer.valueOf(split[9]);
        final int right = Integer.valueOf(split[10]);

        final File toolDir = new File(ApplicationSetting.getInstance().getResourcesDirectory(), "appResources/EBook/ebktoolv3");
        String script = "||";
        EBookActiveModeSetting setting = getActiveModeSetting(abacusActivityHandler, caller);
        boolean firstTimeLoading = setting.loadedToolsMap.isEmpty();
        if (!setting.loadedToolsMap.containsKey(toolsName)) {
            // The tool script file is recsrc/<toolsName>.asrc; a name that resolves outside recsrc
            // is rejected.
            File toolSourceDir = new File(toolDir, "recsrc");
            File toolSourceFile = new File(toolSourceDir, toolsName + ".asrc");
            String toolSourceDirPath = toolSourceDir.getCanonicalPath() + File.separator;
            if (!toolSourceFile.getCanonicalPath().startsWith(toolSourceDirPath)) {
                throw new Exception("Error on loadNativeToolsUI! ");
            }
            byte[] dataByte = FileUtils.readFileContentBinary(toolSourceFile);
            // The file is decrypted as binary first and the resulting text is then decoded with
            // scheme 2.
            script = AbacusEncryptionEngine.decryptAbacusMessageScheme2(new String(AbacusEncryptionEngine.decryptAbacusBinaryMessage(dataByte)));
            setting.loadedToolsMap.put(toolsName, Boolean.TRUE);
        }
        final String toolScript = abacusActivityHandler.getCurrentSystemLanguageUID() + "|" + toolsName + "|" + script + "|" + onloadAction;
        if (firstTimeLoading) {
            WebViewLogicController.getInstance().setApplicationStorageData(abacusActivityHandler, caller, "toolsDetail", toolScript);
        }
        final File toolsIndexPage = new File(toolDir, "index.html");
        final String toolsIndexPageURL = "file://" + FileUtils.getUrlPath(toolsIndexPage);

        return new Runnable() {

            public void run() {
                try {
                    EBookPageView ebookPageView = abacusActivityHandler.getEBookPageView();
                    WebView toolsView = null;
                    if (ebookPageView.getWebView() == caller) {
                        toolsView = ebookPageView.getToolsWebView();
                    } else {
                        toolsView = ebookPageView.getSplitPaneToolsWebView();
                    }
                    ebookPageView.setNativeToolsPosition(toolsView, width, height, top, bottom, left, right);
                    // On the first load, the tools index page is written from the V3 template on
                    // the UI thread and then loaded; later loads push the script and call
                    // initialize, as in loadNativeToolsUI.
                    if (firstTimeLoading) {
                        File resourceDir = new File(ApplicationSetting.getInstance().getResourcesDirectory());
                        String resourceURL = "file://" + FileUtils.getUrlPath(resourceDir);
                        String indexString = EBookIndexPage.TOOL_INDEX_V3;
                        indexString = indexString.replaceAll("%RESOURCE%/", resourceURL);

                        FileUtils.writeFileContent(toolsIndexPage, indexString, false);
                        toolsView.loadUrl(toolsIndexPageURL);
                    } else {
                        if (firstTimeLoading == false) {
                            toolsView.loadUrl(AbacusNativeRequest.generateRespondScript(toolScript));
                            toolsView.loadUrl("javascript: if (window.initialize) { initialize(); }");
                        }
                    }
                } catch (Exception ex) {
                    ErrorDialogCallback callBack = new ErrorDialogCallback(ex, abacusActivityHandler);
                    callBack.run();
                }
            }
        };
    }

    public Runnable setupExerciseViewSettingV3(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest)
        throws Exception {
        boolean success = false;
        try {
            // Request is "appName|exerciseAddress"; any failure, including a missing field, gives
            // "false".
            String[] split = abacusNativeRequest.requestData.split("\\|");
            String appName = split[0];
            String olaExerciseAddress = split[1];

            HashMap<String, String> newSettingMap = new HashMap();
            newSettingMap.put("appname", appName);
            newSettingMap.put("domain", olaExerciseAddress);
            String xml = WebViewLogicController.getInstance().getDefaultApplicationSettingXML(newSettingMap);
            xml = Base64Coder.encodeString(xml);
            HashMap<Integer, String> nativeViewApplicationSettingMap = WebViewLogicController.getInstance().getNativeViewApplicationSettingMap();
            nativeViewApplicationSettingMap.put(2, xml);

            success = true;
        } catch (Exception e) {
        }
        return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, String.valueOf(success));
    }

    public Runnable setupStrokeData(final AbacusActivityHandler abacusActivityHandler, final WebView caller, AbacusNativeRequest abacusNativeRequest)
        throws Exception {
        boolean success = false;
        try {
            // Decoding runs in layers: text decrypt, Base64, binary decrypt, UTF-8, then scheme 2;
            // any failing step replies "false".
            final File strokeFilePath = FileUtils.getCorrespondingFile(abacusNativeRequest.requestData.split("\\|")[0]);
            String strokeData = FileUtils.readFileContent(strokeFilePath);
            byte[] decrypted = Base64Coder.decode(AbacusEncryptionEngine.decryptAbacusMessage(strokeData));
            decrypted = AbacusEncryptionEngine.decryptAbacusBinaryMessage(decrypted);
            strokeData = new String(decrypted, "UTF-8");
            strokeData = AbacusEncryptionEngine.decryptAbacusMessageScheme2(strokeData);
            WebViewLogicController.getInstance().setApplicationStorageData(abacusActivityHandler, caller, "ebkStrokeData", strokeData);
            File toolDir = new File(ApplicationSetting.getInstance().getResourcesDirectory(), "appResources/EBook/ebktoolv3");
            // The stroke page template is rewritten on every call.
            FileUtils.writeFileContent(new File(toolDir, "strk.html"), EBookIndexPage.STROKE_INDEX, false);
            success = true;
        } catch (Exception e) {
        }
        return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, String.valueOf(success));
    }

    private void setSectionBackgroundDiv(Element div, org.w3c.dom.Element imgEle, File configPath) {
        if ("bgcls".equals(div.getAttributeValue("class"))) {
            Element img = div.getAllElements("img").get(0);
            Attribute srcAttribute = img.getAttributes().get("src");
            File imgFile = new File(configPath.getParentFile(), srcAttribute.getValue());
            imgEle.setAttribute("class", "bgcls");
            imgEle.setAttribute("src", "file:///" + imgFile.toString().replaceAll("\\\\", "/"));
        } else if ("bgcls red".equals(div.getAttributeValue("class"))) {
            Element img = div.getAllElements("img").get(0);
            Attribute srcAttribute = img.getAttributes().get("src");
            File imgFile = new File(configPath.getParentFile(), srcAttribute.getValue());
            imgEle.setAttribute("class", "bgcls red");
            imgEle.setAttribute("name", div.getAttributeValue("name"));
            imgEle.setAttribute("style", "display : none;");
            imgEle.setAttribute("src", "file:///" + imgFile.toString().replaceAll("\\\\", "/"));
        }
    }

    private List<File> getRequiredEncryptFiles(File extractedBookFolder) {
        List<File> requiredFilesList = new ArrayList();
        File[] bookSubFolders = extractedBookFolder.listFiles();
        for (File bookFile : bookSubFolders) {
            if (bookFile.isDirectory() && bookFile.getName().toLowerCase().equals("javascript")) {
                File[] jsList = bookFile.listFiles();
                for (File js : jsList) {
                    if (js.isFile() && js.getName().endsWith(".js") && !js.getName().equals("BY_loadHtml.js")) {
                        requiredFilesList.add(js);
                    }
                }
                // Missing plugins or tools folders are treated as empty.
                File plugin = new File(bookFile, "plugins");
                File[] plugList = plugin.isDirectory() ? plugin.listFiles() : new File[0];
                for (File js : plugList) {
                    if (js.isFile() && js.getName().endsWith(".js")) {
                        requiredFilesList.add(js);
                    }
                }
                File tools = new File(bookFile, "tools");
                File[] toolList = tools.isDirectory() ? tools.listFiles() : new File[0];
                for (File toolFile : toolList) {
                    if (toolFile.isFile() && !toolFile.getName().equals("index.html")) {
                        requiredFilesList.add(toolFile);
                    }
                }
                File toolsLib = new File(tools, "lib");
                File[] toolLibList = toolsLib.listFiles();
                if (toolLibList != null) {
                    for (File toolFile : toolLibList) {
                        if (toolFile.isFile()) {
                            requiredFilesList.add(toolFile);
                        }
                    }
                }
            } else {
                // Only section folders whose names start with "s_" are scanned, and only for
                // steps_ or nsteps_ XML files; the HTML those files name is handled inside
                // encryptFile.
                if (bookFile.isDirectory() && bookFile.getName().startsWith("s_")) {
                    File[] sectionFileList = bookFile.listFiles();
                    for (File sectionFile : sectionFileList) {
                        if (sectionFile.isFile() && (sectionFile.getName().startsWith("steps_") || sectionFile.getName().startsWith("nsteps_")) && sectionFile.getName().endsWith(".xml")) {
                            requiredFilesList.add(sectionFile);
                        }
                    }
                }
            }
        }
        return requiredFilesList;
    }

    private void encryptBookContent(AbacusActivityHandler activity, ProgressHandler progressStatus, ProgressStatusDelegate progressStatusDelegate, File destFolder, int bookUID, String verificationUID, String verificationCode, String expireTime, String machineCode, int defaultSchemeNo, int code, String subjectList, String gradeList, int countryUID) throws Exception {
        Element bookEle = null;
        // The list is built before book.xml is added, so book.xml is re-encrypted last, after
        // everything else.
        List<File> requiredEncryptList = getRequiredEncryptFiles(destFolder);
        File bookXML = new File(destFolder, "book.xml");
        if (bookXML.exists()) {
            String encryptContent = FileUtils.readFileContent(bookXML);
            // Arriving book.xml is scheme-3 encrypted over Base64 with key bookNumber + 99999, and
            // is read here only to get its id, subject and grades.
            int encryptKey = bookUID + EBOOK_ENCRYPT_KEY_OFFSET;
            encryptContent = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(encryptContent, 3, encryptKey));
            Source src = new Source(encryptContent);
            bookEle = src.getAllElements("book").get(0);
            requiredEncryptList.add(bookXML);
        }
        BigDecimal elementsCount = new BigDecimal(requiredEncryptList.size());
        int count = 0;
        for (File encryptFile : requiredEncryptList) {
            nativeController.encryptFile(encryptFile, bookUID, verificationUID, verificationCode, defaultSchemeNo, code, expireTime, machineCode, countryUID);
            // Progress is taken before the counter increases, so four files report 0, 25, 50 and
            // 75; an empty list skips the loop and never divides by zero.
            int progress = new BigDecimal(count).divide(elementsCount, 4, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal("100")).intValue();
            if (progressStatus != null) {
                if (progressStatusDelegate == null) {
                    progressStatus.setProgress(progress);
                } else {
                    progressStatus.setProgress(progressStatusDelegate.getDisplayProgressPercentage(progress));
                }
            }
            count++;
        }
        // The book is registered in bookself.cfg only when book.xml was present; subject and grade
        // lists are written only when both are non-null.
        if (bookEle != null) {
            nativeController.writeBookSelfConfig(bookEle.getAttributeValue("id"), bookEle.getAttributeValue("subjectUID"), bookEle.getAttributeValue("gradeUIDs"), defaultSchemeNo, code);
            if (subjectList != null && gradeList != null) {
                nativeController.writeBookSelfSubjectGradeList(subjectList, gradeList);
            }
        }
    }

	/* Encrypt File */
	private void encryptFile(File file, int bookUID, String verificationUID, String verificationCode, int schmeNo, int code, String expireTime, String machineCode, int countryUID) throws Exception{
		// The decrypt key is always scheme 3 with book number + 99999; the target scheme and code
		// come from the caller.
		int encryptKey = bookUID + EBOOK_ENCRYPT_KEY_OFFSET;
		if((file.getName().startsWith("steps_") || file.getName().startsWith("nsteps_")) && file.getName().endsWith(".xml")){
			//Re-encrypt the content html named by the steps file and its pane files
			String content = "<node>"+FileUtils.readFileContent(file)+"</node>";
			// The steps file is wrapped in one root node, so XML with several top-level elements
			// still parses.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(content));
			Document doc = db.parse(is);
			doc.getDocumentElement().normalize();
			NodeList contenthtml = doc.getElementsByTagName("contenthtml");
			if(contenthtml.getLength() > 0){
				// Only the first contenthtml entry is handled, and the steps XML itself is left as
				// it is.
				String htmlName = contenthtml.item(0).getTextContent();
				File encryptFile = new File(file.getParentFile(), htmlName);
				if(encryptFile.exists()){
					String encryptContent = FileUtils.readFileContent(encryptFile);
					encryptContent = AbacusEncryptionEngine.decryptUniqueMessage(encryptContent, 3, encryptKey);
					String afterBase64Content = Base64Coder.decodeString(encryptContent);

					//Find the pane files that belong to the content html
					Source bookSrc = new Source(afterBase64Content);
					// Pane files are named after the content page and the pane class, so
					// "steps_1.html" with pane class "left" gives "steps_1_left.html".
					String stepsName = htmlName.replaceAll(".html", "");
					List<Element> panes = bookSrc.getAllElements("pane");
					for(Element pane : panes) {
						String className = pane.getAttributeValue("class");
						File newDestFile = new File(file.getParentFile(), stepsName + "_" + className + ".html");
						if(newDestFile.exists()) {
							String paneContent = FileUtils.readFileContent(newDestFile);
							paneContent = AbacusEncryptionEngine.decryptUniqueMessage(paneContent, 3, encryptKey);
							paneContent = AbacusEncryptionEngine.encryptUniqueMessage(paneContent, schmeNo, code);
							FileUtils.writeFileContent(newDestFile, paneContent, false);
						}
					}
					// The content page is re-encrypted from its decrypted Base64 text; the decoded
					// copy was used only to find the panes.
					encryptContent = AbacusEncryptionEngine.encryptUniqueMessage(encryptContent, schmeNo, code);
					FileUtils.writeFileContent(encryptFile, encryptContent, false);
				}
			}
		}
		else if(file.getName().equals("book.xml")){
			String encryptContent = FileUtils.readFileContent(file);
			encryptContent = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(encryptContent, 3, encryptKey));

			//Add the verification info to the book element
			Source src = new Source(encryptContent);
			Element bookEle = src.getAllElements("book").get(0);
			OutputDocument doc = new OutputDocument(src);
			// Verification attributes are added only when absent, so re-encrypting an already
			// verified book.xml keeps its values; the country is added only when positive.
			if(bookEle.getAttributes().get("verificationUID") == null){
				String countryString = "";
				if(countryUID > 0){
					countryString = " countryUID=\"" + countryUID + "\" ";
				}
				doc.insert(bookEle.getAttributes().getEnd(), " verificationUID = \"" + verificationUID + "\" verificationCode=\"" + verificationCode + "\" machineCode=\"" + machineCode + "\" expireTime=\"" + expireTime + "\"" + countryString);
			}

			encryptContent = Base64Coder.encodeString(doc.toString());
			encryptContent = AbacusEncryptionEngine.encryptUniqueMessage(encryptContent, schmeNo, code);
			FileUtils.writeFileContent(file, encryptContent, false);
		}
		else{
			// All other files are switched from scheme 3 to the target scheme and code with no
			// Base64 step.
			String encryptContent = FileUtils.readFileContent(file);
			encryptContent = AbacusEncryptionEngine.decryptUniqueMessage(encryptContent, 3, encryptKey);
			encryptContent = AbacusEncryptionEngine.encryptUniqueMessage(encryptContent, schmeNo, code);
			FileUtils.writeFileContent(file, encryptContent, false);
		}
	}

  	private void writeVersionFile(File currentZip, File xmlDir, int newVersion) throws Exception{
		// subContent.xml lives in the book folder and is encrypted over Base64; an empty decrypt
		// starts a new config root.
		File subContentXML = new File(xmlDir, "subContent.xml");
		String subXML = FileUtils.readFileContent(subContentXML);
		subXML = AbacusEncryptionEngine.decryptAbacusMessage(subXML);
		if(subXML.equals("")){
			subXML = "<config>" + Base64Coder.decodeString(subXML) + "</config>";
		}
		else{
			subXML = Base64Coder.decodeString(subXML);
		}
		Source src = new Source(subXML);
		OutputDocument doc = new OutputDocument(src);
		Element config = src.getAllElements("config").get(0);
		// The entry id is the zip file name: a new name gets a subcontent entry, and an existing
		// one has its versionNo replaced.
		Element ele = src.getElementById(currentZip.getName());
		if(ele == null){
			doc.insert(config.getContent().getEnd(), "<subcontent id=\""+ currentZip.getName() +"\" versionNo=\"" + newVersion + "\"></subcontent>\n");
		}
		else{
			Attribute versionNo = ele.getAttributes().get("versionNo");
			doc.replace(versionNo.getValueSegment().getBegin(), versionNo.getValueSegment().getEnd(), String.valueOf(newVersion));
		}
		subXML = AbacusEncryptionEngine.encyptAbacusMessage(Base64Coder.encodeString(doc.toString()));
		FileUtils.writeFileContent(subContentXML, subXML, false);
	}

  	/**
  	 * Adds a book entry only when the id is new, so an earlier download's scheme and code stay in
  	 * place and the book can still be decrypted.
  	 */
  	private void writeBookSelfConfig(String bookUID, String subjectUID, String gradeUID, int schemeNo, int code) throws Exception{
  		File bookConfig = new File(localBookXMLDirectory, "bookself.cfg");
  		String bookConfigXML = FileUtils.readFileContent(bookConfig);
  		bookConfigXML = AbacusEncryptionEngine.decryptAbacusMessage(bookConfigXML);
  		if(bookConfigXML.equals("")){
  			bookConfigXML = "<bookself>\n</bookself>";
  		}
  		else{
  			bookConfigXML = Base64Coder.decodeString(bookConfigXML);
  		}
  		Source src = new Source(bookConfigXML);
  		OutputDocument doc = new OutputDocument(src);
  		Element config = src.getAllElements("bookself").get(0);
  		Element ele = src.getElementById(bookUID);
  		if(ele == null){
  			doc.insert(config.getContent().getEnd(), "<book id=\""+ bookUID +"\" subjectUID=\"" + subjectUID + "\" gradeUIDs=\"" + gradeUID + "\" code=\"" + code + "\" schemeNo=\"" + schemeNo + "\"></book>\n");
  		}
  		bookConfigXML = AbacusEncryptionEngine.encyptAbacusMessage(Base64Coder.encodeString(doc.toString()));
  		FileUtils.writeFileContent(bookConfig, bookConfigXML, false);
  	}

  	public String readBookSelfConfig(int currentSystemLanguageUID) throws Exception{
  		File bookConfig = new File(localBookXMLDirectory, "bookself.cfg");
  		// A present file is decrypted and decoded, and an empty result becomes an empty bookself
  		// root; a missing file throws code 7 in the system language.
  		if(bookConfig.exists()){
  			String bookConfigXML = FileUtils.readFileContent(bookConfig);
  	  		bookConfigXML = AbacusEncryptionEngine.decryptAbacusMessage(bookConfigXML);
  	  		if(bookConfigXML.equals("")){
  	  			bookConfigXML = "<bookself>\n</bookself>";
  	  		}
  	  		else{
  	  			bookConfigXML = Base64Coder.decodeString(bookConfigXML);
  	  		}
  	  		return bookConfigXML;
  		}
  		if(currentSystemLanguageUID == SystemLanguageUID.ENGLISH){
  			throw new Exception("The book configuration file does not exist! [ Code: 7 ]");
  		}
  		else{
  			throw new Exception("\u627e\u4e0d\u5230\u96fb\u5b50\u66f8\u7684\u76f8\u95dc\u914d\u7f6e\u6a94\u6848\uff01[ Code: 7 ]");
  		}
  	}

  	private void writeBookSelfSubjectGradeList(String subjectList, String gradeList) throws Exception{
  		File bookConfig = new File(localBookXMLDirectory, "bookself.cfg");
  		String bookConfigXML = FileUtils.readFileContent(bookConfig);
  		bookConfigXML = AbacusEncryptionEngine.decryptAbacusMessage(bookConfigXML);
  		if(bookConfigXML.equals("")){
  			bookConfigXML = "<bookself>\n</bookself>";
  		}
  		else{
  			bookConfigXML = Base64Coder.decodeString(bookConfigXML);
  		}
  		Source src = new Source(bookConfigXML);
  		OutputDocument doc = new OutputDocument(src);
  		Element config = src.getAllElements("bookself").get(0);
  		java.util.List<Element> subjectListEle = src.getAllElements("subjectlist");
  		java.util.List<Element> gradeListEle = src.getAllElements("gradelist");
  		// When no subjectlist exists, both lists are appended; otherwise the first subjectlist and
  		// gradelist have their contents replaced, so a gradelist is needed whenever a subjectlist
  		// exists.
  		if(subjectListEle.isEmpty()){
  			doc.insert(config.getContent().getEnd(),
  					"<subjectlist>" + subjectList + "</subjectlist>\n" +
  					"<gradelist>" + gradeList + "</gradelist>\n");
  		}
  		else{
  			doc.replace(subjectListEle.get(0).getContent().getBegin(), subjectListEle.get(0).getContent().getEnd(), subjectList);
  			doc.replace(gradeListEle.get(0).getContent().getBegin(), gradeListEle.get(0).getContent().getEnd(), gradeList);
  		}
  		bookConfigXML = AbacusEncryptionEngine.encyptAbacusMessage(Base64Coder.encodeString(doc.toString()));
  		FileUtils.writeFileContent(bookConfig, bookConfigXML, false);
  	}

  /* Read Tools Script */
  	private String readNativeToolsControllerScript(AbacusActivityHandler abacusActivityHandler, String currentPointingBookDirectory, String bookUID) throws Exception{
  		// Reads JavaScript/BY_NativeToolsController.js from the book, decodes it for the current
  		// mode with the dashboard check first, and returns it Base64-encoded.
  		File bookDir = FileUtils.getCorrespondingFile(currentPointingBookDirectory);
		File jsDir = new File(bookDir, "JavaScript");
		Element bookEle = null;
		int encryptionKey = 0;
		int schemeNoForTeacher = EBOOK_ENCRYPT_SCHEME;
		ApplicationSetting applicationSetting = ApplicationSetting.getInstance();
		if(!applicationSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)){
			try{
				String bookConfigXML = readBookSelfConfig(abacusActivityHandler.getCurrentSystemLanguageUID());
		  		Source bookConfigSrc = new Source(bookConfigXML);
		  		bookEle = bookConfigSrc.getElementById(bookUID);
			}
			catch(Exception e){
			}
			try{
				encryptionKey = Integer.valueOf(bookUID.split("_")[0]) + EBOOK_ENCRYPT_KEY_OFFSET;
			}
			catch(Exception e){
				throw new Exception("This is not a valid book for conversion !");
			}
		}
		String jsContent = "";
		File jsFile = new File(jsDir, "BY_NativeToolsController.js");
		String content = FileUtils.readFileContent(jsFile);
		if(!applicationSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)){
			if(applicationSetting.isDashBoardMode()){
				content = Base64Coder.decodeString(
						AbacusEncryptionEngine.decryptUniqueMessage(content, schemeNoForTeacher, encryptionKey)
				);
			}
			else if(applicationSetting.getMode().equals(ApplicationSetting.STUDENT_MODE)){
				content = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(content, Integer.valueOf(bookEle.getAttributeValue("schemeNo")), Integer.valueOf(bookEle.getAttributeValue("code"))));
			}
			else{
				content = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(content, schemeNoForTeacher, encryptionKey));
			}
		}
		return Base64Coder.encodeString(jsContent + content);
  	}

  /**
   * Builds "css|js|html" for one tool from the element in tools.xml whose id is the tool name;
   * each group is Base64-encoded, and an unknown tool gives "||".
   */
  @SuppressWarnings("unused")
  private String readToolsScript(AbacusActivityHandler abacusActivityHandler, String currentPointingBookDirectory, String toolsName, String bookUID, boolean readToolsCommunicator) throws Exception{
	File bookDir = FileUtils.getCorrespondingFile(currentPointingBookDirectory);
	String toolsXML = FileUtils.readFileContent(new File(bookDir, "JavaScript/tools.xml"));
	Element toolsEle = null;
	try{
		Source toolsSource = new Source(toolsXML);
		toolsEle = toolsSource.getElementById(toolsName);
	}
	catch(Exception e){
	}

	Element bookEle = null;
	int encryptionKey = 0;
	int schemeNoForTeacher = EBOOK_ENCRYPT_SCHEME;
	ApplicationSetting applicationSetting = ApplicationSetting.getInstance();
	if(!applicationSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)){
		try{
			String bookConfigXML = readBookSelfConfig(abacusActivityHandler.getCurrentSystemLanguageUID());
	  		Source bookConfigSrc = new Source(bookConfigXML);
	  		bookEle = bookConfigSrc.getElementById(bookUID);
		}
		catch(Exception e){
		}
		try{
			encryptionKey = Integer.valueOf(bookUID.split("_")[0]) + EBOOK_ENCRYPT_KEY_OFFSET;
		}
		catch(Exception e){
			throw new Exception("This is not a valid book for conversion !");
		}
	}

	String cssContent = "", jsContent = "", htmlContent = "",content = "";
	if(toolsEle != null){
		// Every file is read from JavaScript/tools and decoded with the same three-way mode
		// switch.
		File toolsDir = new File(bookDir, "JavaScript/tools");
		List<Element> elements = null;

			//To read CSS
			elements = toolsEle.getAllElements("css");
			for(Element css:elements){
				content = FileUtils.readFileContent(new File(toolsDir, css.getContent().toString()));
				if(!applicationSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)){
					if(applicationSetting.isDashBoardMode()){
						content = Base64Coder.decodeString(
								AbacusEncryptionEngine.decryptUniqueMessage(content, schemeNoForTeacher, encryptionKey)
						);
					}
					else if(applicationSetting.getMode().equals(ApplicationSetting.STUDENT_MODE)){
						content = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(content, Integer.valueOf(bookEle.getAttributeValue("schemeNo")), Integer.valueOf(bookEle.getAttributeValue("code"))));
					}
					else{
						content = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(content, schemeNoForTeacher, encryptionKey));
					}
				}
				cssContent += content;
			}

			//To read the csspc CSS entries
				elements = toolsEle.getAllElements("csspc");
				// csspc entries are added to the CSS group after the plain css entries, in file
				// order.
				for(Element css:elements){
					content = FileUtils.readFileContent(new File(toolsDir, css.getContent().toString()));
					if(!applicationSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)){
						if(applicationSetting.isDashBoardMode()){
							content = Base64Coder.decodeString(
									AbacusEncryptionEngine.decryptUniqueMessage(content, schemeNoForTeacher, encryptionKey)
							);
						}
						else if(applicationSetting.getMode().equals(ApplicationSetting.STUDENT_MODE)){
							content = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(content, Integer.valueOf(bookEle.getAttributeValue("schemeNo")), Integer.valueOf(bookEle.getAttributeValue("code"))));
						}
						else{
							content = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(content, schemeNoForTeacher, encryptionKey));
						}
					}
					cssContent += content;
				}

			//To read JS
			if(readToolsCommunicator){
				// When requested, the controller script from the JavaScript folder is placed
				// before the tool's own scripts.
				content = FileUtils.readFileContent(new File(toolsDir.getParentFile(), "BY_NativeToolsController.js"));
				if(!applicationSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)){
					if(applicationSetting.isDashBoardMode()){
						content = Base64Coder.decodeString(
								AbacusEncryptionEngine.decryptUniqueMessage(content, schemeNoForTeacher, encryptionKey)
						);
					}
					else if(applicationSetting.getMode().equals(ApplicationSetting.STUDENT_MODE)){
						content = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(content, Integer.valueOf(bookEle.getAttributeValue("schemeNo")), Integer.valueOf(bookEle.getAttributeValue("code"))));
					}
					else{
						content = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(content, schemeNoForTeacher, encryptionKey));
					}
				}
				jsContent += content;
			}
			elements = toolsEle.getAllElements("js");
			for(Element js:elements){
				content = FileUtils.readFileContent(new File(toolsDir, js.getContent().toString()));
				if(!applicationSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)){
					if(applicationSetting.isDashBoardMode()){
						content = Base64Coder.decodeString(
								AbacusEncryptionEngine.decryptUniqueMessage(content, schemeNoForTeacher, encryptionKey)
						);
					}
					else if(applicationSetting.getMode().equals(ApplicationSetting.STUDENT_MODE)){
						content = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(content, Integer.valueOf(bookEle.getAttributeValue("schemeNo")), Integer.valueOf(bookEle.getAttributeValue("code"))));
					}
					else{
						content = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(content, schemeNoForTeacher, encryptionKey));
					}
				}
				jsContent += content;
			}

			//To read HTML
			elements = toolsEle.getAllElements("html");
			// HTML fragments are joined without separators in tools.xml order.
			for(Element html:elements){
				content = FileUtils.readFileContent(new File(toolsDir, html.getContent().toString()));
				if(!applicationSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)){
					if(applicationSetting.isDashBoardMode()){
						content = Base64Coder.decodeString(
								AbacusEncryptionEngine.decryptUniqueMessage(content, schemeNoForTeacher, encryptionKey)
						);
					}
					else if(applicationSetting.getMode().equals(ApplicationSetting.STUDENT_MODE)){
						content = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(content, Integer.valueOf(bookEle.getAttributeValue("schemeNo")), Integer.valueOf(bookEle.getAttributeValue("code"))));
					}
					else{
						content = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(content, schemeNoForTeacher, encryptionKey));
					}
				}
				htmlContent += content;
			}

			cssContent = Base64Coder.encodeString(cssContent);
			jsContent = Base64Coder.encodeString(jsContent);
			htmlContent = Base64Coder.encodeString(htmlContent);
	}
	return cssContent + "|" + jsContent + "|" + htmlContent;
  }

  private String readToolsScriptFromStorage(AbacusActivityHandler abacusActivityHandler, WebView caller, String currentPointingBookDirectory, String storageName, String bookUID, boolean readToolsCommunicator) throws Exception{
	// The storage entry is Base64 XML whose first three value elements hold js, css and html in
	// that order; the return order is "css|js|html".
	String data = WebViewLogicController.getInstance().getApplicationStorageData(abacusActivityHandler, caller, storageName);
	Source dataSource = new Source(Base64Coder.decodeString(data));
	List<Element> elements = dataSource.getAllElements("value");
	String jsContent = elements.get(0).getContent().toString();
	String cssContent = elements.get(1).getContent().toString();
	String htmlContent = elements.get(2).getContent().toString();

	if(readToolsCommunicator){
		Element bookEle = null;
		int encryptionKey = 0;
		int schemeNoForTeacher = EBOOK_ENCRYPT_SCHEME;
		ApplicationSetting applicationSetting = ApplicationSetting.getInstance();
		if(!applicationSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)){
			try{
				String bookConfigXML = readBookSelfConfig(abacusActivityHandler.getCurrentSystemLanguageUID());
		  		Source bookConfigSrc = new Source(bookConfigXML);
		  		bookEle = bookConfigSrc.getElementById(bookUID);
			}
			catch(Exception e){
			}
			try{
				encryptionKey = Integer.valueOf(bookUID.split("_")[0]) + EBOOK_ENCRYPT_KEY_OFFSET;
			}
			catch(Exception e){
				throw new Exception("This is not a valid book for conversion !");
			}
		}
		// When requested, the controller script is decoded for the current mode and appended after
		// the stored script, then the whole is re-encoded.
		File bookDir = FileUtils.getCorrespondingFile(currentPointingBookDirectory);
		File toolsDir = new File(bookDir, "JavaScript/tools");

		//To read JS
		String content = FileUtils.readFileContent(new File(toolsDir.getParentFile(), "BY_NativeToolsController.js"));
		if(!applicationSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)){
			if(applicationSetting.isDashBoardMode()){
				content = Base64Coder.decodeString(
						AbacusEncryptionEngine.decryptUniqueMessage(content, schemeNoForTeacher, encryptionKey)
				);
			}
			else if(applicationSetting.getMode().equals(ApplicationSetting.STUDENT_MODE)){
				content = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(content, Integer.valueOf(bookEle.getAttributeValue("schemeNo")), Integer.valueOf(bookEle.getAttributeValue("code"))));
			}
			else{
				content = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(content, schemeNoForTeacher, encryptionKey));
			}
		}
		jsContent = Base64Coder.encodeString(Base64Coder.decodeString(jsContent) + content);
	}

	return cssContent + "|" + jsContent + "|" + htmlContent;
  }

  private EBookActiveModeSetting getActiveModeSetting(AbacusActivityHandler abacusActivityHandler, WebView caller){
	  // Any of the three split-pane views maps to the split-pane setting; every other caller, null
	  // included, maps to the main page setting, which is created on first use.
	  EBookPageView.EBookActiveMode activeMode = (caller == abacusActivityHandler.getEBookPageView().getSplitPaneWebView() || caller == abacusActivityHandler.getEBookPageView().getSplitPaneToolsWebView() || caller == abacusActivityHandler.getEBookPageView().getSplitPaneTextSearchWebView())?EBookPageView.EBookActiveMode.SPLIT_PANE_ACTIVE:EBookPageView.EBookActiveMode.MAIN_PAGE_ACTIVE;
	  EBookActiveModeSetting setting = activeModeSettingMap.get(activeMode);
	  if(setting == null){
		  setting = new EBookActiveModeSetting();
		  activeModeSettingMap.put(activeMode, setting);
	  }
	  return setting;
  }
}
