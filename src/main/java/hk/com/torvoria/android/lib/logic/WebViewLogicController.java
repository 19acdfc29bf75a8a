/*
 * Carries out, natively, the calls made by the pages in the application's web views. Each handler
 * splits the request's requestData on "|" and does the work through AbacusActivityHandler,
 * FileUtils, ApplicationSetting or HttpCommunicationManager. It then returns a Runnable that sends
 * the answer to the request's callerID. A null return means no answer is sent now; for dialogs and
 * the file chooser, the activity handler answers later. The one shared instance keeps a setting
 * per view mode and two key/value stores, chosen by which WebView made the call. Failures leave
 * the handlers as thrown exceptions.
 */
package hk.com.torvoria.android.lib.logic;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import com.google.gson.Gson;

import hk.com.torvoria.android.lib.AbacusActivityHandler;
import hk.com.torvoria.android.lib.ApplicationSetting;
import hk.com.torvoria.android.lib.data.AbacusNativeRequest;
import hk.com.torvoria.android.lib.data.Base64Coder;
import hk.com.torvoria.android.lib.data.FileUtils;
import hk.com.torvoria.android.lib.data.ProgressHandler;
import hk.com.torvoria.android.lib.data.ProgressStatusDelegate;
import hk.com.torvoria.android.lib.view.EBookPageView;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Controller for the native functions common to every web view: dialogs, files, settings and
 * storage, server transfers, native views and application control.
 */
public class WebViewLogicController {

	/**
	 * The single instance, created on the first getInstance call. The settings and storage it
	 * holds last until clearAllSettings empties them.
	 */
	private static WebViewLogicController nativeController;

	/**
	 * Base64 setting XML of a native view, keyed by view mode; loadApplicationSetting answers it
	 * to the pages of that view.
	 */
	private final HashMap<Integer, String> nativeViewApplicationSettingMap = new HashMap<Integer, String>();

	/**
	 * Application storage. The split pane of the e-book page keeps its own; every other view
	 * shares one, so a value stored from one view reaches the pages of the others.
	 */
	private final HashMap<String, String> applicationStorage = new HashMap<String, String>();
	private final HashMap<String, String> splitPaneApplicationStorage = new HashMap<String, String>();

	/**
	 * static method so that other classes can get WebViewLogicController
	 * instance easily.
	 * 
	 * @return The controller for the common web view functions.
	 */
	public static WebViewLogicController getInstance() {
		if (nativeController == null) {
			nativeController = new WebViewLogicController();
		}
		return nativeController;
	}

	//****************************************************************************************************
	//	Dialogs: the handler answers the page when a button is clicked
	//****************************************************************************************************
	public Runnable showLoading(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		// Answers "true" at once. The loading dialog stays up until hideLoading or a finished
		// transfer calls hideAllDialog.
		abacusActivityHandler.showLoading();
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, "true");
	}

	public Runnable hideLoading(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		abacusActivityHandler.hideAllDialog();
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, "true");
	}

	/**
	 * Returns null, so no answer runs now.
	 */
	public Runnable showConfirm(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		abacusActivityHandler.showConfirm(caller, abacusNativeRequest);
		return null;
	}

	public Runnable showPrompt(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		abacusActivityHandler.showPrompt(caller, abacusNativeRequest);
		return null;
	}

	public Runnable showAlertWithCallBack(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		abacusActivityHandler.showAlertWithCallBack(caller, abacusNativeRequest);
		return null;
	}

	public Runnable showOptionDialog(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		abacusActivityHandler.showOptionDialog(caller, abacusNativeRequest);
		return null;
	}

	//****************************************************************************************************
	//	Files: paths are resolved by FileUtils.getCorrespondingFile, text travels Base64
	//****************************************************************************************************

	/**
	 * [Request Data] path<br>
	 * [Response Data] Base64 content
	 */
	public Runnable readFile(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		// Only the first "|" field is used as the path, and anything after it is ignored. A
		// missing file throws through existingFile instead of answering empty content.
		File file = existingFile(abacusNativeRequest.requestData.split("\\|")[0]);
		// The content is read as text and sent Base64-encoded as UTF-8.
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, Base64Coder.encodeString(FileUtils.readFileContent(file)));
	}

	/**
	 * [Request Data] path|Base64 content|append ("true" appends)<br>
	 * [Response Data] "true"
	 */
	public Runnable writeFile(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		// String.split drops trailing empty fields, so "a.txt||" gives one element. The content
		// then defaults to empty and append to false, which overwrites a.txt with nothing.
		String[] request = abacusNativeRequest.requestData.split("\\|");
		String content = request.length > 1 ? Base64Coder.decodeString(request[1]) : "";
		// Anything but exactly "true", case included, overwrites the file.
		boolean append = request.length > 2 && request[2].equals("true");
		FileUtils.writeFileContent(FileUtils.getCorrespondingFile(request[0]), content, append);
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, "true");
	}

	/**
	 * [Request Data] path<br>
	 * [Response Data] "true"
	 */
	public Runnable deleteFile(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		// Unlike readFile, there is no existence check before the delete.
		FileUtils.deleteFilesAndDirectories(FileUtils.getCorrespondingFile(abacusNativeRequest.requestData.split("\\|")[0]));
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, "true");
	}

	/**
	 * [Request Data] source path|destination path<br>
	 * [Response Data] "true"
	 */
	public Runnable copyFile(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		String[] request = abacusNativeRequest.requestData.split("\\|");
		File destination = FileUtils.getCorrespondingFile(request[1]);
		// The destination's parent folders are created first so that a copy can land in a new
		// folder. A request without a second field throws ArrayIndexOutOfBoundsException at
		// request[1], before this point.
		if (destination.getParentFile() != null) {
			destination.getParentFile().mkdirs();
		}
		FileUtils.copyFile(existingFile(request[0]), destination);
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, "true");
	}

	/**
	 * [Request Data] path<br>
	 * [Response Data] "true" or "false"
	 */
	public Runnable existFile(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		// A missing path answers "false" as text instead of throwing.
		boolean exists = FileUtils.getCorrespondingFile(abacusNativeRequest.requestData.split("\\|")[0]).exists();
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, String.valueOf(exists));
	}

	/**
	 * [Request Data] path|path<br>
	 * [Response Data] "true" when both paths lead to the same file
	 */
	public Runnable sameFile(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		String[] request = abacusNativeRequest.requestData.split("\\|");
		// The two paths are compared after FileUtils.getStandardPath, not as File objects, so the
		// answer depends on how that helper normalizes them.
		boolean same = FileUtils.getStandardPath(FileUtils.getCorrespondingFile(request[0]))
				.equals(FileUtils.getStandardPath(FileUtils.getCorrespondingFile(request[1])));
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, String.valueOf(same));
	}

	/**
	 * [Request Data] source path|destination path; an existing destination is refused<br>
	 * [Response Data] "true"
	 */
	public Runnable renameFile(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		String[] request = abacusNativeRequest.requestData.split("\\|");
		// Only the source must exist. The destination is resolved without a check.
		File source = existingFile(request[0]);
		FileUtils.moveFile(source, FileUtils.getCorrespondingFile(request[1]), false);
		if (source.isDirectory()) {
			// moveFile takes a folder's children only: the emptied folder goes too
			source.delete();
		}
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, "true");
	}

	/**
	 * [Request Data] directory path<br>
	 * [Response Data] the names in it, each Base64, "|"-separated
	 */
	public Runnable listFiles(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		// list() gives bare names, not paths. It returns null when the path is not a readable
		// directory, and that case answers an empty string.
		String[] names = existingFile(abacusNativeRequest.requestData.split("\\|")[0]).list();
		StringBuilder respond = new StringBuilder();
		if (names != null) {
			// Sorted by String order, so upper case comes before lower case: "B.txt" comes before
			// "a.txt".
			Arrays.sort(names);
			for (String name : names) {
				// The separator goes only between names, so a single name gives no "|" and an
				// empty folder gives "".
				if (respond.length() > 0) {
					respond.append("|");
				}
				// Each name is encoded on its own, and the Base64 alphabet has no "|", so a name
				// containing "|" cannot break the list.
				respond.append(Base64Coder.encodeString(name));
			}
		}
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, respond.toString());
	}

	/**
	 * [Request Data] path<br>
	 * [Response Data] Base64 canonical path
	 */
	public Runnable getFileCanonicalPath(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		// There is no existence check, so the standardized path of a file that does not exist yet
		// is answered too.
		String path = FileUtils.getStandardPath(FileUtils.getCorrespondingFile(abacusNativeRequest.requestData.split("\\|")[0]));
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, Base64Coder.encodeString(path));
	}

	/**
	 * [Request Data] path<br>
	 * [Response Data] size in bytes
	 */
	public Runnable getFileSize(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		File file = existingFile(abacusNativeRequest.requestData.split("\\|")[0]);
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, String.valueOf(file.length()));
	}

	//****************************************************************************************************
	//	Hand-offs to other applications
	//****************************************************************************************************

	/**
	 * [Request Data] path<br>
	 * [Response Data] "true" once a viewer was started
	 */
	public Runnable openFileWithDefaultApplication(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		File file = existingFile(abacusNativeRequest.requestData.split("\\|")[0]);
		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), mimeType == null ? "*/*" : mimeType);
		// The viewer is started in its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		abacusActivityHandler.startNewActivity(intent);
		// Answers as soon as the intent is handed over, not when the viewer closes.
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, "true");
	}

	/**
	 * [Request Data] "2" for an image, anything else for a video<br>
	 * [Response Data] Base64 path of the chosen file, sent when the chooser returns
	 */
	public Runnable openFileChooser(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		// Only the trimmed first field equal to the text of FILE_CHOOSER_IMAGE picks the image
		// chooser. Any other value, an empty one included, picks FILE_CHOOSER_FILE.
		int fileChooserMode = abacusNativeRequest.requestData.split("\\|")[0].trim().equals(String.valueOf(AbacusActivityHandler.FILE_CHOOSER_IMAGE))
				? AbacusActivityHandler.FILE_CHOOSER_IMAGE : AbacusActivityHandler.FILE_CHOOSER_FILE;
		abacusActivityHandler.openFileChooser(caller, abacusNativeRequest, fileChooserMode);
		// Returns null; the activity handler answers once the chooser returns.
		return null;
	}

	//****************************************************************************************************
	//	Settings and storage
	//****************************************************************************************************

	/**
	 * [Request Data] none<br>
	 * [Response Data] Base64 setting XML of the calling view, or the application's configuration
	 */
	public Runnable loadApplicationSetting(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		// The view mode comes from which WebView made the call. A mode with nothing stored falls
		// back to the application's configuration XML, which is rebuilt and encoded on every call.
		String setting = this.nativeViewApplicationSettingMap.get(getViewMode(abacusActivityHandler, caller));
		if (setting == null) {
			// An empty map leaves the configuration XML unchanged.
			setting = Base64Coder.encodeString(getDefaultApplicationSettingXML(new HashMap<String, String>()));
		}
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, setting);
	}

	/**
	 * The application's configuration XML with the given tags set to the given values.
	 */
	public String getDefaultApplicationSettingXML(HashMap<String, String> settingMap) {
		String xml = ApplicationSetting.getInstance().getOriginalXML();
		// With no configuration loaded, the base is empty and only the requested tags are
		// produced.
		if (xml == null) {
			xml = "";
		}
		for (String key : settingMap.keySet()) {
			String value = settingMap.get(key);
			// The key goes into the pattern unquoted, and DOTALL lets a value span lines. The
			// reluctant .*? stops at the first closing tag, and only the first occurrence is
			// replaced. For example, key appname with value Y turns "<a><appname>X</appname></a>"
			// into "<a><appname>Y</appname></a>".
			Matcher matcher = Pattern.compile("<" + key + ">.*?</" + key + ">", Pattern.DOTALL).matcher(xml);
			String element = "<" + key + ">" + value + "</" + key + ">";
			if (matcher.find()) {
				xml = xml.substring(0, matcher.start()) + element + xml.substring(matcher.end());
			} else {
				// Appended after everything else, including any root element's closing tag:
				// "<a></a>" becomes "<a></a><appname>Y</appname>".
				xml += element;
			}
		}
		return xml;
	}

	/**
	 * Returns the live map, so changes made by callers change what loadApplicationSetting answers.
	 */
	public HashMap<Integer, String> getNativeViewApplicationSettingMap() {
		return this.nativeViewApplicationSettingMap;
	}

	/**
	 * [Request Data] resource item name<br>
	 * [Response Data] the item's content
	 */
	public Runnable loadLocalResource(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		// The whole requestData is used, trimmed and not split on "|".
		String content = ResourceLogicController.getInstance().readResourceContent(abacusNativeRequest.requestData.trim());
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, content);
	}

	public Runnable setIsPublicMachine(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		// parseBoolean accepts "true" in any case; any other text, an empty one included, sets
		// false.
		ApplicationSetting.getInstance().setIsPublicMachine(Boolean.parseBoolean(abacusNativeRequest.requestData.split("\\|")[0].trim()));
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, "true");
	}

	public Runnable setDefaultLanguageUID(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		// Non-numeric input throws NumberFormatException to the caller.
		ApplicationSetting.getInstance().setDefaultLanguageUID(Integer.parseInt(abacusNativeRequest.requestData.split("\\|")[0].trim()));
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, "true");
	}

	public Runnable setUserToken(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		// The whole trimmed text becomes the token, with any "|" kept.
		ApplicationSetting.getInstance().setUserToken(abacusNativeRequest.requestData.trim());
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, "true");
	}

	public Runnable getUserToken(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, ApplicationSetting.getInstance().getUserToken());
	}

	/**
	 * [Request Data] key|value<br>
	 * [Response Data] "true"
	 */
	public Runnable setApplicationStorage(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		// A limit of 2 splits at the first "|" only, so the value may itself contain "|". "k|a|b"
		// stores "a|b" under "k", and "k" alone stores "".
		String[] request = abacusNativeRequest.requestData.split("\\|", 2);
		setApplicationStorageData(abacusActivityHandler, caller, request[0], request.length > 1 ? request[1] : "");
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, "true");
	}

	/**
	 * [Request Data] key<br>
	 * [Response Data] the stored value, "" when there is none
	 */
	public Runnable getApplicationStorage(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		// The key is trimmed here, while setApplicationStorage stores its key exactly as sent.
		String value = getApplicationStorageData(abacusActivityHandler, caller, abacusNativeRequest.requestData.trim());
		// A missing key and a stored empty value give the same answer.
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, value == null ? "" : value);
	}

	/**
	 * [Request Data] none<br>
	 * [Response Data] Base64 JSON object of every key and value
	 */
	public Runnable getAllApplicationStorage(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		// Gson writes the selected store as one JSON object, which is then Base64-encoded as
		// UTF-8.
		String json = new Gson().toJson(getStorage(abacusActivityHandler, caller));
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, Base64Coder.encodeString(json));
	}

	/**
	 * Uses the same store selection as the page handlers, so native code and a view's pages see
	 * the same values.
	 */
	public void setApplicationStorageData(AbacusActivityHandler abacusActivityHandler, WebView caller, String key, String value) {
		getStorage(abacusActivityHandler, caller).put(key, value);
	}

	public String getApplicationStorageData(AbacusActivityHandler abacusActivityHandler, WebView caller, String key) {
		return getStorage(abacusActivityHandler, caller).get(key);
	}

	//****************************************************************************************************
	//	Server transfers
	//****************************************************************************************************

	/**
	 * [Request Data] server address|request content<br>
	 * [Response Data] the server's answer
	 */
	public Runnable requestServer(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		String[] request = abacusNativeRequest.requestData.split("\\|");
		// The content is request[1] only, so content holding "|" is cut at it. A request without a
		// second field sends empty content to the address in request[0].
		String respond = HttpCommunicationManager.getInstance().sendRequestToServer(request.length > 1 ? request[1] : "", request[0],
				abacusActivityHandler.getCurrentSystemLanguageUID());
		// The server's text is trimmed before it reaches the page.
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, respond.trim());
	}

	/**
	 * [Request Data] progress message|server address|local path<br>
	 * [Response Data] Base64 path of the downloaded file
	 */
	public Runnable requestServerDownloadFile(ProgressHandler progressHandler, AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		String[] request = abacusNativeRequest.requestData.split("\\|");
		// The page is answered with the standardized form of this path, which may be spelled
		// differently from the path it sent.
		File destination = FileUtils.getCorrespondingFile(request[2]);
		HttpCommunicationManager.getInstance().sendRequestToServerDownloadFile(abacusActivityHandler, progressHandler, new ProgressStatusDelegate(), "", request[1],
				destination.getAbsolutePath(), abacusActivityHandler.getCurrentSystemLanguageUID());
		// The download has finished by this point. The returned Runnable closes the progress
		// dialog and then answers the page.
		return transferDone(abacusActivityHandler, caller, abacusNativeRequest, Base64Coder.encodeString(FileUtils.getStandardPath(destination)));
	}

	/**
	 * [Request Data] progress message|zip path|destination directory<br>
	 * [Response Data] Base64 path of the destination
	 */
	public Runnable extractZipFile(ProgressHandler progressHandler, AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		String[] request = abacusNativeRequest.requestData.split("\\|");
		// The page receives the path that unzip returns.
		String path = FileUtils.unzip(abacusActivityHandler, progressHandler, null, existingFile(request[1]), FileUtils.getCorrespondingFile(request[2]));
		return transferDone(abacusActivityHandler, caller, abacusNativeRequest, Base64Coder.encodeString(path));
	}

	/**
	 * [Request Data] progress message|file path|server address<br>
	 * [Response Data] the server's answer
	 */
	public Runnable sendFileToServer(ProgressHandler progressHandler, AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		String[] request = abacusNativeRequest.requestData.split("\\|");
		// request[1] is the file and request[2] the address. The file is resolved without an
		// existence check.
		String respond = HttpCommunicationManager.getInstance().sendFileToServer(abacusActivityHandler, progressHandler, FileUtils.getCorrespondingFile(request[1]),
				request[2], new HashMap<String, String>(), true, abacusActivityHandler.getCurrentSystemLanguageUID(), 0, 1);
		return transferDone(abacusActivityHandler, caller, abacusNativeRequest, respond.trim());
	}

	//****************************************************************************************************
	//	Native views and application control
	//****************************************************************************************************

	/**
	 * [Request Data] view mode|Base64 setting XML<br>
	 * [Response Data] "true"
	 */
	public Runnable setApplicationSettingForNativeView(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		String[] request = abacusNativeRequest.requestData.split("\\|");
		// Stored as received, still Base64, and replacing any earlier setting for the same mode. A
		// request without a second field throws ArrayIndexOutOfBoundsException.
		this.nativeViewApplicationSettingMap.put(Integer.parseInt(request[0].trim()), request[1].trim());
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, "true");
	}

	/**
	 * [Request Data] view mode<br>
	 * [Response Data] "true"
	 */
	public Runnable swapToNativeView(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		// The parsed mode goes straight to swapView, and no URL is loaded.
		return swapView(abacusActivityHandler, caller, abacusNativeRequest, Integer.parseInt(abacusNativeRequest.requestData.split("\\|")[0].trim()), null);
	}

	/**
	 * [Request Data] appname|domain of the module<br>
	 * [Response Data] "true"
	 */
	public Runnable setupModuleViewSetting(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		String[] request = abacusNativeRequest.requestData.split("\\|");
		HashMap<String, String> newSettingMap = new HashMap<String, String>();
		newSettingMap.put("appname", request[0].trim());
		// An empty or missing domain leaves any domain tag of the configuration as it is.
		if (request.length > 1 && !request[1].trim().equals("")) {
			newSettingMap.put("domain", request[1].trim());
		}
		// Replaces whatever was stored for the module view mode, including a setting from
		// setApplicationSettingForNativeView.
		this.nativeViewApplicationSettingMap.put(AbacusActivityHandler.MODULE_VIEW_MODE, Base64Coder.encodeString(getDefaultApplicationSettingXML(newSettingMap)));
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, "true");
	}

	/**
	 * [Request Data] module name, the folder of an installed module<br>
	 * [Response Data] "true" once its index page is loaded in the module view
	 */
	public Runnable showModuleView(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		// The page looked for is <resources directory>/<module name>/index.html, with the trimmed
		// name used as a folder name.
		File moduleIndex = new File(new File(ApplicationSetting.getInstance().getResourcesDirectory(), abacusNativeRequest.requestData.split("\\|")[0].trim()), "index.html");
		if (!moduleIndex.exists()) {
			// Checked before swapView is called, so a missing module throws without changing the
			// view.
			throw new Exception("The module is not installed !");
		}
		return swapView(abacusActivityHandler, caller, abacusNativeRequest, AbacusActivityHandler.MODULE_VIEW_MODE, "file://" + FileUtils.getUrlPath(moduleIndex));
	}

	public Runnable backToMainView(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		// Returns to the ISOLUTION_VIEW_MODE view; no URL is loaded.
		return swapView(abacusActivityHandler, caller, abacusNativeRequest, AbacusActivityHandler.ISOLUTION_VIEW_MODE, null);
	}

	/**
	 * [Request Data] module name|version|server address of the module zip<br>
	 * [Response Data] "true"
	 */
	public Runnable updateModule(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		String[] request = abacusNativeRequest.requestData.split("\\|");
		// The zip is named after the module, under the %TEMP% path that getCorrespondingFile
		// handles.
		File zipFile = FileUtils.getCorrespondingFile("%TEMP%" + request[0].trim() + ".zip");
		// No progress handler or delegate is passed, unlike requestServerDownloadFile.
		HttpCommunicationManager.getInstance().sendRequestToServerDownloadFile(abacusActivityHandler, null, null, "", request[2].trim(),
				zipFile.getAbsolutePath(), abacusActivityHandler.getCurrentSystemLanguageUID());
		// The finally block deletes the downloaded zip whether installation succeeds or throws. A
		// failed download throws before the try, so nothing is deleted in that case.
		try {
			installModule(abacusActivityHandler, request[0].trim(), request[1].trim(), zipFile);
		} finally {
			FileUtils.deleteFilesAndDirectories(zipFile);
		}
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, "true");
	}

	/**
	 * [Request Data] module name|version|path of a module zip on this device<br>
	 * [Response Data] "true"
	 */
	public Runnable updateNativeModule(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		String[] request = abacusNativeRequest.requestData.split("\\|");
		// The local zip is installed from where it is and left on the device.
		installModule(abacusActivityHandler, request[0].trim(), request[1].trim(), existingFile(request[2].trim()));
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, "true");
	}

	/**
	 * Opens this application's page in the store, as the bookshelf update does.
	 */
	public Runnable updateApplication(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		// Hands the whole call to the bookshelf handler, whose Runnable becomes the answer.
		return EBookNativeLogicController.getInstance().updateBookshelf(null, abacusActivityHandler, caller, abacusNativeRequest);
	}

	public Runnable restartApplication(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		// No callback is returned.
		abacusActivityHandler.restartApplication();
		return null;
	}

	public Runnable reloadApplication(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
		abacusActivityHandler.reloadApplication();
		return null;
	}

	public Runnable exitApp() throws Exception {
		// The process is killed only when the returned Runnable runs, so no answer reaches the
		// page.
		return new Runnable() {

			@Override
			public void run() {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		};
	}

	/**
	 * Forgets the native views' settings and the storage, as at a new start.
	 */
	public void clearAllSettings() {
		// Empties both stores and every view setting; ApplicationSetting values such as the user
		// token are not touched here.
		this.nativeViewApplicationSettingMap.clear();
		this.applicationStorage.clear();
		this.splitPaneApplicationStorage.clear();
	}

	//****************************************************************************************************
	//	Helpers
	//****************************************************************************************************
	private File existingFile(String path) throws Exception {
		File file = FileUtils.getCorrespondingFile(path);
		if (!file.exists()) {
			// The message carries the path as the page sent it, not the resolved one.
			throw new Exception("The file does not exist: " + path);
		}
		return file;
	}

	private HashMap<String, String> getStorage(AbacusActivityHandler abacusActivityHandler, WebView caller) {
		EBookPageView pageView = abacusActivityHandler.getEBookPageView();
		// WebViews are matched by identity. Only the three split-pane views of the e-book page use
		// the split store; every other caller uses the shared one.
		if (caller == pageView.getSplitPaneWebView() || caller == pageView.getSplitPaneToolsWebView() || caller == pageView.getSplitPaneTextSearchWebView()) {
			return this.splitPaneApplicationStorage;
		}
		return this.applicationStorage;
	}

	private int getViewMode(AbacusActivityHandler abacusActivityHandler, WebView caller) {
		// Checked in order, by identity. Any WebView matched by none of them counts as the e-book
		// page view, so a web view missing from this chain gets that view's setting.
		if (caller == abacusActivityHandler.getModuleWebView().getWebView()) {
			return AbacusActivityHandler.MODULE_VIEW_MODE;
		} else if (caller == abacusActivityHandler.getExerciseView().getWebView()) {
			return AbacusActivityHandler.EXERCISE_VIEW_MODE;
		} else if (caller == abacusActivityHandler.getMDMWebView().getWebView()) {
			return AbacusActivityHandler.MDM_VIEW_MODE;
		} else if (caller == abacusActivityHandler.getMainView().getWebView()) {
			return AbacusActivityHandler.ISOLUTION_VIEW_MODE;
		}
		return AbacusActivityHandler.EBOOK_PAGE_VIEW_MODE;
	}

	/**
	 * Turns to the view of viewMode with its orientation, loads url there when given, then
	 * answers "true" to the caller.
	 */
	private Runnable swapView(final AbacusActivityHandler abacusActivityHandler, final WebView caller, final AbacusNativeRequest abacusNativeRequest,
			final int viewMode, final String url) {
		// The orientation changes right away. The view swap, the URL load and the answer happen
		// only when the returned Runnable runs, in that order, so the page is answered after the
		// new view is shown.
		abacusActivityHandler.setOrientation(abacusActivityHandler.getViewOrientationMode(viewMode));
		final Runnable callBack = abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, "true");
		return new Runnable() {

			@Override
			public void run() {
				abacusActivityHandler.swapDisplayViewMode(viewMode);
				if (url != null) {
					// The URL always goes into the module web view, whatever viewMode is.
					abacusActivityHandler.getModuleWebView().getWebView().loadUrl(url);
				}
				callBack.run();
			}
		};
	}

	/**
	 * Closes the progress dialog, then answers the page.
	 */
	private Runnable transferDone(final AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest, String respond) {
		final Runnable callBack = abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, respond);
		return new Runnable() {

			@Override
			public void run() {
				// The dialog is closed before the answer runs.
				abacusActivityHandler.hideAllDialog();
				callBack.run();
			}
		};
	}

	/**
	 * Extracts a module zip into the resources directory and records its name and version in
	 * ModuleResources.xml.
	 */
	private void installModule(AbacusActivityHandler abacusActivityHandler, String moduleName, String version, File zipFile) throws Exception {
		File resourceDir = new File(ApplicationSetting.getInstance().getResourcesDirectory());
		// Extracted into <resources directory>/<module name>, the same folder that showModuleView
		// opens.
		FileUtils.unzip(abacusActivityHandler, null, null, zipFile, new File(resourceDir, moduleName));
		File record = new File(resourceDir, "ModuleResources.xml");
		String content = FileUtils.readFileContent(record);
		// Content without "<modules>" is replaced by an empty list, and its previous text is
		// dropped.
		if (!content.contains("<modules>")) {
			content = "<modules>\n</modules>\n";
		}
		String entry = "<module name=\"" + moduleName + "\" version=\"" + version + "\"/>";
		// The name is quoted, so its regex characters match literally. For example, with <module
		// name="math" version="1"/> recorded, updating math to 2 rewrites that entry in place. A
		// module not yet recorded is inserted before </modules>, indented by a tab.
		Matcher matcher = Pattern.compile("<module name=\"" + Pattern.quote(moduleName) + "\"[^>]*/>").matcher(content);
		if (matcher.find()) {
			content = content.substring(0, matcher.start()) + entry + content.substring(matcher.end());
		} else {
			// replace changes every "</modules>" in the text; a record with one list has one.
			content = content.replace("</modules>", "\t" + entry + "\n</modules>");
		}
		// The whole record is rewritten, not appended to.
		FileUtils.writeFileContent(record, content, false);
	}
}
