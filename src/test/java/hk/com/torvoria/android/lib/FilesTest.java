/*
 * Drives the page bridge's file commands on %APPDATA% paths: write, append, read, size, copy,
 * compare, rename, list, canonical path and delete. Contents and names cross the bridge as Base64,
 * and refusals come back as alerts.
 */
package hk.com.torvoria.android.lib;

import static org.junit.Assert.assertEquals;

import android.webkit.WebView;

import hk.com.torvoria.android.lib.data.Base64Coder;

import java.io.File;

import org.junit.Test;

/** Files for pages, on paths resolved by FileUtils.getCorrespondingFile. */
public class FilesTest extends AppTestBase {

	/**
	 * Contents and file names cross the bridge as Base64.
	 */
	private static String b64(String text) {
		return Base64Coder.encodeString(text);
	}

	@Test
	public void pagesReadWriteCopyRenameListAndDeleteFiles() throws Exception {
		startToPage();
		WebView main = activity.getMainView().getWebView();

		assertEquals("true", call(main, "writeFile", "%APPDATA%notes/a.txt|" + b64("Hello 世界")));
		// The trailing |true appends to the file instead of replacing it.
		assertEquals("true", call(main, "writeFile", "%APPDATA%notes/a.txt|" + b64("!") + "|true"));
		assertEquals(b64("Hello 世界!"), call(main, "readFile", "%APPDATA%notes/a.txt"));
		// The size is in UTF-8 bytes: 6 for "Hello ", 3 for each of the two CJK characters and 1
		// for "!", so 13.
		assertEquals("13", call(main, "getFileSize", "%APPDATA%notes/a.txt"));

		assertEquals("true", call(main, "copyFile", "%APPDATA%notes/a.txt|%APPDATA%notes/b.txt"));
		// sameFile resolves ".." before comparing, so both spellings name one file.
		assertEquals("true", call(main, "sameFile", "%APPDATA%notes/a.txt|%APPDATA%notes/../notes/a.txt"));
		assertEquals("false", call(main, "sameFile", "%APPDATA%notes/a.txt|%APPDATA%notes/b.txt"));
		assertEquals("true", call(main, "renameFile", "%APPDATA%notes/b.txt|%APPDATA%notes/c.txt"));
		assertEquals("false", call(main, "existFile", "%APPDATA%notes/b.txt"));
		assertEquals(b64("Hello 世界!"), call(main, "readFile", "%APPDATA%notes/c.txt"));
		// Each name is Base64-encoded separately, joined by |.
		assertEquals(b64("a.txt") + "|" + b64("c.txt"), call(main, "listFiles", "%APPDATA%notes"));
		// The canonical path of notes/x/.. is notes itself, even though x was never created.
		assertEquals(b64(new File(prefix, "notes").getCanonicalPath()), call(main, "getFileCanonicalPath", "%APPDATA%notes/x/.."));

		// Deleting a folder also removes the files in it.
		assertEquals("true", call(main, "deleteFile", "%APPDATA%notes"));
		assertEquals("false", call(main, "existFile", "%APPDATA%notes/a.txt"));
		// A read of a missing file alerts with the path exactly as the page gave it.
		assertEquals("The file does not exist: %APPDATA%notes/a.txt", callExpectingAlert(main, "readFile", "%APPDATA%notes/a.txt"));
		// a folder moves whole
		call(main, "writeFile", "%APPDATA%albums/2024/a.txt|" + b64("a"));
		assertEquals("true", call(main, "renameFile", "%APPDATA%albums/2024|%APPDATA%albums/archive2024"));
		assertEquals(b64("archive2024"), call(main, "listFiles", "%APPDATA%albums"));
		assertEquals(b64("a"), call(main, "readFile", "%APPDATA%albums/archive2024/a.txt"));
		// renaming onto an existing file is refused
		call(main, "writeFile", "%APPDATA%x.txt|" + b64("x"));
		call(main, "writeFile", "%APPDATA%y.txt|" + b64("y"));
		// The rename does not overwrite y.txt; it alerts instead.
		assertEquals("File exists !\nCannot move to that directory !", callExpectingAlert(main, "renameFile", "%APPDATA%x.txt|%APPDATA%y.txt"));
	}
}
