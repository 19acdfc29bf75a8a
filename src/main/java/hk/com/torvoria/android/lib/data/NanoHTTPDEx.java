/*
 * Lets a NanoHTTPD server answer requests asynchronously. Each request is wrapped in an
 * HTTPSessionEx and handed to the subclass's serve. The connection's thread then blocks on that
 * session's latch until completeResponse supplies a Response, or until the server is found
 * stopped. Once the answer exists, any request body the handler left unread is drained so that it
 * cannot be read as the next request on a kept-alive connection. Responses are either UTF-8 text
 * or a file stream whose reads are reported as a percentage.
 */
package hk.com.torvoria.android.lib.data;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * NanoHTTPD whose requests are answered later: serve gets the session and returns at once, and
 * the answer is sent when someone, on any thread, calls session.completeResponse. Until then the
 * connection's own thread waits; a server that stops answers every waiting session with an error.
 */
public abstract class NanoHTTPDEx extends NanoHTTPD {

	/**
	 * A cached pool creates threads as needed and reuses idle ones. Handlers can pass slow work
	 * here, leaving serve free to return at once.
	 */
	private final ExecutorService serverThreadPool = Executors.newCachedThreadPool();

	public NanoHTTPDEx(int port) {
		super(port);
	}

	public abstract void serve(IHTTPSession session);

	@Override
	public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession nanoSession) {
		HTTPSessionEx session = new HTTPSessionEx(nanoSession);
		serve(session);
		Response response = session.awaitResponse();
		session.skipUnreadBody();
		return response;
	}

	public void submitToServerThreadPool(Runnable runnable) {
		serverThreadPool.submit(runnable);
	}

	/**
	 * Plain-text 500 answer. awaitResponse also uses it when the server stops or the wait is
	 * interrupted.
	 */
	public Response createInternalErrorResponse(String message) {
		return new Response(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, message);
	}

	/**
	 * The file as the answer, its type taken from its name; callBack (may be null) hears under
	 * id how much of it was sent.
	 */
	public Response createFileResponse(IHTTPSession session, String id, File file, FileResponse.DataSendCallBack callBack) throws IOException {
		// A null MIME type from the lookup falls back to application/octet-stream.
		String mimeType = NanoHTTPD.getMimeTypeForFile(file.getName());
		return new FileResponse(mimeType == null ? "application/octet-stream" : mimeType, file, id, callBack);
	}

	/**
	 * Handlers receive this instead of NanoHTTPD's own session. It offers the same request
	 * accessors, plus completeResponse for delivering the answer from any thread.
	 */
	public interface IHTTPSession {
		Map<String, String> getHeaders();
		Map<String, String> getParms();
		String getUri();
		Method getMethod();
		InputStream getInputStream();
		void completeResponse(Response response);
	}

	public static class Response extends NanoHTTPD.Response {

		protected Response(Status status, String mimeType, InputStream data, long totalBytes) {
			super(status, mimeType, data, totalBytes);
		}

		public Response(Status status, String mimeType, String text) {
			// Text is sent as UTF-8 bytes with the charset added to the MIME type. The length is
			// the byte count, not the character count: a two-character Chinese word takes 6 bytes.
			this(status, mimeType + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
		}

		private Response(Status status, String mimeType, byte[] bytes) {
			this(status, mimeType, new ByteArrayInputStream(bytes), bytes.length);
		}
	}

	public static class FileResponse extends Response {

		public interface DataSendCallBack {
			void dataSend(String id, int percentage);
		}

		public FileResponse(String mimeType, final File file, final String id, final DataSendCallBack callBack) throws IOException {
			// The file is opened here, so a missing file throws IOException from the constructor
			// before any response exists.
			super(Status.OK, mimeType, new FilterInputStream(new FileInputStream(file)) {
				private long sent = 0;

				@Override
				public int read(byte[] buffer, int offset, int length) throws IOException {
					int read = super.read(buffer, offset, length);
					if (read > 0 && callBack != null) {
						sent += read;
						// Each read adds to sent and reports the share of the file's current
						// length. Math.max keeps an empty file from dividing by zero. For example,
						// 250000 bytes sent of 1000000 reports 25.
						callBack.dataSend(id, (int) (sent * 100 / Math.max(1, file.length())));
					}
					return read;
				}
			}, file.length());
		}
	}

	private class HTTPSessionEx implements IHTTPSession {

		private final NanoHTTPD.IHTTPSession session;
		/**
		 * Counted down by completeResponse; awaitResponse waits on it.
		 */
		private final CountDownLatch completed = new CountDownLatch(1);
		/**
		 * Written by whichever thread completes the session and read by the connection's thread
		 * after the latch opens.
		 */
		private volatile Response response;
		/**
		 * What of the request's body no one has read: left on a kept-alive connection, it would be
		 * read as the next request.
		 */
		private long unreadBody;
		private final InputStream body;

		HTTPSessionEx(NanoHTTPD.IHTTPSession session) {
			this.session = session;
			String length = session.getHeaders().get("content-length");
			// Without a content-length header the body is taken as empty and nothing is drained. A
			// non-numeric header throws NumberFormatException here, before the handler sees the
			// request.
			unreadBody = length == null ? 0 : Long.parseLong(length.trim());
			body = new FilterInputStream(session.getInputStream()) {
				@Override
				public int read(byte[] buffer, int offset, int count) throws IOException {
					int read = super.read(buffer, offset, count);
					// Every byte the handler reads through this wrapper is subtracted. The -1
					// returned at end of stream subtracts nothing.
					unreadBody -= Math.max(read, 0);
					return read;
				}
			};
		}

		void skipUnreadBody() {
			try {
				byte[] buffer = new byte[8192];
				// Asks for no more than what remains, so it never reads into a following request.
				// It also stops at end of stream, even if the header promised more. For example,
				// 20000 unread bytes take three reads of 8192, 8192 and 3616.
				while (unreadBody > 0 && body.read(buffer, 0, (int) Math.min(unreadBody, buffer.length)) > 0) {
				}
			} catch (IOException e) {
				// the connection is gone: nothing follows on it
			}
		}

		public Map<String, String> getHeaders() {
			return session.getHeaders();
		}

		@SuppressWarnings("deprecation")
		public Map<String, String> getParms() {
			return session.getParms();
		}

		public String getUri() {
			return session.getUri();
		}

		public Method getMethod() {
			return session.getMethod();
		}

		public InputStream getInputStream() {
			return body;
		}

		public void completeResponse(Response response) {
			// Only the first response is kept; a later call just counts down a latch that is
			// already open.
			if (this.response == null) {
				this.response = response;
			}
			completed.countDown();
		}

		Response awaitResponse() {
			try {
				// Waking every second lets the wait notice a stopped server, so a handler that
				// never answers cannot hold the connection's thread after stop.
				while (!completed.await(1, TimeUnit.SECONDS)) {
					if (!isAlive()) {
						return createInternalErrorResponse("Server stopped !");
					}
				}
			} catch (InterruptedException e) {
				return createInternalErrorResponse(e.toString());
			}
			return response;
		}
	}
}
