/*
 * Checks the rules the e-book jobs rest on. Most checks call the library directly: version
 * ordering, a scheme 1 round trip, folder sizing and a block's share of the progress bar. The last
 * test instead runs the app and sends native commands from the main WebView through AppTestBase's
 * call and callExpectingAlert helpers, each with a |-separated argument. It points local storage
 * at folders under %APPDATA% and writes a book description into the server's data folder. It then
 * checks the failure codes for a missing book and how paths built from .. are handled.
 */
package hk.com.torvoria.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import hk.com.torvoria.android.lib.data.EBookProgressStatusDelegate;
import hk.com.torvoria.android.lib.data.FileUtils;
import hk.com.torvoria.android.lib.logic.VersionComparator;

import java.io.File;

import org.junit.Test;

/** The rules the e-book jobs rest on: versions, sizes, progress blocks, paths that must stay inside. */
public class RulesTest extends AppTestBase {

	@Test
	public void versionsCompareByTheirParts() {
		assertTrue(VersionComparator.compareVersion("2.3.1.6", "2.3.1.0") > 0);
		assertEquals(0, VersionComparator.compareVersion("2.3", "2.3.0.0"));
		assertTrue(VersionComparator.compareVersion("2.3.1.6", "2.4") < 0);
		// Parts compare as numbers: 10 is greater than 9, although the text 10 sorts before 9.
		assertTrue(VersionComparator.compareVersion("1.0.10", "1.0.9") > 0);
	}

	@Test
	public void schemeOneOpensWhatItSealsOnAMachineWithoutCode() {
		// ApplicationSetting is reached through getInstance and shared, so the machine code is set
		// here rather than left to whatever an earlier test stored.
		ApplicationSetting.getInstance().setMachineCode("");
		assertEquals("Grade 3 Math", AbacusEncryptionEngine.decryptUniqueMessage(AbacusEncryptionEngine.encryptUniqueMessage("Grade 3 Math", 1, 0), 1, 0));
	}

	@Test
	public void aFoldersSizeCountsScriptsAndPagesButNoMacMetadata() throws Exception {
		File folder = java.nio.file.Files.createTempDirectory("abacusjs").toFile();
		FileUtils.writeFileContent(new File(folder, "a.js"), "abc", false);
		FileUtils.writeFileContent(new File(folder, "notes.txt"), "x", false);
		// Measured before any ._ file exists; the equal sum after they are written shows that such
		// files add nothing.
		long size = FileUtils.sumDirectoriesSize(folder);
		FileUtils.writeFileContent(new File(folder, "._a.js"), "mac", false);
		FileUtils.writeFileContent(new File(folder, "._version.xml"), "mac", false);
		assertEquals(size, FileUtils.sumDirectoriesSize(folder));
	}

	@Test
	public void progressOfOneBlockFillsItsShareInDownloadExtractAndEncryptSteps() {
		EBookProgressStatusDelegate delegate = new EBookProgressStatusDelegate();
		// With block status 2 and 1, the same 60 percent reads 65, then 82, then 94 as the step
		// moves from download to extract to encrypt, so each later step fills a later part of the
		// block's share.
		delegate.setProgressBlockStatus(2, 1);
		delegate.setType(EBookProgressStatusDelegate.FILE_DOWNLOAD);
		assertEquals(65, delegate.getDisplayProgressPercentage(60));
		delegate.setType(EBookProgressStatusDelegate.FILE_EXTRACT);
		assertEquals(82, delegate.getDisplayProgressPercentage(60));
		delegate.setType(EBookProgressStatusDelegate.FILE_ENCRYPT);
		assertEquals(94, delegate.getDisplayProgressPercentage(60));
		delegate.setProgressBlockStatus(0, -1);
		delegate.setType(EBookProgressStatusDelegate.FILE_DOWNLOAD);
		assertEquals(50, delegate.getDisplayProgressPercentage(100));
	}

	@Test
	public void aMissingBookTellsWhetherTheShelfIsTooOldAndPathsStayInside() throws Exception {
		File data = startBookServer();
		startToPage();
		WebView main = activity.getMainView().getWebView();
		call(main, "EBookNative:setupLocalStoragePath", "2|%APPDATA%books|%APPDATA%books|%APPDATA%bookres");
		// The prefix names a path the server has no file for. Only supportVersion differs between
		// this write and the next one.
		FileUtils.writeFileContent(new File(data, "books/2001_art.properties"), "prefix=http://127.0.0.1:18080/none\nsupportVersion=2.3.1.6\n", false);
		String request = Books.downloadRequest("2001_art", "", EBookShelfTest.NEXT_YEAR);
		// The second field is the failure code: 13 here and 17 once supportVersion is 2.4, so the
		// code follows how supportVersion compares.
		assertEquals("false|13", call(main, "EBookProgressNative:downloadBookContent", request));
		FileUtils.writeFileContent(new File(data, "books/2001_art.properties"), "prefix=http://127.0.0.1:18080/none\nsupportVersion=2.4\n", false);
		assertEquals("false|17", call(main, "EBookProgressNative:downloadBookContent", request));

		assertEquals("Invalid path: ../../outside", callExpectingAlert(main, "EBookProgressNative:downloadBookPatch", "x|42|V|../../outside|patch|" + Books.DOMAIN));
		// The entry name climbs one level above %APPDATA%unzipped, which is prefix itself, where
		// the check below looks for the file.
		ViewsTest.zip(new File(prefix, "evil.zip"), "../evil.txt", "x");
		assertEquals("Invalid zip entry: ../evil.txt", callExpectingAlert(main, "ProgressNative:extractZipFile", "Unzipping|%APPDATA%evil.zip|%APPDATA%unzipped"));
		assertFalse(new File(prefix, "evil.txt").exists());
		assertEquals("true|3", call(main, "EBookNative:validateSplitPaneView", "../.."));
	}
}
