/*
 * Drives the dialog page as the app's pages do. A command from the main page is shown on the
 * dialog page, then a click is sent back from the dialog page, and the answer is read from the
 * main page's nativeCallBack. The mark taken before each command keeps answerAfter from finding an
 * earlier answer still among the main page's URLs.
 */
package hk.com.torvoria.android.lib;

import static org.junit.Assert.assertEquals;

import android.webkit.WebView;

import hk.com.torvoria.android.lib.data.Base64Coder;

import org.junit.Test;

/** Dialogs for pages; the clicks come back from the dialog page. */
public class DialogsTest extends AppTestBase {

	@Test
	public void dialogsAnswerThePageWithTheClickedButton() throws Exception {
		startToPage();
		WebView main = activity.getMainView().getWebView();
		WebView dialog = dialogView();

		int mark = urls(main).size();
		command(main, "showConfirm", "Delete the note?|Delete|Keep");
		assertEquals("Delete the note?|Delete|Keep", dialogShown("showConfirm"));
		// The click sends the index of the button, so index 1 ("Keep") answers "false" and index 0
		// answers "true".
		command(dialog, "WindowDialog:confirmButtonClicked", "1");
		assertEquals("false", answerAfter(main, mark));
		mark = urls(main).size();
		command(main, "showConfirm", "Delete the note?");
		// When only a message is given, the dialog is shown with Yes and No buttons.
		assertEquals("Delete the note?|Yes|No", dialogShown("showConfirm"));
		command(dialog, "WindowDialog:confirmButtonClicked", "0");
		assertEquals("true", answerAfter(main, mark));

		mark = urls(main).size();
		command(main, "showPrompt", "Your name?|Ann");
		assertEquals("Your name?|Ann|Yes|No", dialogShown("showPrompt"));
		// The typed text comes back Base64-encoded before the button index, and the answer to the
		// page is the button's truth value joined by "|" to the decoded text.
		command(dialog, "WindowDialog:promptButtonClicked", Base64Coder.encodeString("Bob") + "|0");
		assertEquals("true|Bob", answerAfter(main, mark));

		mark = urls(main).size();
		command(main, "showOptionDialog", "Pick a unit|Unit 1|Unit 2|Unit 3");
		assertEquals("Pick a unit|Unit 1|Unit 2|Unit 3", dialogShown("showOptionDialog"));
		// the choice is loaded into the page on the UI thread, not on the bridge's
		deliver(dialog, "WindowDialog:optionButtonClicked", "2");
		// deliver does not run the main looper, so the main page has been sent nothing yet; the
		// answer only appears once answerAfter's waitFor idles the looper.
		assertEquals(mark, urls(main).size());
		assertEquals("2", answerAfter(main, mark));

		mark = urls(main).size();
		command(main, "showAlertWithCallBack", "Saved");
		// The call is shown through the dialog page's showAlert with an OK button added.
		assertEquals("Saved|OK", dialogShown("showAlert"));
		command(dialog, "WindowDialog:alertButtonClicked", "");
		assertEquals("", answerAfter(main, mark));

		assertEquals("true", call(main, "showLoading", ""));
		waitFor(() -> urls(dialog).contains("javascript: AbacusWindowDialogController.showLoading();"));
		assertEquals("true", call(main, "hideLoading", ""));
		waitFor(() -> lastUrl(dialog).contains("hideAll"));

		assertEquals("No Suitable Commands is found !", callExpectingAlert(main, "noSuchCommand", ""));
	}
}
