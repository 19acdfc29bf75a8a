/*
 * Checks the bookshelf end to end through the page bridge. A shared helper starts the book server
 * and opens the main page. It then publishes two books for this device's machine code with an
 * expiry a year ahead, points the shelf folders at the app data prefix and downloads both books.
 * The first test decrypts stored files, searches the shelf, applies a patch and deletes a book;
 * the second downloads a book in dashboard mode. Other test classes reuse the helper and rely on
 * this order: server, page, publish, storage path, downloads.
 */
package hk.com.torvoria.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import hk.com.torvoria.android.lib.data.Base64Coder;
import hk.com.torvoria.android.lib.data.FileUtils;

import java.io.File;

import org.junit.Test;

/** The bookshelf; books downloaded for this device, patched, found, deleted. */
public class EBookShelfTest extends AppTestBase {

	/**
	 * One year after the class loads, so published books stay valid in every test. The 365L keeps
	 * the product in long arithmetic: 365*24*3600*1000 is 31,536,000,000, far past the int limit
	 * of about 2.1 billion.
	 */
	static final long NEXT_YEAR = System.currentTimeMillis() + 365L * 24 * 3600 * 1000;

	/** The app started with the book server, the shelf's folders set and two books on the shelf. */
	static WebView shelfWithTwoBooks(AppTestBase test) throws Exception {
		// The returned data folder is where publish writes the books, before any download asks the
		// server for them.
		File data = test.startBookServer();
		test.startToPage();
		WebView main = test.activity.getMainView().getWebView();
		// The same machine code goes to publish and to each download request, so the books are
		// issued for this device.
		String machine = ApplicationSetting.getInstance().getMachineCode();
		Books.publish(data, "1001_math", "3", "1,2", machine, NEXT_YEAR);
		// A later shelf search with 2|4 returns only this book, so these two values are what the
		// search matches.
		Books.publish(data, "1002_eng", "4", "2", machine, NEXT_YEAR);
		// Folders given with %APPDATA% resolve under the test prefix; the books appear under
		// prefix/books. This is set before the downloads, which write there.
		assertEquals("true", test.call(main, "EBookNative:setupLocalStoragePath", "2|%APPDATA%books|%APPDATA%books|%APPDATA%bookres"));
		// A bare "true|" is success; a failing patch below answers "false|13" instead.
		assertEquals("true|", test.call(main, "EBookProgressNative:downloadBookContent", Books.downloadRequest("1001_math", machine, NEXT_YEAR)));
		assertEquals("true|", test.call(main, "EBookProgressNative:downloadBookContent", Books.downloadRequest("1002_eng", machine, NEXT_YEAR)));
		return main;
	}

	@Test
	public void booksAreDownloadedForThisDevicePatchedFoundAndDeleted() throws Exception {
		WebView main = shelfWithTwoBooks(this);
		// The first book's folder, filled by the download in the helper.
		File book = new File(prefix, "books/1001_math");
		// The key is derived from only the first |-separated part of the machine code.
		int key = AbacusEncryptionEngine.getMachineUniqueID(ApplicationSetting.getInstance().getMachineCode().split("\\|")[0]);
		// Stored files are encrypted with scheme 4 under that key and hold Base64 text, so reading
		// one takes a decrypt and then a decode.
		String bookXML = Base64Coder.decodeString(AbacusCryptoEngine.decryptUniqueMessageScheme4(FileUtils.readFileContent(new File(book, "book.xml")), key));
		// The server's verification id and code end up in the stored book descriptor.
		assertTrue(bookXML.contains("verificationUID = \"V1001_math\" verificationCode=\"CODE-1001_math\""));
		assertEquals("<div>left pane</div>", Base64Coder.decodeString(AbacusCryptoEngine.decryptUniqueMessageScheme4(FileUtils.readFileContent(new File(book, "s_1/steps_1_left.html")), key)));
		// The temporary extraction folder no longer exists once a download has finished.
		assertFalse(new File(prefix, "books/bookExtractTemp").exists());

		// The answer comes back Base64; grade 2 with subject 4 yields the single book element of
		// the second book.
		String found = Base64Coder.decodeString(call(main, "EBookNative:findOfflineBookByGradeUIDSubjectUID", "%APPDATA%books|2|4"));
		assertTrue(found.startsWith("<book id=\"1002_eng\"") && found.endsWith("></book>"));
		// A search with 0 and 0 still includes the first book.
		assertTrue(Base64Coder.decodeString(call(main, "EBookNative:findOfflineBookByGradeUIDSubjectUID", "%APPDATA%books|0|0")).contains("1001_math"));
		assertTrue(Base64Coder.decodeString(call(main, "EBookNative:getOfflineBookByBookUID", "1001_math")).contains("<unit id=\"u1\"/>"));
		// The answer has one boolean per comma-separated package: false for the book zip already
		// in place, true for the patch not yet applied.
		assertEquals("false,true", call(main, "EBookNative:checkRequireUpdateBookContent", "%APPDATA%books/1001_math|book_1001_math.zip,patch_1001_math_2|x"));

		// The patch adds a second section, its page sealed for this book like the original
		// content.
		ViewsTest.zip(new File(serverData, "files/books/patch_1001_math_2.zip"), "s_2/steps_1.xml", "<contenthtml>steps_1.html</contenthtml>",
				"s_2/steps_1.html", Books.sealed("1001_math", "<div>Page 2</div>"));
		// Applying the patch unpacks its page into the existing book folder, encrypted with the
		// same device key as the rest.
		assertEquals("true|", call(main, "EBookProgressNative:downloadBookPatch", "Patching|42|V1001_math|1001_math|patch_1001_math_2|" + Books.DOMAIN));
		assertEquals("<div>Page 2</div>", Base64Coder.decodeString(AbacusCryptoEngine.decryptUniqueMessageScheme4(FileUtils.readFileContent(new File(book, "s_2/steps_1.html")), key)));
		// A patch package the server does not have fails with code 13 as a value, not as an alert.
		assertEquals("false|13", call(main, "EBookProgressNative:downloadBookPatch", "Patching|42|V1001_math|1001_math|patch_none|" + Books.DOMAIN));

		// Deleting a book removes its whole folder.
		assertEquals("true", call(main, "EBookNative:deleteStudentBook", "1001_math"));
		assertFalse(book.exists());
		assertEquals("true", call(main, "EBookNative:clearBookShelfSetting", ""));
		// An empty book id is refused with an alert instead of an answer.
		assertEquals("Error on delete book ! ", callExpectingAlert(main, "EBookNative:deleteStudentBook", ""));
	}

	@Test
	public void dashboardBooksAreDownloadedAsTheyCome() throws Exception {
		File data = startBookServer();
		startToPage();
		WebView main = activity.getMainView().getWebView();
		// Published with an empty machine code, unlike the books from the shelf helper.
		Books.publish(data, "1003_sci", "5", "3", "", NEXT_YEAR);
		call(main, "EBookNative:setupLocalStoragePath", "2|%APPDATA%dash|%APPDATA%dash|%APPDATA%dashres");
		// Dashboard mode takes the book id and package name directly, along with the server
		// domain, a flag and a version string.
		assertEquals("true|", call(main, "EBookProgressNative:downloadBookContentByDashboardMode",
				"x|42|1003_sci|book_1003_sci|" + Books.DOMAIN + "|true|2.3.1.6"));
		// Dashboard files are kept exactly as the server sealed them, without the device-keyed
		// layer used on the shelf.
		assertEquals(Books.sealed("1003_sci", "var BY_main = '1003_sci';"), FileUtils.readFileContent(new File(prefix, "dash/1003_sci/JavaScript/BY_main.js")));
		// With one package already present, the answer is a single false.
		assertEquals("false", call(main, "EBookNative:checkRequireUpdateBookContent", "%APPDATA%dash/1003_sci|book_1003_sci.zip|x"));
	}
}
