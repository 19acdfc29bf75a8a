/*
 * Runnable that forwards one sound command to the SoundLogicController singleton. Commands that
 * return a callback have it passed back to JavaScript through the activity handler, while pause,
 * play and stop return nothing, so on success they send no reply.
 */
package hk.com.torvoria.android.lib.data;

import android.webkit.WebView;

import hk.com.torvoria.android.lib.AbacusActivityHandler;
import hk.com.torvoria.android.lib.ErrorDialogCallback;
import hk.com.torvoria.android.lib.logic.SoundLogicController;

public class SoundLogicNativeTask implements Runnable{
	private final AbacusActivityHandler abacusActivityHandler;
	private final WebView caller;
	private final String command;
	private final AbacusNativeRequest abacusNativeRequest;
	
	public SoundLogicNativeTask(AbacusActivityHandler abacusActivityHandler, WebView caller, String command, AbacusNativeRequest abacusNativeRequest){
		this.command = command;
		this.abacusNativeRequest = abacusNativeRequest;
		this.abacusActivityHandler = abacusActivityHandler;
		this.caller = caller;
	}
	
	public void run(){
		// Starts as null because three commands never assign it; the check before sending skips
		// them.
		Runnable callBack = null;
		
		try{
			if(command.equals("prepareSound")){
				callBack = SoundLogicController.getInstance().prepareSound(abacusActivityHandler, caller, abacusNativeRequest);
			}else if(command.equals("pauseSound")){
				SoundLogicController.getInstance().pauseSound();
			}else if(command.equals("playSound")){
				SoundLogicController.getInstance().playSound();
			}else if(command.equals("stopSound")){
				SoundLogicController.getInstance().stopSound();
			}else if(command.equals("startRecording")){
				callBack = SoundLogicController.getInstance().startRecording(abacusActivityHandler, caller, abacusNativeRequest);
			}else if(command.equals("stopRecording")){
				callBack = SoundLogicController.getInstance().stopRecording(abacusActivityHandler, caller, abacusNativeRequest);
			}else{
				throw new Exception("No Suitable Commands is found !");	
			}
		}catch(Exception e){
			// A failure in any command, including the three with no reply, still sends an error
			// callback.
			callBack = new ErrorDialogCallback(e, abacusActivityHandler);
		}
		if(callBack != null)
			abacusActivityHandler.callBackToJavascript(callBack);
	}
}
