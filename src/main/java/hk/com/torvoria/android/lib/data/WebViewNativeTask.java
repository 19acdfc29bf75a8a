/*
 * Runs one JavaScript-to-native request: the command name picks a WebViewLogicController method,
 * which receives the activity handler, the calling WebView and the request, and returns a
 * Runnable. Whatever Runnable results, or an ErrorDialogCallback when dispatch throws, is handed
 * to AbacusActivityHandler.callBackToJavascript as the last step of run.
 */
package hk.com.torvoria.android.lib.data;

import android.webkit.WebView;

import hk.com.torvoria.android.lib.AbacusActivityHandler;
import hk.com.torvoria.android.lib.ErrorDialogCallback;
import hk.com.torvoria.android.lib.logic.WebViewLogicController;

public class WebViewNativeTask implements Runnable {
	
	private final WebView caller;
	private final AbacusActivityHandler abacusActivityHandler;
	private final AbacusNativeRequest abacusNativeRequest;
	private final String command;
	
	/**
	 * command is matched by exact, case-sensitive equals against fixed names; abacusNativeRequest
	 * is passed unchanged to the chosen controller method.
	 */
	public WebViewNativeTask(AbacusActivityHandler abacusActivityHandler, WebView caller, String command, AbacusNativeRequest abacusNativeRequest){
		this.command = command;
		this.abacusNativeRequest = abacusNativeRequest;
		this.abacusActivityHandler = abacusActivityHandler;
		this.caller = caller;
	}
	
	@Override
	public void run() {
		// Stays null for the commands that have empty branches, and that null is what gets passed
		// on at the end of run.
		Runnable callBack = null;
		try{
			// The controller singleton is fetched again in each branch and the first matching name
			// wins. A null command makes this first equals throw NullPointerException, which the
			// catch below turns into an error callback.
			if(command.equals("loadApplicationSetting")){
				callBack = WebViewLogicController.getInstance().loadApplicationSetting(abacusActivityHandler, caller, abacusNativeRequest);
			}else if(command.equals("loadLocalResource")){
				callBack = WebViewLogicController.getInstance().loadLocalResource(abacusActivityHandler, caller, abacusNativeRequest);
			}else if(command.equals("showLoading")){
				callBack = WebViewLogicController.getInstance().showLoading(abacusActivityHandler, caller, abacusNativeRequest);
			}else if(command.equals("showConfirm")){
				callBack = WebViewLogicController.getInstance().showConfirm(abacusActivityHandler, caller, abacusNativeRequest);
			}else if(command.equals("showPrompt")){
				callBack = WebViewLogicController.getInstance().showPrompt(abacusActivityHandler, caller, abacusNativeRequest);
			}else if (command.equals("showAlertWithCallBack")){
				callBack = WebViewLogicController.getInstance().showAlertWithCallBack(abacusActivityHandler, caller, abacusNativeRequest);
			}else if(command.equals("showOptionDialog")){
				callBack = WebViewLogicController.getInstance().showOptionDialog(abacusActivityHandler, caller, abacusNativeRequest);
			}else if(command.equals("hideLoading")){
				callBack = WebViewLogicController.getInstance().hideLoading(abacusActivityHandler, caller, abacusNativeRequest);
			}else if(command.equals("requestServer")){
				callBack = WebViewLogicController.getInstance().requestServer(abacusActivityHandler, caller, abacusNativeRequest);
			}else if(command.equals("exitApp")){
				// exitApp is the only dispatched command that ignores the handler, the WebView and
				// the request.
				callBack = WebViewLogicController.getInstance().exitApp();
			}else if(command.equals("readFile")){
				callBack = WebViewLogicController.getInstance().readFile(abacusActivityHandler, caller, abacusNativeRequest);
			}else if(command.equals("writeFile")){
				callBack = WebViewLogicController.getInstance().writeFile(abacusActivityHandler, caller, abacusNativeRequest);
			}else if(command.equals("deleteFile")){
				callBack = WebViewLogicController.getInstance().deleteFile(abacusActivityHandler, caller, abacusNativeRequest);
			}else if(command.equals("getFileCanonicalPath")){
				callBack = WebViewLogicController.getInstance().getFileCanonicalPath(abacusActivityHandler, caller, abacusNativeRequest);
			}else if(command.equals("getFileSize")){
				callBack = WebViewLogicController.getInstance().getFileSize(abacusActivityHandler, caller, abacusNativeRequest);
			}else if(command.equals("openFileWithDefaultApplication")){
				callBack = WebViewLogicController.getInstance().openFileWithDefaultApplication(abacusActivityHandler, caller, abacusNativeRequest);
			}else if(command.equals("openFileForceWithDefaultApplication")){
				// Both the plain and the Force command names call openFileWithDefaultApplication
				// with the same arguments, so they behave identically here.
				callBack = WebViewLogicController.getInstance().openFileWithDefaultApplication(abacusActivityHandler, caller, abacusNativeRequest);
			}else if(command.equals("setIsPublicMachine")){
				callBack = WebViewLogicController.getInstance().setIsPublicMachine(abacusActivityHandler, caller, abacusNativeRequest);
			}else if(command.equals("setDefaultLanguageUID")){
				callBack = WebViewLogicController.getInstance().setDefaultLanguageUID(abacusActivityHandler, caller, abacusNativeRequest);
			}else if(command.equals("setApplicationStorage")){
				callBack = WebViewLogicController.getInstance().setApplicationStorage(abacusActivityHandler, caller, abacusNativeRequest);
			}else if(command.equals("getApplicationStorage")){
				callBack = WebViewLogicController.getInstance().getApplicationStorage(abacusActivityHandler, caller, abacusNativeRequest);
			}else if(command.equals("getAllApplicationStorage")){
				callBack = WebViewLogicController.getInstance().getAllApplicationStorage(abacusActivityHandler, caller, abacusNativeRequest);
			}else if(command.equals("updateApplication")){
				callBack = WebViewLogicController.getInstance().updateApplication(abacusActivityHandler, caller, abacusNativeRequest);
			}else if(command.equals("openFileChooser")){
				callBack = WebViewLogicController.getInstance().openFileChooser(abacusActivityHandler, caller, abacusNativeRequest);
			}else if(command.equals("copyFile")){
				callBack = WebViewLogicController.getInstance().copyFile(abacusActivityHandler, caller, abacusNativeRequest);
			}else if(command.equals("existFile")){
				callBack = WebViewLogicController.getInstance().existFile(abacusActivityHandler, caller, abacusNativeRequest);
			}else if(command.equals("sameFile")){
				callBack = WebViewLogicController.getInstance().sameFile(abacusActivityHandler, caller, abacusNativeRequest);
			}else if(command.equals("renameFile")){
				callBack = WebViewLogicController.getInstance().renameFile(abacusActivityHandler, caller, abacusNativeRequest);
			}else if(command.equals("listFiles")){
				// listFiles is the last command with a controller call; the seven names after it
				// are accepted but run nothing.
				callBack = WebViewLogicController.getInstance().listFiles(abacusActivityHandler, caller, abacusNativeRequest);
			}else if(command.equals("setIsDragMainWindowMove")){
				
			}else if(command.equals("resizeApp")){
				
			}else if(command.equals("openDirectoryChooser")){
				
			}else if(command.equals("renewLock")){
				
			}else if(command.equals("wavFileParse")){
				
			}else if(command.equals("createProcess")){
				
			}else if(command.equals("printHTML")){
				
			}else{
				// Reached only for names matching no branch; throwing here routes unknown commands
				// through the same error callback as failures inside controller methods.
				throw new Exception("No Suitable Commands is found !");
			}
		}catch(Exception ex){
			// Any Exception from dispatch or from the controller method replaces callBack, so a
			// failure yields an ErrorDialogCallback built from the exception and the handler
			// instead of propagating out of run.
			callBack = new ErrorDialogCallback(ex, abacusActivityHandler);
		}
		
		// Called exactly once per run, after the try, so successes, no-op commands and failures
		// all end here; callBack may be null for the no-op commands.
		this.abacusActivityHandler.callBackToJavascript(callBack);
	}

}
