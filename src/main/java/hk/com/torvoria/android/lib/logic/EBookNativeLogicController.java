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
import hk.com.torvoria.android.lib.data.FileUtils;
import hk.com.torvoria.android.lib.data.ProgressHandler;
import hk.com.torvoria.android.lib.view.EBookPageView;
import hk.com.torvoria.android.lib.view.EBookPageView.EBookActiveMode;
import hk.com.torvoria.android.lib.view.EBookPageView.EBookGroupButtonType;
import hk.com.torvoria.android.lib.view.EBookPageView.EBookPageMode;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Pattern;
import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.OutputDocument;
import net.htmlparser.jericho.Source;

@SuppressWarnings("deprecation")
public class EBookNativeLogicController
{
	private class EBookActiveModeSetting
	{
		
		String jsIFrameString = "";
		String bookUID = "";
		
		EBookNativeApiChecksum bookCheckSum = null;

		int bookNativeVersion = 1;
		String bookJavascriptVersion = "2.0.0.0";
		
		boolean canEditPageView = true;
		boolean canEditPageResources = true;
		
		boolean reloadTextSearchView = true;
		
		HashMap<String, Boolean> loadedToolsMap = new HashMap<String, Boolean>();
		
		boolean isUsingBookSectionIndex = false;
		
	}
	
	public static final String BOOKSELF_VERSION_NO = "2";
	public static final String BOOKSELF_SUB_VERSION_NO = "3.1.6";
	
	private static final int SUPPORT_SPLIT_PANE_NATIVE_VERSION = 5;
	private static final String SUPPORT_SPREAD_PAGE_JS_VERSION = "2.3.1.0";
	
	private static EBookNativeLogicController nativeController;
	
	private File localBookDirectory = null;
	private File localBookXMLDirectory = null;
	private File localResourceDirectory = null;
	
	private int dashboardDecryptEngineType = 2;
	
	private WebView splitPaneCaller = null;
	
	private final int EBOOK_ENCRYPT_SCHEME = 3;
	private final int EBOOK_ENCRYPT_KEY_OFFSET = 99999;
	private final int EBOOK_STUDENT_ENCRYPT_SCHEME = 4;
	
	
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
	private final HashMap<EBookActiveMode, EBookActiveModeSetting> activeModeSettingMap = new HashMap<EBookPageView.EBookActiveMode, EBookNativeLogicController.EBookActiveModeSetting>();
	
	public boolean canSupportSplitPane(EBookActiveMode activeMode)
	{
		if (!ApplicationSetting.getInstance().isDashBoardMode())
		{
			int pointBookNativeVersion = 1;
			if (activeModeSettingMap.containsKey(activeMode) )
			{
				pointBookNativeVersion = activeModeSettingMap.get(activeMode).bookNativeVersion;
			}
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
	
	
	public Runnable updateBookshelf(ProgressHandler progressStatus,final AbacusActivityHandler abacusActivityHandler,final WebView caller,AbacusNativeRequest abacusNativeRequest) throws Exception
	{
		//get package name;
		String appPackageName = abacusActivityHandler.getActivityPackageName();
		try
		{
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
	
	public Runnable setMobileMultipleTouchEnable(AbacusActivityHandler abacusActivityHandler, WebView caller,final AbacusNativeRequest abacusNativeRequest) throws Exception
	{
		try
		{
			boolean enable = Boolean.parseBoolean(abacusNativeRequest.requestData);
			abacusActivityHandler.setMultipleTouchEnable(caller, enable);
		}
		catch (Exception e)
		{
		}
		
		return null;
	}
	
	public Runnable setupExerciseViewSetting(AbacusActivityHandler abacusActivityHandler, WebView caller,final AbacusNativeRequest abacusNativeRequest) throws Exception
	{
		String respondString = "";
		try
		{
			String loginUID = "1";
			//load exerciseserver address
			if (ApplicationSetting.getInstance().isConnectedToInternet())
			{
				HashMap<String,String> map = new HashMap<String, String>();
				map.put("loginUID", loginUID);
				SmartestRequest smartestRequest = new SmartestRequest("findAuthenticationServerAddress",map);
				String encodeStr = Base64Coder.encodeString(SmartestRequestParser.getInstance().getXML(smartestRequest));
				String domain = "https://" + ApplicationSetting.getInstance().getDomain();
				if (ApplicationSetting.getInstance().getMode().equals(ApplicationSetting.EDITOR_MODE))
				{
					domain += "/SmartestHttpManager/EBookHttpManager";
				}
				else
				{
					domain += "/SmartestPublishHttpManager/EBookPublishHttpManager";
				}
				String respondStr = HttpCommunicationManager.getInstance().sendRequestToServer(encodeStr,domain,abacusActivityHandler.getCurrentSystemLanguageUID());
				SmartestResponse respond =  SmartestResponse.parse(Base64Coder.decodeString(respondStr.trim()));
				String authenticationServerAddress = (String)respond.getResponseResultMap().get("authenticationServerAddress");
				String olaExerciseAddress = (String)respond.getResponseResultMap().get("olaExerciseAddress");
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
			respondString = "";
		}
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID,respondString);
	}
	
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
					caller.loadUrl(AbacusNativeRequest.generateRespondScript(""));
					caller.loadUrl(AbacusNativeRequest.generateCallBackScript(abacusNativeRequest.callerID));
				}
				catch (Exception ex)
				{
					ErrorDialogCallback cb = new ErrorDialogCallback(ex,abacusActivityHandler);
					cb.run();
				}
			}
			
		};
	}
	
	public Runnable showEBookPage(final AbacusActivityHandler abacusActivityHandler, WebView caller,final AbacusNativeRequest abacusNativeRequest) throws Exception
	{
		if (abacusNativeRequest.requestData==null || abacusNativeRequest.requestData.equals(""))
		{
			throw new Exception("Error on showEBookPage ! ");
		}
		String[] split = abacusNativeRequest.requestData.split("\\|");
		String urlStr = split[0]; 
		File pointingFile = FileUtils.getCorrespondingFile(urlStr);
		if (!pointingFile.exists())
		{
			String errorMessage = "The page does not exist.";
			if (abacusActivityHandler.getCurrentSystemLanguageUID() != 1)
			{
				errorMessage = "找不到有關頁面。";
			}
			throw new Exception(errorMessage);
		}
		
		String isEditing = "";
		
		if (split.length >= 2)
		{
			isEditing = split[1];
		}
		
		boolean freezeLandscape = false;
		
		if (split.length >= 3)
		{
			freezeLandscape = Boolean.valueOf(split[2]);
		}
		
		//stop playing sound when change pages
		SoundLogicController.getInstance().stopSound();
		
		if (freezeLandscape)
		{
			abacusActivityHandler.setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			abacusActivityHandler.setViewOrientationMode(1,ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			
		}
		else
		{
			abacusActivityHandler.setOrientation(abacusActivityHandler.getDefaultOrientationMode());
			abacusActivityHandler.setViewOrientationMode(1,abacusActivityHandler.getDefaultOrientationMode());
		}
		
		EBookActiveModeSetting setting = getActiveModeSetting(abacusActivityHandler,caller);
		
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
				abacusActivityHandler.swapDisplayViewMode(1);
				abacusActivityHandler.showLoading();
				WebView caller = eBookPageView.getActiveView();
				caller.loadUrl("about:blank");
				caller.loadUrl(url);
			}
		};
	}
	
	public Runnable showEBookSplitPane(final AbacusActivityHandler abacusActivityHandler, WebView caller,final AbacusNativeRequest abacusNativeRequest) throws Exception
	{
		if (abacusNativeRequest.requestData==null || abacusNativeRequest.requestData.equals(""))
		{
			throw new Exception("Error on showEBookSplitPane ! ");
		}
		String[] split = abacusNativeRequest.requestData.split("\\|");
		final String urlStr = split[0];
		String ratio = split[1].replaceAll("%", "");
		
		BigDecimal splitRatio = BigDecimal.ONE.subtract(new BigDecimal(ratio).divide(new BigDecimal(100),2,RoundingMode.HALF_UP)).setScale(2,RoundingMode.HALF_UP);
		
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
			if (abacusActivityHandler.getCurrentSystemLanguageUID() != 1)
			{
				errorMessage = "找不到有關頁面。";
			}
			throw new Exception(errorMessage);
		}
		
		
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
			File bookBaseDir = localBookXMLDirectory != null ? localBookXMLDirectory : new File("");
			File bookDir = new File(localBookXMLDirectory,abacusNativeRequest.requestData);
			File bookDir1 = new File(bookDir,abacusNativeRequest.requestData);
			File bookDir2 = new File(bookDir1,"JavaScript/abacusjs/AbacusEBKNativeVersion.xml");
			if (!isInsideDirectory(bookBaseDir, bookDir2) || !bookDir2.exists())
			{
				hasError = true;
				errorType = "3";//missing AbacusEBKNativeVersion.xml
			}
			else
			{
				String version = FileUtils.readFileContent(bookDir2);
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
	
	private static boolean isInsideDirectory(File base, File file) throws IOException
	{
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
		{
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}
	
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
			String s = request[2];
			String subXML = FileUtils.readFileContent(subContentXML);
			subXML = AbacusEncryptionEngine.decryptAbacusMessage(subXML);
			if (subXML.equals(""))
			{
				subXML = "<config>" + Base64Coder.decodeString(subXML) + "</config>";
			}
			else
			{
				subXML = Base64Coder.decodeString(subXML);
			}
			
			Source src = new Source(subXML);
			Element element = (Element)src.getAllElements("config").get(0);
			for (String checkFile : checkFiles)
			{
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
		if (!ApplicationSetting.getInstance().getMode().equals(ApplicationSetting.TEACHER_MODE))
		{
			String bookConfigXML =  "<bookself>\n</bookself>";
			try
			{
				bookConfigXML = readBookSelfConfig(abacusActivityHandler.getCurrentSystemLanguageUID());
			}
			catch (Exception e)
			{
				
			}
			
			bookConfigSrc = new Source(bookConfigXML);
			bookConfigEle = (Element)bookConfigSrc.getAllElements("bookself").get(0);
		}
		String booksXML = "";
		if (checkingFolder.exists() && checkingFolder.isDirectory())
		{
			HashMap<String,File> checkFiles = new HashMap<String, File>();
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
						File bookFile = new File(checkingFolder,ele.getAttributeValue("id") + "/book.xml");
						
						//other modes read the book xml from the local book xml directory
						if (ApplicationSetting.getInstance().getMode().equals(ApplicationSetting.STUDENT_MODE))
						{
							checkFiles.put(ele.getAttributeValue("id"), bookFile);
						}
						else
						{
							if (bookFile.exists())
							{
								File newBookFile = new File(localBookXMLDirectory,ele.getAttributeValue("id") + "/book.xml");
								checkFiles.put(ele.getAttributeValue("id"), newBookFile);
							}
						}
					}
				}
			}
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
							book = AbacusEncryptionEngine.decryptUniqueMessage(book, Integer.valueOf(bookEle.getAttributeValue("schemeNo")),Integer.valueOf(bookEle.getAttributeValue("code")));
						}
						else
						{
							int intValue = 0;
							try
							{
								intValue = Integer.valueOf(bookXML.getParentFile().getName().split("_")[0]);
							}
							catch (Exception e)
							{
								throw new Exception("This is not a valid book for conversion !");
							}
							int encryptionKey = intValue + EBOOK_ENCRYPT_KEY_OFFSET;
							int schemeNoForTeacher = EBOOK_ENCRYPT_SCHEME;
							book = AbacusEncryptionEngine.decryptUniqueMessage(book, schemeNoForTeacher,encryptionKey);
						}

						//decrypted content is base64 encoded
						book = Base64Coder.decodeString(book.trim());
						
						Source src = new Source(book);
						Element bookEle = (Element)src.getAllElements("book").get(0);
						
						boolean shouldAdd = false;
						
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
							Element bookContentEle = (Element)bookSrc.getAllElements("book").get(0);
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
		
		respondText = Base64Coder.encodeString(booksXML);
		
		return  abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, respondText);
	}
}
