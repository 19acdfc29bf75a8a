/*
 * Runs one command from a WebView on the native side. run() matches the command string against a
 * fixed set of names and calls the WebViewLogicController method of the same name, passing the
 * activity handler, the calling WebView and the request. The Runnable that method returns, or an
 * ErrorDialogCallback wrapping any exception it throws, goes to the handler's
 * callBackToJavascript. An unrecognised command is raised as an exception, so it takes the same
 * error path as a failing controller call.
 */
package hk.com.torvoria.android.lib.data;

import android.webkit.WebView;

import hk.com.torvoria.android.lib.AbacusActivityHandler;
import hk.com.torvoria.android.lib.ErrorDialogCallback;
import hk.com.torvoria.android.lib.logic.WebViewLogicController;

public class DynamicNativeTask implements Runnable
{
	private final AbacusNativeRequest abacusNativeRequest;
	private final AbacusActivityHandler abacusActivityHandler;
	private final WebView caller;
	private final String command;

	public DynamicNativeTask( final AbacusActivityHandler abacusActivityHandler, final WebView caller, final String command, final AbacusNativeRequest abacusNativeRequest )
	{
		this.abacusActivityHandler = abacusActivityHandler;
		this.caller = caller;
		this.command = command;
		this.abacusNativeRequest = abacusNativeRequest;		
	}

	@Override
	public void run()
	{
		// Stays null only if the chosen controller method returns null, and that null is passed on
		// to callBackToJavascript as it is.
		Runnable callBack = null;

		try
		{
			// Matching is exact and case-sensitive. A null command makes this call throw
			// NullPointerException, which the catch below turns into an error callback.
			if( command.equals( "setApplicationSettingForNativeView" ) )
			{
				callBack = WebViewLogicController.getInstance().setApplicationSettingForNativeView( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}
			
			else if( command.equals( "swapToNativeView" ) )
			{
				callBack = WebViewLogicController.getInstance().swapToNativeView( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}
			
			else if( command.equals( "setupModuleViewSetting" ) )
			{
				callBack = WebViewLogicController.getInstance().setupModuleViewSetting( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}
			
			else if( command.equals( "showModuleView" ) )
			{
				callBack = WebViewLogicController.getInstance().showModuleView( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}
			
			else if( command.equals( "backToMainView" ) )
			{
				callBack = WebViewLogicController.getInstance().backToMainView( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}
			
			else if( command.equals( "updateModule" ) )
			{
				callBack = WebViewLogicController.getInstance().updateModule( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}
			
			else if( command.equals( "updateNativeModule" ) )
			{
				callBack = WebViewLogicController.getInstance().updateNativeModule( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}
			
			else if( command.equals( "setUserToken" ) )
			{
				callBack = WebViewLogicController.getInstance().setUserToken( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}
			
			else if( command.equals( "getUserToken" ) )
			{
				callBack = WebViewLogicController.getInstance().getUserToken( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}
			
			else if( command.equals( "restartApplication" ) )
			{
				callBack = WebViewLogicController.getInstance().restartApplication( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}
			
			else if( command.equals( "reloadApplication" ) )
			{
				callBack = WebViewLogicController.getInstance().reloadApplication( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}
			
			else
			{
				// For example, "showModule" does not match "showModuleView" under equals, so it
				// ends here rather than in that branch.
				throw new Exception( "No Suitable Commands is found !" );
			}
		}
		catch( Exception e )
		{
			// Replaces whatever callBack held, so a failing controller call still yields exactly
			// one callback, built from the exception and the handler.
			callBack = new ErrorDialogCallback(e, this.abacusActivityHandler);
		}
		
		// Sits outside the try, so it runs once per run() whether a branch succeeded, threw, or no
		// command matched.
		this.abacusActivityHandler.callBackToJavascript( callBack );
	}	
}
