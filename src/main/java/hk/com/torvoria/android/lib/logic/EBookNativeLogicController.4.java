package hk.com.torvoria.android.lib.logic;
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
import hk.com.torvoria.android.lib.view.EBookPageView;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class EBookNativeLogicController {
	
	private File localBookDirectory = null;
	
	private File localBookXMLDirectory = null;
	
	private class EBookActiveModeSetting{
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
	
	public Runnable downloadBookPatch(final ProgressHandler progressStatus, final AbacusActivityHandler abacusActivityHandler, final WebView caller, final AbacusNativeRequest abacusNativeRequest) throws Exception{
		String requestData = abacusNativeRequest.requestData;
		String[] request = requestData.split("\\|");
		String loginUID = request[1];
		String verificationUID = request[2];
		String bookUID = request[3];
		String downloadFile = request[4];
		String domain = request[5];
		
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
			String prefixLink = (String) respond.getResponseResultMap().get("prefix");
			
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
				
				String bookXML = FileUtils.readFileContent(resolveInside(localBookXMLDirectory, bookUID + "/book.xml"));
				bookXML = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(bookXML, defaultSchemeNo, code));
				Source src = new Source(bookXML);
				Element bookXMLEle = (Element)src.getAllElements("book").get(0);
				
				int countryUID = -1;
				if (bookXMLEle.getAttributeValue("countryUID") != null) {
					countryUID = Integer.valueOf(bookXMLEle.getAttributeValue("countryUID"));
				} 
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
	
	private static File resolveInside(File base, String relativePath) throws Exception {
		File file = new File(base, relativePath);
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (!filePath.startsWith(basePath + File.separator)) {
			throw new Exception("Invalid path: " + relativePath);
		}
		return file;
	}
	
	public Runnable isSplitPaneShown(final AbacusActivityHandler abacusActivityHandler, final WebView caller, final AbacusNativeRequest abacusNativeRequest) throws Exception{
		final EBookPageView pageView = abacusActivityHandler.getEBookPageView();
		
		boolean z = pageView.getPageMode() != EBookPageView.EBookPageMode.SINGLE_PAGE_MODE;
		BigDecimal percent = BigDecimal.ONE.subtract(new BigDecimal(pageView.getSplitRatio())).multiply(new BigDecimal(100)).setScale(0, RoundingMode.HALF_UP);
		
		String respondString = String.valueOf(z) + "|" + percent.toString() + "%";
		
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, respondString);	
	}
	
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
		int schemeNoForTeacher = 3;		
		ApplicationSetting applicationSetting = ApplicationSetting.getInstance();

		if (!applicationSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)) {
			try {
				String bookConfigXML = readBookSelfConfig(abacusActivityHandler.getCurrentSystemLanguageUID());
				Source bookConfigSrc = new Source(bookConfigXML);
				bookEle = bookConfigSrc.getElementById(bookUID);
			} catch (Exception e) {
				
			}
			try{
				encryptionKey = (Integer.valueOf(bookUID.split("_")[0]).intValue()+99999);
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
			htmlContent = AbacusEncryptionEngine.decryptUniqueMessage(htmlContent, Integer.valueOf(bookEle.getAttributeValue("schemeNo")), Integer.valueOf(bookEle.getAttributeValue("code")));
		}
		else{
			htmlContent = AbacusEncryptionEngine.decryptUniqueMessage(htmlContent, schemeNoForTeacher, encryptionKey);
		}
		
		String respondText = htmlContent;
		
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, respondText);
	}	
	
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
		
		File bookXMLFile = resolveInside(localBookXMLDirectory, abacusNativeRequest.requestData + "/book.xml");
		
		String bookXML = FileUtils.readFileContent(bookXMLFile);
		
		if (!bookXML.equals("")) {
			if (!ApplicationSetting.getInstance().isDashBoardMode() && ApplicationSetting.getInstance().getMode().equals(ApplicationSetting.STUDENT_MODE)) {
				Element bookEle = bookConfigSrc.getElementById(abacusNativeRequest.requestData);
				bookXML = AbacusEncryptionEngine.decryptUniqueMessage(bookXML, Integer.valueOf(bookEle.getAttributeValue("schemeNo")), Integer.valueOf(bookEle.getAttributeValue("code")));
			} else {
				int intValue;
				try {
					intValue = Integer.valueOf(abacusNativeRequest.requestData.split("_")[0]);
				} catch (Exception e) {
					throw new Exception("This is not a valid book for conversion !");
				}
				int encryptionKey = intValue + 99999;
				int schemeNoForTeacher = 3;
				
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
		
		String script = "||";
		
		EBookActiveModeSetting setting = getActiveModeSetting(abacusActivityHandler, caller);
		final boolean firstTimeLoading = setting.loadedToolsMap.isEmpty();
		
		// Read the tools script once per tools name
		if(!setting.loadedToolsMap.containsKey(toolsName)){
			if(loadFromStorage){
				script = readToolsScriptFromStorage(abacusActivityHandler, caller, currentPointingBookDirectory, toolsName, bookUID, firstTimeLoading);
			}
			else{
				script = readToolsScript(abacusActivityHandler, currentPointingBookDirectory, toolsName, bookUID, firstTimeLoading);
			}
			
			setting.loadedToolsMap.put(toolsName, Boolean.TRUE);
		}		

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
					
					if(ebookPageView.getWebView() == caller){
						toolsView = ebookPageView.getToolsWebView();
					}
					else{
						toolsView = ebookPageView.getSplitPaneToolsWebView();
					}
					
					ebookPageView.setNativeToolsPosition(toolsView, width, height, top, bottom, left, right);
					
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
	
	public Runnable noticeDataExchangeHandler(final AbacusActivityHandler abacusActivityHandler, final WebView caller, final AbacusNativeRequest abacusNativeRequest) throws Exception{
		boolean isNoticeBothWebView = false;
		EBookPageView ebookPageView = abacusActivityHandler.getEBookPageView();
		String[] split = abacusNativeRequest.requestData.split("\\|");
		if(Boolean.parseBoolean(split[0]) && ebookPageView.getPageMode() != EBookPageView.EBookPageMode.SINGLE_PAGE_MODE){
			isNoticeBothWebView = true;
		}
		final String exchangeData = split[1];
		
		final List<WebView> toBeNoticeCallerList = new ArrayList<WebView>();
		if(caller == ebookPageView.getWebView()){
			toBeNoticeCallerList.add(ebookPageView.getToolsWebView());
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
					toBeNoticeCaller.loadUrl("javascript: if (window.BY_NativeToolsController && window.BY_NativeToolsController.DATA_EXCHANGE_HANDLER) { window.BY_NativeToolsController.DATA_EXCHANGE_HANDLER(); }");
				}
			}
		};
	}
}
