/*
 * Checks book validation against the server's record. The record is rewritten per book to expire
 * it or to name a machine code other than this device's, and each failure shows as an alert with
 * its code.
 */
package hk.com.torvoria.android.lib;

import static org.junit.Assert.assertEquals;

import android.webkit.WebView;

import hk.com.torvoria.android.lib.data.FileUtils;

import java.io.File;

import org.junit.Test;

/** Book validation: machine code, server verification, expiry. */
public class EBookValidationTest extends AppTestBase {

	/**
	 * Replaces the server's properties record for the book with the given machine code, in both
	 * fields, and the given expiry.
	 */
	private void serverSays(String bookUID, String machineCode, long expireTime) throws Exception {
		FileUtils.writeFileContent(new File(serverData, "books/" + bookUID + ".properties"),
				"machineCode=" + machineCode + "\nmobileMachineCode=" + machineCode + "\nexpireTime=" + expireTime + "\n", false);
	}

	@Test
	public void onlyUnexpiredBooksOfThisDevicePass() throws Exception {
		WebView main = EBookShelfTest.shelfWithTwoBooks(this);
		String machine = ApplicationSetting.getInstance().getMachineCode();
		// A freshly downloaded, unexpired book of this device answers true|1.
		assertEquals("true|1", call(main, "EBookNative:validateEBook", "42|1001_math|true|" + Books.DOMAIN));

		// An expiry one second in the past makes the next validation fail with code 2.
		serverSays("1002_eng", machine, System.currentTimeMillis() - 1000);
		assertEquals("The validity period for the book has expired! [ Code: 2 ]", callExpectingAlert(main, "EBookNative:validateEBook", "42|1002_eng|false|" + Books.DOMAIN));

		// A machine code other than this device's fails with code 5, even though the expiry is a
		// year away.
		serverSays("1001_math", "0A-0B-0C-0D-0E-0F|", EBookShelfTest.NEXT_YEAR);
		assertEquals("Unsuccessful book verification! [ Code: 5 ]", callExpectingAlert(main, "EBookNative:validateEBook", "42|1001_math|true|" + Books.DOMAIN));
	}
}
