/*
 * Stand-in for the publisher's book server, which can't be had here. It listens on 127.0.0.1 and
 * takes all it answers from a data folder:
 *   server.properties          authenticationServerAddress, olaExerciseAddress
 *   books/<bookUID>.properties machineCode, mobileMachineCode, expireTime, patchVersion, prefix, supportVersion
 *   files/...                  served by GET, HEAD and POST with Last-Modified (book zips, patches, downloads)
 *   answers/...                answer to any other request posted to that path
 *   uploads/                   where files sent to it are written
 * Requests to a ...HttpManager path are book server calls (Base64 request XML, RSA-encrypted with
 * the app's public key when it comes so); it recovers them with the private key beside this file
 * and answers the same way. verifyBookCode, the licence call, is always refused.
 *
 * Start it on its own, from the project's root: java stubs/bookserver/bookserver/BookServer.java DATA_FOLDER [PORT]
 */
package bookserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BookServer {

	private static final int KEY_SIZE = 256;
	/** The private key of the app's built-in public key; the path is the project's root. */
	public static final File PRIVATE_KEY = new File("stubs/bookserver/bookserver/private-key.pem");

	private final File dataFolder;
	private final PrivateKey privateKey;
	private final HttpServer server;

	public static void main(String[] args) throws Exception {
		BookServer server = new BookServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 18080, PRIVATE_KEY);
		System.out.println("Book server on 127.0.0.1:" + server.getPort() + " serving " + args[0]);
	}

	public BookServer(File dataFolder, int port, File privateKeyFile) throws Exception {
		this.dataFolder = dataFolder;
		String pem = new String(Files.readAllBytes(privateKeyFile.toPath()), StandardCharsets.US_ASCII);
		byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
		this.privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.server.createContext("/", this::handle);
		this.server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().substring(1);
			File file = new File(new File(dataFolder, "files"), path);
			byte[] body = exchange.getRequestMethod().equals("POST") ? exchange.getRequestBody().readAllBytes() : new byte[0];
			if (file.isFile()) {
				sendFile(exchange, file);
			} else if (exchange.getRequestHeaders().containsKey("HTTP_isFirstBlock")) {
				receiveUpload(exchange, path, body);
			} else if (path.endsWith("HttpManager")) {
				answerCall(exchange, body);
			} else {
				File answer = new File(new File(dataFolder, "answers"), path);
				if (answer.isFile()) {
					send(exchange, 200, Files.readAllBytes(answer.toPath()));
				} else {
					send(exchange, 404, ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
				}
			}
		} catch (Exception e) {
			send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private void sendFile(HttpExchange exchange, File file) throws IOException {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		exchange.getResponseHeaders().set("Last-Modified", format.format(new Date(file.lastModified())));
		if (exchange.getRequestMethod().equals("HEAD")) {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, file.length());
		try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
			in.transferTo(out);
		}
	}

	/** One block of HttpCommunicationManager.sendFileToServer: later blocks of a split file are appended. */
	private void receiveUpload(HttpExchange exchange, String path, byte[] body) throws IOException {
		boolean appendMode = Boolean.parseBoolean(exchange.getRequestHeaders().getFirst("HTTP_appendMode"));
		boolean firstBlock = Boolean.parseBoolean(exchange.getRequestHeaders().getFirst("HTTP_isFirstBlock"));
		String extension = exchange.getRequestHeaders().getFirst("File-Extension");
		String name = new File(path).getName() + (extension == null || extension.isEmpty() ? "" : "." + extension);
		File uploads = new File(dataFolder, "uploads");
		uploads.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(uploads, name), appendMode && !firstBlock)) {
			out.write(body);
		}
		send(exchange, 200, (appendMode ? "success" : name).getBytes(StandardCharsets.UTF_8));
	}

	private void answerCall(HttpExchange exchange, byte[] body) throws Exception {
		boolean encrypted = !new String(body, StandardCharsets.ISO_8859_1).matches("[A-Za-z0-9+/=\\s]*");
		String request = new String(encrypted ? rsa(body, Cipher.DECRYPT_MODE, KEY_SIZE) : body, StandardCharsets.UTF_8);
		// a nonce may lead the request: "nonce;request"
		request = request.substring(request.indexOf(';') + 1);
		Document doc = parse(new String(Base64.getMimeDecoder().decode(request.trim()), StandardCharsets.UTF_8));
		Map<String, String> params = new LinkedHashMap<>();
		NodeList paramNodes = doc.getElementsByTagName("param");
		for (int i = 0; i < paramNodes.getLength(); i++) {
			Element param = (Element) paramNodes.item(i);
			params.put(param.getAttribute("name"), param.getTextContent());
		}
		String method = doc.getElementsByTagName("method").item(0).getTextContent();
		StringBuilder xml = new StringBuilder("<smartestresponse>");
		try {
			for (Map.Entry<String, String> result : call(method, params).entrySet()) {
				xml.append("<result name=\"").append(escape(result.getKey())).append("\">").append(escape(result.getValue())).append("</result>");
			}
		} catch (Exception refused) {
			xml.append("<error>").append(escape(refused.getMessage())).append("</error>");
		}
		byte[] answer = Base64.getEncoder().encodeToString(xml.append("</smartestresponse>").toString().getBytes(StandardCharsets.UTF_8))
				.getBytes(StandardCharsets.UTF_8);
		send(exchange, 200, encrypted ? rsa(answer, Cipher.ENCRYPT_MODE, KEY_SIZE - 11) : answer);
	}

	private Map<String, String> call(String method, Map<String, String> params) throws Exception {
		Map<String, String> results = new LinkedHashMap<>();
		switch (method) {
			case "findAuthenticationServerAddress":
				Properties server = properties(new File(dataFolder, "server.properties"));
				copy(server, results, "authenticationServerAddress", "olaExerciseAddress");
				break;
			case "getVerificationInfo":
				copy(book(params), results, "machineCode", "mobileMachineCode", "expireTime", "patchVersion");
				results.put("serverTime", String.valueOf(System.currentTimeMillis()));
				break;
			case "getBookDownloadLinkPrefix":
			case "getBookDownloadLinkPrefixByDashboardMode":
				copy(book(params), results, "prefix", "supportVersion");
				break;
			case "verifyBookCode":
				throw new Exception("The book code cannot be verified.");
			default:
				throw new Exception("Unknown method: " + method);
		}
		return results;
	}

	private Properties book(Map<String, String> params) throws Exception {
		File file = new File(new File(dataFolder, "books"), params.get("bookUID") + ".properties");
		if (!file.isFile()) {
			throw new Exception("Unknown book: " + params.get("bookUID"));
		}
		return properties(file);
	}

	private static void copy(Properties from, Map<String, String> to, String... keys) {
		for (String key : keys) {
			if (from.getProperty(key) != null) {
				to.put(key, from.getProperty(key));
			}
		}
	}

	private static Properties properties(File file) throws IOException {
		Properties properties = new Properties();
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			}
		}
		return properties;
	}

	/** RSA with the private key, block by block. */
	private byte[] rsa(byte[] data, int mode, int blockSize) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(mode, privateKey);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int offset = 0; offset < data.length; offset += blockSize) {
			out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
		}
		return out.toByteArray();
	}

	private static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		if (exchange.getRequestMethod().equals("HEAD")) {
			body = new byte[0];
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
