/*
 * Dispatches download and bookshelf commands that report progress. run() matches the command name
 * and calls the EBookNativeLogicController method of the same name with the ProgressHandler first,
 * then the activity handler, the calling WebView and the request. The callback that reaches
 * callBackToJavascript is one of three: the returned Runnable, null for the three accepted
 * no-action names, or an ErrorDialogCallback built from any exception.
 */
package hk.com.torvoria.android.lib.data;

import android.webkit.WebView;

import hk.com.torvoria.android.lib.AbacusActivityHandler;
import hk.com.torvoria.android.lib.ErrorDialogCallback;
import hk.com.torvoria.android.lib.logic.EBookNativeLogicController;

public class EBookProgressNativeTask implements Runnable
{
	private final AbacusNativeRequest abacusNativeRequest;
	private final AbacusActivityHandler abacusActivityHandler;
	/**
	 * The one field the other dispatchers lack. It is passed to every controller call here and
	 * never used by run() itself.
	 */
	private final ProgressHandler progressHandler;
	private final WebView caller;
	private final String command;

	public EBookProgressNativeTask( final ProgressHandler progressHandler, final AbacusActivityHandler abacusActivityHandler, final WebView caller, final String command, final AbacusNativeRequest abacusNativeRequest )
	{
		this.command = command;
		this.abacusNativeRequest = abacusNativeRequest;
		this.abacusActivityHandler = abacusActivityHandler;
		this.progressHandler = progressHandler;
		this.caller = caller;
	}

	@Override
	public void run()
	{
		// Remains null for downloadBookContentForEditor, uploadBookZipToServerForEditor and
		// importBookFromUSB, which reach no controller method.
		Runnable callBack = null;

		try
		{
			if( command.equals( "downloadBookContent" ) )
			{
				callBack = EBookNativeLogicController.getInstance().downloadBookContent( this.progressHandler, this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}

			else if( command.equals( "downloadBookPatch" ) )
			{
				callBack = EBookNativeLogicController.getInstance().downloadBookPatch( this.progressHandler, this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}

			else if( command.equals( "updateBookshelf" ) )
			{
				callBack = EBookNativeLogicController.getInstance().updateBookshelf( this.progressHandler, this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}

			else if( command.equals( "downloadBookContentByDashboardMode" ) )
			{
				callBack = EBookNativeLogicController.getInstance().downloadBookContentByDashboardMode( this.progressHandler, this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}

			else if( command.equals( "downloadBookContentForEditor" ) || command.equals( "uploadBookZipToServerForEditor" ) || command.equals( "importBookFromUSB" ) )
			{
				// Known commands with no native action; a null callback is passed on
			}

			else
			{
				// An empty, misspelled or differently cased name ends here and becomes an error
				// callback rather than a null one.
				throw new Exception( "No Suitable Commands is found !" );
			}
		}
		catch( Exception e )
		{
			callBack = new ErrorDialogCallback( e, this.abacusActivityHandler );
		}

		this.abacusActivityHandler.callBackToJavascript( callBack );
	}
}
