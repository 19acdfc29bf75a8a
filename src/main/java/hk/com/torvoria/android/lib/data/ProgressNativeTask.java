/*
 * Runnable that routes one of three commands to the WebViewLogicController method of the same
 * name, passing along the ProgressHandler so the controller can report progress, then sends the
 * returned callback through the activity handler.
 */
package hk.com.torvoria.android.lib.data;

import android.webkit.WebView;

import hk.com.torvoria.android.lib.AbacusActivityHandler;
import hk.com.torvoria.android.lib.ErrorDialogCallback;
import hk.com.torvoria.android.lib.logic.WebViewLogicController;

public class ProgressNativeTask implements Runnable{
	private final ProgressHandler progressHandler;
	private final AbacusActivityHandler abacusActivityHandler;
	private final WebView caller;
	private final String command;
	private final AbacusNativeRequest abacusNativeRequest;

	public ProgressNativeTask(ProgressHandler progressHandler, AbacusActivityHandler abacusActivityHandler, WebView caller, String command, AbacusNativeRequest abacusNativeRequest){
		this.command = command;
		this.abacusNativeRequest = abacusNativeRequest;
		this.abacusActivityHandler = abacusActivityHandler;
		this.progressHandler = progressHandler;
		this.caller = caller;
	}
	
	public void run(){
		Runnable callBack;
		try{
			// Commands are compared with equals, so a null command throws here and ends as an
			// ErrorDialogCallback, like an unknown one.
			if(command.equals("requestServerDownloadFile")){
				callBack = WebViewLogicController.getInstance().requestServerDownloadFile(progressHandler, abacusActivityHandler, caller, abacusNativeRequest);
			}else if(command.equals("extractZipFile")){
				callBack = WebViewLogicController.getInstance().extractZipFile(progressHandler, abacusActivityHandler, caller, abacusNativeRequest);
			}else if(command.equals("sendFileToServer")){
				callBack = WebViewLogicController.getInstance().sendFileToServer(progressHandler, abacusActivityHandler, caller, abacusNativeRequest);
			}else{
				throw new Exception("No Suitable Commands is found !");
			}
		}catch(Exception e){
			callBack = new ErrorDialogCallback(e, abacusActivityHandler);
		}
		abacusActivityHandler.callBackToJavascript(callBack);
	}
}
