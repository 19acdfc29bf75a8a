/*
 * Runs the page-controlled local web server against real clients on 127.0.0.1. Pages register
 * paths on a port, either with a fixed text answer, with a file to serve, or with nothing, and
 * then start the server. Requests on unregistered paths, or on paths with no answer, are passed to
 * the page by a callback script with a block number. The client waits until the page completes
 * that block with its answer. A second test sends a UDP broadcast from one view to another
 * listening on a port.
 */
package hk.com.torvoria.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import hk.com.torvoria.android.lib.data.Base64Coder;
import hk.com.torvoria.android.lib.data.FileUtils;
import hk.com.torvoria.android.lib.data.UdpBroadcastServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

/** The local web server with real HTTP clients on 127.0.0.1; UDP signals. */
public class LocalServerTest extends AppTestBase {

	/**
	 * A fixed port shared by the registration calls, the clients and the expected callback
	 * scripts.
	 */
	private static final int PORT = 18181;

	/** A real client; it waits for the answer on its own thread. */
	private static CompletableFuture<String> request(String method, String path, String body, Map<String, String> headers) {
		// The client runs off the test thread so the app can handle the request meanwhile. Any
		// exception comes back as its text, so the future always completes.
		return CompletableFuture.supplyAsync(() -> {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/" + path).openConnection();
				connection.setRequestMethod(method);
				headers.forEach(connection::setRequestProperty);
				if (body != null) {
					connection.setDoOutput(true);
					try (OutputStream out = connection.getOutputStream()) {
						out.write(body.getBytes("UTF-8"));
					}
				}
				// getInputStream throws on error statuses, so a failed request shows up as
				// exception text instead of a code.
				return connection.getResponseCode() + " " + new String(connection.getInputStream().readAllBytes(), "UTF-8");
			} catch (Exception e) {
				return e.toString();
			}
		});
	}

	private String answer(CompletableFuture<String> client) throws Exception {
		// Polls with waitFor until the client is done, so get returns at once.
		waitFor(client::isDone);
		return client.get();
	}

	@Test
	public void pagesServeMessagesFilesUploadsAndTheirOwnAnswers() throws Exception {
		startToPage();
		WebView main = activity.getMainView().getWebView();
		FileUtils.writeFileContent(new File(prefix, "share/guide.txt"), "Unit 1", false);
		// The fields are port, id and path, then an optional answer. Text is sent as is, and a
		// %APPDATA% path serves that file.
		assertEquals("true", call(main, "AbacusServerNative:registerServerAPI", PORT + "|1|hello|Hello there"));
		assertEquals("true", call(main, "AbacusServerNative:registerServerAPI", PORT + "|2|guide|%APPDATA%share/guide.txt"));
		// With no answer given, requests to drop are handed to the page, as the upload below
		// shows.
		assertEquals("true", call(main, "AbacusServerNative:registerServerAPI", PORT + "|3|drop"));
		assertEquals("", call(main, "AbacusServerNative:startServer", String.valueOf(PORT)));
		assertEquals("true", call(main, "AbacusServerNative:isServerStarted", String.valueOf(PORT)));

		assertEquals("200 Hello there", answer(request("GET", "hello", null, Map.of())));
		assertEquals("200 Unit 1", answer(request("GET", "guide", null, Map.of())));
		// a body the answer did not need is no part of the next request on the connection
		try (Socket client = new Socket("127.0.0.1", PORT)) {
			// A server that leaves the connection open fails the read after ten seconds instead of
			// hanging the test.
			client.setSoTimeout(10000);
			client.getOutputStream().write(("POST /hello HTTP/1.1\r\nContent-Length: 5\r\n\r\namyGE"
					+ "GET /guide HTTP/1.1\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
			String answers = new String(client.getInputStream().readAllBytes(), "UTF-8");
			assertTrue(answers, answers.contains("Hello there") && answers.endsWith("Unit 1"));
		}

		int mark = urls(main).size();
		// The File-Extension header names the extension of the file the server saves the body
		// into.
		CompletableFuture<String> upload = request("POST", "drop", "essay text", Map.of("File-Extension", "txt"));
		// The upload reaches the page as nativeAcceptServerFile for drop with block 1, which the
		// page completes below.
		waitFor(() -> lastUrl(main).contains("AbacusServerEngine.nativeAcceptServerFile(" + PORT + ", \"drop\", \"1\")"));
		String received = Base64Coder.decodeString(lastRespond(urls(main).subList(mark, urls(main).size())));
		// The 10 skips the length of the opening "<filepath>" tag.
		String path = received.substring(received.indexOf("<filepath>") + 10, received.indexOf("</filepath>"));
		assertEquals("essay text", FileUtils.readFileContent(new File(path)));
		// The upload's client stays waiting until the page completes block 1 with its text.
		command(main, "AbacusServerNative:completeAbacusServerRespondBlock", PORT + "|1|false|false|received");
		assertEquals("200 received", answer(upload));

		// The id header carries a token encrypted with scheme 2, then the binary scheme, then
		// Base64; the access log below records the request under user42.
		String token = new String(Base64Coder.encode(AbacusCryptoEngine.encryptAbacusBinaryMessage(
				AbacusCryptoEngine.encyptAbacusMessageScheme2("1_user42_2_s").getBytes())));
		mark = urls(main).size();
		// echo was never registered, so the request goes to the page through nativeServerCallBack
		// as block 2.
		CompletableFuture<String> echo = request("POST", "echo", "ping", Map.of("id", token));
		waitFor(() -> lastUrl(main).contains("AbacusServerEngine.nativeServerCallBack(" + PORT + ", \"2\")"));
		// The page gets the request's path and body at the end of its Base64 XML.
		assertTrue(Base64Coder.decodeString(lastRespond(urls(main).subList(mark, urls(main).size()))).endsWith("<uri>echo</uri><requestdata>ping</requestdata>"));
		command(main, "AbacusServerNative:completeAbacusServerRespondBlock", PORT + "|2|false|false|pong");
		assertEquals("200 pong", answer(echo));
		assertTrue(Base64Coder.decodeString(call(main, "AbacusServerNative:getServerAccessLog", String.valueOf(PORT))).startsWith("{\"user42\":\"echo_"));

		// Removing every path is refused while the server runs, so it comes after stopServer
		// below.
		assertEquals("The server is started, it should not be closed !", callExpectingAlert(main, "AbacusServerNative:removeAllServerAPI", String.valueOf(PORT)));
		assertEquals("true", call(main, "AbacusServerNative:removeServerAPI", PORT + "|1|hello"));
		assertEquals("true", call(main, "AbacusServerNative:stopServer", String.valueOf(PORT)));
		assertEquals("false", call(main, "AbacusServerNative:isServerStarted", String.valueOf(PORT)));
		assertEquals("true", call(main, "AbacusServerNative:removeAllServerAPI", String.valueOf(PORT)));
	}

	@Test
	public void aBroadcastReachesTheListeningPage() throws Exception {
		// Broadcasts go to loopback so the listener in the same process receives them.
		UdpBroadcastServer.BROADCAST_ADDRESS = "127.0.0.1";
		startToPage();
		WebView main = activity.getMainView().getWebView();
		WebView module = activity.getModuleWebView().getWebView();
		// The module view listens on 18183 before the broadcast starts.
		assertEquals("true", call(module, "AbacusServerNative:startListeningBroadcastSignal", "18183"));
		int mark = urls(module).size();
		// Sends the message to port 18183, where the module listens; 18182 is the port stopped
		// afterwards.
		assertEquals("true", call(main, "AbacusServerNative:startBroadcastServerSignal", "teacher=10.0.0.5|18182|18183|100"));
		waitFor(() -> lastUrl(module).contains("AbacusServerEngine.nativeListeningBroadcastCallBack(18183)"));
		// The listener's callback is answered with the message alone.
		assertEquals("teacher=10.0.0.5", lastRespond(urls(module).subList(mark, urls(module).size())));
		assertEquals("true", call(main, "AbacusServerNative:stopBroadcastServerSignal", "18182"));
		assertEquals("true", call(module, "AbacusServerNative:stopListeningBroadcastSignal", "18183"));
	}
}
