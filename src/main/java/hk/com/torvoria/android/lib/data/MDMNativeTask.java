/*
 * Runnable that dispatches one named MDM command to the matching MDMLogicController method, then
 * hands the Runnable that method returns to the activity handler for delivery to JavaScript. The
 * command, caller WebView and request are fixed at construction, so each instance runs one
 * command.
 */
package hk.com.torvoria.android.lib.data;

import android.webkit.WebView;

import hk.com.torvoria.android.lib.AbacusActivityHandler;
import hk.com.torvoria.android.lib.ErrorDialogCallback;
import hk.com.torvoria.android.lib.logic.MDMLogicController;

public class MDMNativeTask implements Runnable{
	private final AbacusActivityHandler abacusActivityHandler;
	private final WebView caller;
	private final String command;
	private final AbacusNativeRequest abacusNativeRequest;

	public MDMNativeTask(AbacusActivityHandler abacusActivityHandler, WebView caller, String command, AbacusNativeRequest abacusNativeRequest){
		this.command = command;
		this.abacusNativeRequest = abacusNativeRequest;
		this.abacusActivityHandler = abacusActivityHandler;
		this.caller = caller;
	}
	
	/**
	 * callBackToJavascript is called once on every run: a known command passes the controller's
	 * callback, while an unknown name or any exception from the controller becomes an
	 * ErrorDialogCallback.
	 */
	public void run(){
		Runnable callBack;
		try{
			// Switching on a null command throws a NullPointerException, which the catch also
			// turns into an error callback.
			switch (command){
				case "getMDMStatus" :
					callBack = MDMLogicController.getInstance().getMDMStatus(abacusActivityHandler, caller, abacusNativeRequest);
					break;
				case "setMDMStatus" :
					callBack = MDMLogicController.getInstance().setMDMStatus(abacusActivityHandler, caller, abacusNativeRequest);
					break;
				case "setStudentSynchronized" :
					callBack = MDMLogicController.getInstance().setStudentSynchronized(abacusActivityHandler, caller, abacusNativeRequest);
					break;
				case "setMDMViewVisible" :
					callBack = MDMLogicController.getInstance().setMDMViewVisible(abacusActivityHandler, caller, abacusNativeRequest);
					break;
				case "setExchangeDataHandler" :
					callBack = MDMLogicController.getInstance().setExchangeDataHandler(abacusActivityHandler, caller, abacusNativeRequest);
					break;
				case "clearExchangeDataHandler" :
					callBack = MDMLogicController.getInstance().clearExchangeDataHandler(abacusActivityHandler, caller, abacusNativeRequest);
					break;
				case "noticeExchangeDataHandler" :
					callBack = MDMLogicController.getInstance().noticeExchangeDataHandler(abacusActivityHandler, caller, abacusNativeRequest);
					break;
				default:
					throw new Exception("No Suitable Commands is found !");	
			}
		}catch(Exception e){
			callBack = new ErrorDialogCallback(e, abacusActivityHandler);
		}
		abacusActivityHandler.callBackToJavascript(callBack);
	}
}
