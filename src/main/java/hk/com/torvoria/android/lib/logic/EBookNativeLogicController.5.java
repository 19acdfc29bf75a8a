package hk.com.torvoria.android.lib.logic;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import hk.com.torvoria.android.lib.AbacusActivityHandler;
import hk.com.torvoria.android.lib.AbacusEncryptionEngine;
import hk.com.torvoria.android.lib.ApplicationSetting;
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
import java.util.HashMap;
import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class EBookNativeLogicController {

	private static EBookNativeLogicController nativeController = null;

	private File localBookDirectory = null;
	private File localBookXMLDirectory = null;
	private File localResourceDirectory = null;

	private int dashboardDecryptEngineType = 2;

	private final HashMap<EBookPageView.EBookActiveMode, EBookActiveModeSetting> activeModeSettingMap;

	private class EBookActiveModeSetting {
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
		String[] split = abacusNativeRequest.requestData.split("\\|");
		String currentPointingBookDirectory = split[0];
		String bookXMLFileName = split[1];
		String[] fileNameList = split[2].split(",");
		File bookDir = FileUtils.getCorrespondingFile(currentPointingBookDirectory);
		File toolLibFolder = new File(bookDir, "JavaScript/tools/lib");

		Element bookEle = null;
		int encryptionKey = 0;
		int schemeNoForTeacher = 3;
		ApplicationSetting applicationSetting = ApplicationSetting.getInstance();
		if (!applicationSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)) {
			try {
				String bookConfigXML = readBookSelfConfig(abacusActivityHandler.getCurrentSystemLanguageUID());
				bookEle = new Source(bookConfigXML).getElementById(bookXMLFileName);
			} catch (Exception e) {
				// No handle
			}
			try {
				encryptionKey = Integer.valueOf(bookXMLFileName.split("_")[0]) + 99999;
			} catch (Exception e) {
				throw new Exception("This is not a valid book for conversion !");
			}
		}
		String jsContent = "";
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
		abacusActivityHandler.setOrientation(abacusActivityHandler.getViewOrientationMode(0));

		return new Runnable() {

			@Override
			public void run() {
				if (caller == abacusActivityHandler.getEBookPageView().getWebView()) {
					caller.loadUrl("about:blank");
					EBookPageView pageView = abacusActivityHandler.getEBookPageView();
					pageView.setNativeToolsVisible(null, false, false);
					pageView.setTextSearchViewVisible(null, false);
					pageView.setPageMode(EBookPageView.EBookPageMode.SINGLE_PAGE_MODE, false);
					pageView.setActiveMode(EBookPageView.EBookActiveMode.MAIN_PAGE_ACTIVE, false);
					int targetViewMode = 0;
					WebView targetWebView = abacusActivityHandler.getMainView().getWebView();
					if (ApplicationSetting.getInstance().isDashBoardMode()) {
						targetViewMode = 3;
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
		abacusActivityHandler.setOrientation(abacusActivityHandler.getViewOrientationMode(2));

		String location = "file://" + ApplicationSetting.ANDROID_RESOURCE_PREFIX + "/index.html";
		if (ApplicationSetting.RESOURCES_TYPE == 1) {
			location = "file:///android_asset/index.html";
		}

		final String newLocation = location;

		return new Runnable() {

			@Override
			public void run() {
				abacusActivityHandler.swapDisplayViewMode(2);
				abacusActivityHandler.showLoading();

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

		File textSearchDir = FileUtils.getCorrespondingFile(ApplicationSetting.getInstance().getResourcesDirectory());
		final File localIndex = new File(textSearchDir, "textSearch/index.html");
		final String url = "file://" + FileUtils.getUrlPath(localIndex);

		final EBookActiveModeSetting setting = getActiveModeSetting(abacusActivityHandler, caller);

		final Runnable showTextSearch = new Runnable() {

			@Override
			public void run() {

				abacusActivityHandler.getEBookPageView().setTextSearchViewVisible(caller, true);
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

		String[] request = abacusNativeRequest.requestData.split("\\|");
		String key = request[0].trim();
		String value = request[1].trim();
		String bookDir = request[2].trim();
		String bookUID = request[3].trim();

		String storedValue = WebViewLogicController.getInstance().getApplicationStorageData(abacusActivityHandler,
				caller, key);
		EBookActiveModeSetting setting = getActiveModeSetting(abacusActivityHandler, caller);

		if (value.equals("")) {
			WebViewLogicController.getInstance()
					.setApplicationStorageData(abacusActivityHandler, caller, key, "");
			setting.reloadTextSearchView = true;

		} else if (storedValue == null || !storedValue.equals(value)) {
			WebViewLogicController.getInstance().setApplicationStorageData(abacusActivityHandler, caller, key,
					value);
			setting.reloadTextSearchView = true;

		}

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
		String base64UrlData = path[1].replace("data:image/png;base64,", "").replaceAll("[^a-zA-Z0-9+/=]", "");
		File destFile = FileUtils.getCorrespondingFile(destPath);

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
			String prefixLink = respond.getResponseResultMap().get("prefix") + "/" + downloadFile + ".zip";
			String supportVersion = (String) respond.getResponseResultMap().get("supportVersion");
			String s = new String(supportVersion.split("\\.")[0]);
			String downloadDestPath = FileUtils.getStandardPath(localBookDirectory) + "/" + bookUID;
			String downloadTempPath = FileUtils.getStandardPath(localBookDirectory) + "/bookExtractTemp/"
					+ downloadFile + ".zip";

			String resourcesLink = respond.getResponseResultMap().get("prefix") + "/" + downloadFile
					+ "_resource_pc.zip";
			String resourcesTempPath = FileUtils.getStandardPath(localBookDirectory)
					+ "/bookExtractTemp/"
					+ downloadFile + "_resource_pc.zip";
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

	public void clearAllSettings() {
		activeModeSettingMap.clear();
	}

}
