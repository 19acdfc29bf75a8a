/*
 * Dispatches one e-book command from a WebView to the EBookNativeLogicController singleton. run()
 * walks an if/else chain of command names and calls the controller method of the same name with
 * the activity handler, the calling WebView and the request, then hands the returned Runnable to
 * the handler's callBackToJavascript. A group of recognised names has no native action and passes
 * a null callback on. Any other string throws, and the catch turns that, or any controller
 * exception, into an ErrorDialogCallback. The callback is delivered after the try, so success and
 * failure share one exit.
 */
package hk.com.torvoria.android.lib.data;

import android.webkit.WebView;

import hk.com.torvoria.android.lib.AbacusActivityHandler;
import hk.com.torvoria.android.lib.ErrorDialogCallback;
import hk.com.torvoria.android.lib.logic.EBookNativeLogicController;

/**
 * Holds a single command with the handler, WebView and request it needs. All four fields are final
 * and set only in the constructor, so every call to run() reads the same values.
 */
public class EBookLogicNativeTask implements Runnable
{
	/**
	 * Passed untouched to every controller method except backToContent, which receives only the
	 * handler and the WebView.
	 */
	private final AbacusNativeRequest abacusNativeRequest;
	/**
	 * Used as an argument to the controller call, as the target of callBackToJavascript, and as
	 * the second argument of ErrorDialogCallback on failure.
	 */
	private final AbacusActivityHandler abacusActivityHandler;
	/**
	 * The WebView that issued the command, forwarded as is to whichever controller method the
	 * command selects.
	 */
	private final WebView caller;
	/**
	 * Compared with String.equals, so it must match a branch name exactly, including case and any
	 * V3 suffix.
	 */
	private final String command;

	public EBookLogicNativeTask( final AbacusActivityHandler abacusActivityHandler, final WebView caller, final String command, final AbacusNativeRequest abacusNativeRequest )
	{
		this.command = command;
		this.abacusNativeRequest = abacusNativeRequest;
		this.abacusActivityHandler = abacusActivityHandler;
		this.caller = caller;
	}

	@Override
	public void run()
	{
		// Left null for the no-action commands and for any controller method that returns null,
		// and callBackToJavascript receives that null.
		Runnable callBack = null;
		
		try
		{
			// Branches are tried from top to bottom and stop at the first match. Since all names
			// are distinct, the order changes only how many comparisons are made:
			// "setupStrokeData" matches on the 45th test, and an unknown string is tested against
			// all 56 names before the exception.
			if( command.equals( "findOfflineBookByGradeUIDSubjectUID" ) )
			{
				// getInstance() is called afresh in each branch, so each dispatch goes to whatever
				// instance the controller returns at that moment.
				callBack = EBookNativeLogicController.getInstance().findOfflineBookByGradeUIDSubjectUID( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}

			else if( command.equals( "loadSectionIFrameHTML" ) )
			{
				callBack = EBookNativeLogicController.getInstance().loadSectionIFrameHTML( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}

			else if( command.equals( "loadSpreadPageIFrameHTML" ) )
			{
				callBack = EBookNativeLogicController.getInstance().loadSpreadPageIFrameHTML( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}

			else if( command.equals( "checkRequireUpdateBookContent" ) )
			{
				callBack = EBookNativeLogicController.getInstance().checkRequireUpdateBookContent( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}
			
			else if( command.equals( "copyOnPageFile" ) )
			{
				callBack = EBookNativeLogicController.getInstance().copyOnPageFile( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}

			else if( command.equals( "checkSectionPathExists" ) )
			{
				callBack = EBookNativeLogicController.getInstance().checkSectionPathExists( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}

			else if( command.equals( "validateEBook" ) )
			{
				callBack = EBookNativeLogicController.getInstance().validateEBook( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}

			else if( command.equals( "getOfflineBookByBookUID" ) )
			{
				callBack = EBookNativeLogicController.getInstance().getOfflineBookByBookUID( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}

			else if( command.equals( "setNativeButtonsVisible" ) )
			{
				callBack = EBookNativeLogicController.getInstance().setNativeButtonsVisible( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}

			else if( command.equals( "showEBookPage" ) )
			{
				// The plain and V3 names are separate branches bound to separate controller
				// methods, so "showEBookPage" never reaches showEBookPageV3, and the reverse holds
				// too.
				callBack = EBookNativeLogicController.getInstance().showEBookPage( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}

			else if( command.equals( "showEBookSplitPane" ) )
			{
				callBack = EBookNativeLogicController.getInstance().showEBookSplitPane( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}

			else if( command.equals( "validateSplitPaneView" ) )
			{
				callBack = EBookNativeLogicController.getInstance().validateSplitPaneView( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}

			else if( command.equals( "loadHtmlPane" ) )
			{
				callBack = EBookNativeLogicController.getInstance().loadHtmlPane( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}

			else if( command.equals( "loadToolsUI" ) )
			{
				callBack = EBookNativeLogicController.getInstance().loadToolsUI( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}

			else if( command.equals( "loadNativeToolsUI" ) )
			{
				callBack = EBookNativeLogicController.getInstance().loadNativeToolsUI( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}

			else if( command.equals( "setNativeToolsPosition" ) )
			{
				callBack = EBookNativeLogicController.getInstance().setNativeToolsPosition( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}

			else if( command.equals( "setNativeToolsVisible" ) )
			{
				callBack = EBookNativeLogicController.getInstance().setNativeToolsVisible( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}

			else if( command.equals( "noticeDataExchangeHandler" ) )
			{
				callBack = EBookNativeLogicController.getInstance().noticeDataExchangeHandler( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}

			else if( command.equals( "loadToolsLibrary" ) )
			{
				callBack = EBookNativeLogicController.getInstance().loadToolsLibrary( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}

			else if( command.equals( "backToContent" ) )
			{
				// Unlike every other branch here, this one passes no request, so anything the
				// request carries is ignored for this command.
				callBack = EBookNativeLogicController.getInstance().backToContent( this.abacusActivityHandler, this.caller );
			}

			else if( command.equals( "deleteStudentBook" ) )
			{
				callBack = EBookNativeLogicController.getInstance().deleteStudentBook( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}
			
			else if( command.equals( "openECube" ) )
			{
				callBack = EBookNativeLogicController.getInstance().openECube( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}

			else if( command.equals( "showExerciseView" ) )
			{
				callBack = EBookNativeLogicController.getInstance().showExerciseView( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}

			else if( command.equals( "setupExerciseViewSetting" ) )
			{
				callBack = EBookNativeLogicController.getInstance().setupExerciseViewSetting( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}

			else if( command.equals( "setMobileMultipleTouchEnable" ) )
			{
				callBack = EBookNativeLogicController.getInstance().setMobileMultipleTouchEnable( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}
			
			else if( command.equals( "showTextSearchView" ) )
			{
				callBack = EBookNativeLogicController.getInstance().showTextSearchView( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}

			else if( command.equals( "hideTextSearchView" ) )
			{
				callBack = EBookNativeLogicController.getInstance().hideTextSearchView( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}
			
			else if( command.equals( "setupTextSearchSetting" ) )
			{
				callBack = EBookNativeLogicController.getInstance().setupTextSearchSetting( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}
			else if( command.equals( "clearBookShelfSetting" ) )
			{
				callBack = EBookNativeLogicController.getInstance().clearBookShelfSetting( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}
			
			else if( command.equals( "saveDrawing" ) )
			{
				callBack = EBookNativeLogicController.getInstance().saveDrawing( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}

			else if( command.equals( "setupLocalStoragePath" ) )
			{
				callBack = EBookNativeLogicController.getInstance().setupLocalStoragePath( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}
			
			else if( command.equals( "restoreLocalStoragePath" ) )
			{
				callBack = EBookNativeLogicController.getInstance().restoreLocalStoragePath( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}
			else if( command.equals( "showEBookPageV3" ) )
			{
				// First of the V3 branches. Each passes the same three arguments as its older
				// counterpart and differs only in the controller method reached.
				callBack = EBookNativeLogicController.getInstance().showEBookPageV3( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}
			else if( command.equals( "loadSectionIFrameHTMLV3" ) )
			{
				callBack = EBookNativeLogicController.getInstance().loadSectionIFrameHTMLV3( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}
			else if( command.equals( "showEBookSplitPaneDirectlyV3" ) )
			{
				callBack = EBookNativeLogicController.getInstance().showEBookSplitPaneDirectlyV3( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}
			else if( command.equals( "showEBookSplitPaneV3" ) )
			{
				callBack = EBookNativeLogicController.getInstance().showEBookSplitPaneV3( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}
			else if( command.equals( "validateSplitPaneViewV3" ) )
			{
				callBack = EBookNativeLogicController.getInstance().validateSplitPaneViewV3( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}
			else if( command.equals( "isSplitPaneShown" ) )
			{
				callBack = EBookNativeLogicController.getInstance().isSplitPaneShown( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}
			
			else if( command.equals( "setSplitPaneRatio" ) )
			{
				callBack = EBookNativeLogicController.getInstance().setSplitPaneRatio( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}
			
			else if( command.equals( "showTextSearchViewV3" ) )
			{
				callBack = EBookNativeLogicController.getInstance().showTextSearchViewV3( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}
			
			else if( command.equals( "hideTextSearchViewV3" ) )
			{
				callBack = EBookNativeLogicController.getInstance().hideTextSearchViewV3( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}
			
			else if( command.equals( "setupTextSearchSettingV3" ) )
			{
				callBack = EBookNativeLogicController.getInstance().setupTextSearchSettingV3( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}
			
			else if( command.equals( "loadNativeToolsUIV3" ) )
			{
				callBack = EBookNativeLogicController.getInstance().loadNativeToolsUIV3( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}
			
			else if( command.equals( "setupExerciseViewSettingV3" ) )
			{
				callBack = EBookNativeLogicController.getInstance().setupExerciseViewSettingV3( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}
			
			else if( command.equals( "setupStrokeData" ) )
			{
				// Last command with a native action. The names tested after it are accepted but
				// call nothing, so callBack keeps its initial null.
				callBack = EBookNativeLogicController.getInstance().setupStrokeData( this.abacusActivityHandler, this.caller, abacusNativeRequest );
			}
			
			else if( command.equals( "executeTeacherResourceExportImport" ) || command.equals( "countStepsForETextBook" ) || command.equals( "saveBook" ) 
					|| command.equals( "importBookResources" ) || command.equals( "exportBookResources" ) || command.equals( "loginModeVerifyEBook" ) 
					|| command.equals( "importSectionResources" ) || command.equals( "exportSectionResources" ) || command.equals( "importActivityResources" ) 
					|| command.equals( "importSingleStep" ) || command.equals( "setupNativePageMode" ) )
			{
				// Known commands with no native action; a null callback is passed on
			}

			else
			{
				// Reached only by names absent from both the dispatch branches and the no-action
				// list, including an empty command string.
				throw new Exception( "No Suitable Commands is found !" );
			}
		}
		catch( Exception e )
		{
			// Also catches the NullPointerException from a null command and any exception thrown
			// inside a controller method, in which case callBack was never assigned.
			callBack = new ErrorDialogCallback( e, this.abacusActivityHandler );
		}
		
		// Runs once per run() after the try/catch, so the handler receives a callback, possibly
		// null, on success, on an unknown command and on a controller exception alike.
		this.abacusActivityHandler.callBackToJavascript( callBack );
	}
}
