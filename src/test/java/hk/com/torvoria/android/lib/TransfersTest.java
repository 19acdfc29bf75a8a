/*
 * Exercises the pages' server requests and file transfers: plain requests, downloads and uploads
 * with a progress dialog, zip extraction and module updates. The first test runs them against the
 * book server started on a data folder, whose answers/ and files/ trees decide what each path
 * returns and whose uploads/ folder receives sent files. Failures are produced by
 * single-connection servers on the loopback address that answer with a fixed text.
 * HttpCommunicationManager.SPLIT_FILE_SIZE is a static value shared by the whole run; it is
 * lowered to force uploads into small blocks and set back afterwards.
 */
package hk.com.torvoria.android.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import hk.com.torvoria.android.lib.data.Base64Coder;
import hk.com.torvoria.android.lib.data.FileUtils;
import hk.com.torvoria.android.lib.logic.HttpCommunicationManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** Server requests and transfers against the book server stand-in, with progress. */
public class TransfersTest extends AppTestBase {

	@Test
	public void pagesTalkToTheServerAndMoveFilesWithProgress() throws Exception {
		File data = startBookServer();
		FileUtils.writeFileContent(new File(data, "answers/api/news"), "Term starts on Monday", false);
		FileUtils.writeFileContent(new File(data, "files/docs/guide.txt"), "Unit 1\nUnit 2\n", false);
		ViewsTest.zip(new File(data, "files/modules/phonics.zip"), "index.html", "<html>phonics 1.3</html>");
		startToPage();
		WebView main = activity.getMainView().getWebView();
		WebView dialog = dialogView();

		// The argument is the URL, then | and a Base64 body; the file under answers/api/news comes
		// back as plain text.
		assertEquals("Term starts on Monday", call(main, "requestServer", "http://127.0.0.1:18080/api/news|" + Base64Coder.encodeString("?")));
		String unknown = Base64Coder.encodeString("<smartestrequest><method>noSuchMethod</method></smartestrequest>");
		// An unknown method on a HttpManager path yields an error element inside the response XML,
		// not an alert.
		assertEquals("<smartestresponse><error>Unknown method: noSuchMethod</error></smartestresponse>",
				Base64Coder.decodeString(call(main, "requestServer", "https://127.0.0.1:18080/SmartestHttpManager/EBookHttpManager|" + unknown)));
		// An HTTP error status becomes an alert holding its code and reason.
		assertEquals("Error on request server: [404] Not Found", callExpectingAlert(main, "requestServer", "http://127.0.0.1:18080/api/none|"));

		String guide = new File(prefix, "guide.txt").getCanonicalPath();
		// The download answers with the Base64 of the saved file's canonical path.
		assertEquals(Base64Coder.encodeString(guide), call(main, "ProgressNative:requestServerDownloadFile", "Downloading|http://127.0.0.1:18080/docs/guide.txt|%APPDATA%guide.txt"));
		assertEquals("Downloading|", dialogShown("showProgress") + "|");
		assertTrue(urls(dialog).contains("javascript: AbacusWindowDialogController.updateProgress(100);"));
		// The last URL loaded into the dialog hides it, after the progress has reached 100.
		assertTrue(lastUrl(dialog).contains("hideAll"));
		assertEquals("Unit 1\nUnit 2\n", FileUtils.readFileContent(new File(guide)));

		// Sent whole, the file is stored by the server under its name, and the server's answer of
		// that name becomes the call's answer.
		assertEquals("guide.txt", call(main, "ProgressNative:sendFileToServer", "Sending|%APPDATA%guide.txt|http://127.0.0.1:18080/upload/guide"));
		assertEquals("Unit 1\nUnit 2\n", FileUtils.readFileContent(new File(data, "uploads/guide.txt")));
		// a file larger than the split size travels in blocks that the server appends
		HttpCommunicationManager.SPLIT_FILE_SIZE = 4;
		byte[] photo = "0123456789abcdefghij".getBytes();
		FileUtils.writeFileContentBinary(new File(prefix, "photo.jpg"), photo, false);
		// 20 bytes at a split size of 4 travel as 5 blocks; here the call answers with an empty
		// string, and the appended file must equal the original.
		assertEquals("", call(main, "ProgressNative:sendFileToServer", "NO_PROGRESS|%APPDATA%photo.jpg|http://127.0.0.1:18080/upload/photo"));
		assertArrayEquals(photo, Files.readAllBytes(new File(data, "uploads/photo.jpg").toPath()));
		// Set back because the value is static and later transfers would otherwise be split as
		// well.
		HttpCommunicationManager.SPLIT_FILE_SIZE = 1000000 * 50;

		ViewsTest.zip(new File(prefix, "pack.zip"), "a/one.txt", "1", "two.txt", "2");
		call(main, "ProgressNative:extractZipFile", "Unzipping|%APPDATA%pack.zip|%APPDATA%pack");
		assertEquals("1", FileUtils.readFileContent(new File(prefix, "pack/a/one.txt")));
		assertEquals("2", FileUtils.readFileContent(new File(prefix, "pack/two.txt")));
		assertTrue(callExpectingAlert(main, "ProgressNative:extractZipFile", "Unzipping|%APPDATA%none.zip|%APPDATA%pack").startsWith("The file does not exist"));

		// a module fetched from the server
		assertEquals("true", call(main, "DynamicNative:updateModule", "phonics|1.3|http://127.0.0.1:18080/modules/phonics.zip"));
		assertEquals("<html>phonics 1.3</html>", FileUtils.readFileContent(new File(prefix, "phonics/index.html")));
		assertTrue(FileUtils.readFileContent(new File(prefix, "ModuleResources.xml")).contains("<module name=\"phonics\" version=\"1.3\"/>"));
	}

	/** What a server on this machine does with the one connection it takes. */
	private interface Connection {
		void take(Socket socket) throws Exception;
	}

	/** A server on this machine that takes one connection, hands it to the given work and closes. */
	private static int serveOnce(Connection work) throws Exception {
		// Port 0 lets the system pick a free port, a backlog of 1 fits the single connection, and
		// binding to loopback keeps the server local.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			// Try-with-resources closes both the listening socket and the connection once the work
			// returns, which also ends the reply for the client.
			try (ServerSocket listening = server; Socket socket = listening.accept()) {
				work.take(socket);
			} catch (Exception e) {
				// An exception on this thread cannot fail the test, so it is only printed and the
				// test then fails on its own assertion.
				e.printStackTrace();
			}
		}).start();
		// The port is known once the socket is bound, so the client may connect before the thread
		// reaches accept; the backlog holds that connection meanwhile.
		return server.getLocalPort();
	}

	/** A server on this machine that reads one request whole and answers it with the given text. */
	private static int answerOnce(String answer) throws Exception {
		return serveOnce(socket -> {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			long length = 0;
			// Reads header lines up to the blank line that ends them and keeps the Content-Length
			// value; 15 is the length of content-length:.
			for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
				length = line.toLowerCase().startsWith("content-length:") ? Long.parseLong(line.substring(15).trim()) : length;
			}
			// ISO-8859-1 maps each byte to one char, so skipping length chars drops exactly the
			// body before the answer is written.
			in.skip(length);
			socket.getOutputStream().write(answer.getBytes(StandardCharsets.ISO_8859_1));
		});
	}

	@Test
	public void failedTransfersEndInTheirOwnAlertsAndLeaveNothingBehind() throws Exception {
		startToPage();
		WebView main = activity.getMainView().getWebView();

		// Declares 100 bytes but sends 6 and then closes, so the download ends short and has to
		// fail.
		int port = answerOnce("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\nUnit 1");
		assertEquals("Internet connection failure.", callExpectingAlert(main, "ProgressNative:requestServerDownloadFile",
				"Downloading|http://127.0.0.1:" + port + "/docs/guide.txt|%APPDATA%guide.txt"));

		// a token that ran out ends a split upload, whose blocks are removed
		HttpCommunicationManager.SPLIT_FILE_SIZE = 4;
		FileUtils.writeFileContent(new File(prefix, "photo.jpg"), "0123456789", false);
		// The reason phrase of the status line becomes the alert text.
		port = answerOnce("HTTP/1.1 555 Token expired\r\nContent-Length: 0\r\n\r\n");
		assertEquals("Token expired", callExpectingAlert(main, "ProgressNative:sendFileToServer", "NO_PROGRESS|%APPDATA%photo.jpg|http://127.0.0.1:" + port + "/upload/photo"));
		HttpCommunicationManager.SPLIT_FILE_SIZE = 1000000 * 50;
		File temp = FileUtils.getCorrespondingFile("%TEMP%");
		// No block files ending in _fx.tmp may remain in %TEMP% after the failed split upload; a
		// missing folder counts as none.
		assertEquals(0, temp.exists() ? temp.list((folder, name) -> name.endsWith("_fx.tmp")).length : 0);

		// a secure address is reached with a TLS handshake, not with plain HTTP
		AtomicInteger first = new AtomicInteger(-1);
		// Records only the first byte the client sends.
		port = serveOnce(socket -> first.set(socket.getInputStream().read()));
		callExpectingAlert(main, "ProgressNative:sendFileToServer", "Sending|%APPDATA%photo.jpg|https://127.0.0.1:" + port + "/upload/photo");
		// 0x16 is the TLS handshake record type, so the client began a TLS handshake.
		assertEquals(0x16, first.get());
	}
}
