/*
 * Runs the HTTP server behind a WebView page and routes each request by its path with the leading
 * slash removed. A registered text path or file path is answered at once. An upload path saves the
 * POST body to a temporary file. Any other request is handed to the page's JavaScript and stays
 * open until completeAbacusServerRespondBlock answers it. Each handed-over request gets an id from
 * sessionCounter and waits in sessionPool until it is answered or resetSessionCounter closes it.
 * SYNC_ABACUS_SERVER guards the path tables, and SYNC_SESSSION_COUNTER guards the counter, the
 * pool and the access log.
 */
package hk.com.torvoria.android.lib.data;

import android.webkit.WebView;

import hk.com.torvoria.android.lib.AbacusActivityHandler;
import hk.com.torvoria.android.lib.AbacusEncryptionEngine;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AbacusHttpServer extends NanoHTTPDEx {

    /**
     * Raised only by getSessionID, so the first id after construction or a reset is 1. Ids can
     * repeat after resetSessionCounter sets this back to 0.
     */
    private int sessionCounter = 0;
    /**
     * Holds requests that wait for the page's answer, keyed by session id. This plain HashMap is
     * read and written only inside SYNC_SESSSION_COUNTER blocks.
     */
    private final HashMap<Integer, IHTTPSession> sessionPool = new HashMap<Integer, IHTTPSession>();

    public static final String CHARACTER_SET = "UTF-8";
    /**
     * Bodies are read in chunks of at most this many bytes, or fewer when less than this remains.
     */
    public static final int BUFFER_SIZE = 0x8000; // 32768

    /**
     * Type codes that registerServerAPI and removeServerAPI use to choose one of the three path
     * tables below.
     */
    public static final int DIRECT_MESSAGE_API = 1;
    public static final int DIRECT_FILE_API = 2;
    public static final int ACCEPT_FILE_API = 3;
    /**
     * serve checks this table first, then directFileAPI, then acceptFileAPI. A path registered
     * both as text and as a file is therefore answered with the text.
     */
    private final Map<String, String> directMessageAPI = Collections.synchronizedMap(new HashMap<String, String>());
    private final Map<String, File> directFileAPI = Collections.synchronizedMap(new HashMap<String, File>());
    private final Set<String> acceptFileAPI = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Maps the user id taken from the "id" header to "uri_millis" of that user's latest request. A
     * later request from the same user overwrites the earlier entry.
     */
    private final HashMap<String, String> serverAccessMap = new HashMap<String, String>();

    /**
     * Keeps the latest percentage reported for each file answer id. It is cleared by
     * resetSessionCounter.
     */
    private final HashMap<String, Integer> fileRespondProgressMap = new HashMap<String, Integer>();

    private final Object SYNC_SESSSION_COUNTER = new Object();
    private final Object SYNC_ABACUS_SERVER = new Object();

    private final AbacusActivityHandler abacusActivityHandler;
    private final WebView caller;
    private final int portNumber;

    /**
     * The port goes to NanoHTTPDEx for listening and is also kept so that the JavaScript hooks can
     * tell which server is calling.
     */
    public AbacusHttpServer(AbacusActivityHandler abacusActivityHandler, WebView caller, int port) {
        super(port);
        this.abacusActivityHandler = abacusActivityHandler;
        this.caller = caller;
        this.portNumber = port;
    }

    /**
     * Progress callback passed to createFileResponse when the page answers with a file; see
     * completeAbacusServerRespondBlock.
     */
    private class ServerSendFileDataService implements FileResponse.DataSendCallBack {

        private final WebView caller;
        private final int portNumber;

        public ServerSendFileDataService(WebView caller, int portNumber) {
            this.caller = caller;
            this.portNumber = portNumber;
        }

        /**
         * Overwrites the last percentage stored for the id, so the map holds only the newest value
         * per file answer.
         */
        public void dataSend(final String id, final int percentage) {
            fileRespondProgressMap.put(id, percentage);
        }
    }

    /**
     * Requests on the direct paths, and failures, are completed on the calling thread. Uploads and
     * handed-over requests return without a response: the session is completed later from the
     * thread pool. One exception is a truncated upload, which gets no response at all.
     */
    @Override
    public void serve(final IHTTPSession session) {

        ByteArrayOutputStream receivingRawBytes = null;
        try {
            Map<String, String> header = session.getHeaders();
            Map<String, String> parms = session.getParms();
            String uriSt = session.getUri();
            // "/upload" becomes "upload", and "/" becomes "", because table keys are stored
            // without the slash.
            final String uri = uriSt.substring(1);

            // Runs for every request before routing, so direct paths are logged as well.
            logServerAccess(uri, header);

            if (directMessageAPI.containsKey(uri)) {
                String message = getDirectRespondMessage(uri);

                Response response = new Response(Response.Status.OK, "text/plain", message);
                session.completeResponse(response);
                return;

            } else if (directFileAPI.containsKey(uri)) {
                File file = directFileAPI.get(uri);

                // A direct file has no progress id and no callback, unlike the files the page
                // sends through completeAbacusServerRespondBlock.
                Response response = createFileResponse(session, "" , file, null);
                session.completeResponse(response);
                return;

            } else {
                // Each header becomes an element such as <header key='content-length'
                // value='5'></header>. The whole payload is later joined and Base64 encoded for
                // the page.
                String headerResult = "<headers>";
                for (final String key : header.keySet()) {
                    headerResult += "<header key='" + key + "' value='" + header.get(key) + "'></header>";
                }
                headerResult += "</headers>";

                String paramResult = "<parameters>";
                for (final String key : parms.keySet()) {
                    paramResult += "<param key='" + key + "' value='" + parms.get(key) + "'></param>";
                }
                paramResult += "</parameters>";

                String uriResult = "<uri>" + uri + "</uri>";

                String contentTag = "";

                // An upload path needs a POST with both content-length and file-extension headers.
                // Anything else throws, and the outer catch answers with an internal error.
                if (acceptFileAPI.contains(uri)) {
                    if (session.getMethod() == Method.POST && header.containsKey("content-length") && header.containsKey("file-extension")) {

                        String extensionName = "";
                        // An empty extension gives no suffix, and "png" gives ".png".
                        if (header.get("file-extension").equals("")) {
                            extensionName = "";
                        } else {
                            extensionName = "." + header.get("file-extension");
                        }

                        // The name starts with the current time in milliseconds, and the file goes
                        // in the directory FileUtils resolves for "%TEMP%".
                        File outputFile = File.createTempFile(String.valueOf(new Date().getTime()), extensionName, FileUtils.getCorrespondingFile("%TEMP%"));

                        FileOutputStream fos = new FileOutputStream(outputFile);
                        boolean success = false;
                        try {

                            byte[] buf = new byte[BUFFER_SIZE];
                            int rlen = 0;
                            // A non-numeric length throws inside this try. The finally closes and
                            // deletes the file, and the outer catch then answers with an internal
                            // error.
                            int size = Integer.valueOf(header.get("content-length"));

                            // Reads exactly content-length bytes. For example, 40000 is read as
                            // 32768 and then 7232.
                            while (size > 0) {
                                int maxAmountToRead = BUFFER_SIZE;
                                if (BUFFER_SIZE > size) {
                                    maxAmountToRead = size;
                                }
                                rlen = session.getInputStream().read(buf, 0, maxAmountToRead);
                                fos.write(buf, 0, rlen);
                                size -= rlen;
                            }
                            success = true;
                        } catch (EOFException eof) {
                            // a truncated upload is discarded without a response
                        } finally {
                            // For exceptions other than EOFException, the partial file is also
                            // closed and deleted here before the outer catch sends the error.
                            fos.close();
                            if (!success) {
                                FileUtils.deleteFilesAndDirectories(outputFile);
                            }
                        }

                        // the file is closed before the web view is notified
                        if (success) {
                            String fileUrlPath = "<filepath>" + FileUtils.getUrlPath(outputFile) + "</filepath>";
                            // The session is registered before the post to the UI thread, so an
                            // answer from the page can always find it in sessionPool.
                            final int sessionID = getSessionID();
                            registerSession(sessionID, session);

                            // Encoding lets the payload pass through the JavaScript string literal
                            // built by generateRespondScript.
                            final String callToWebViewData = Base64Coder.encodeString(headerResult + paramResult + uriResult + fileUrlPath);
                            // loadUrl has to run on the UI thread. This server thread returns
                            // without answering, and the page answers later.
                            abacusActivityHandler.getUIHandler().post(new Runnable() {
                                public void run() {
                                    try {
                                        // The payload is written into the page first, then the
                                        // hook is called with the port, path and session id. The
                                        // hook is called only if the page defines it.
                                        caller.loadUrl(AbacusNativeRequest.generateRespondScript(callToWebViewData));
                                        caller.loadUrl("javascript: if (window.AbacusServerEngine.nativeAcceptServerFile) { AbacusServerEngine.nativeAcceptServerFile("
                                            + portNumber + ", \"" + uri + "\", \"" + sessionID + "\"); }");
                                    } catch (final Exception ex) {
                                        // The error answer is sent from the server thread pool,
                                        // not from the UI thread.
                                        Runnable finishCallBack = new Runnable() {
                                            public void run() {
                                                Response response = createInternalErrorResponse(ex.toString());
                                                session.completeResponse(response);
                                            }
                                        };
                                        submitToServerThreadPool(finishCallBack);
                                    }
                                }
                            });
                        }
                        return;
                    } else {
                        // The outer catch turns this into an internal error answer that carries
                        // this message.
                        throw new Exception("Invalid receive file session!");
                    }
                } else {

                    String rawBody = "";
                    // Only POST and PUT bodies are read; other methods send an empty
                    // <requestdata></requestdata>.
                    if ((session.getMethod() == Method.POST) || (session.getMethod() == Method.PUT)) {
                        receivingRawBytes = new ByteArrayOutputStream();

                        try {
                            byte[] buf = new byte[BUFFER_SIZE];
                            int rlen = 0;
                            int rlen2 = 0;

                            // Without content-length, only the byte count that available() reports
                            // at this moment is read. A count of 0 gives an empty body.
                            if (header.containsKey("content-length")) {
                                rlen = Integer.valueOf(header.get("content-length"));
                            } else {
                                rlen = session.getInputStream().available();
                            }
                            while (rlen > 0) {
                                int maxAmountToRead = BUFFER_SIZE;
                                if (BUFFER_SIZE > rlen) {
                                    maxAmountToRead = rlen;
                                }
                                rlen2 = session.getInputStream().read(buf, 0, maxAmountToRead);
                                receivingRawBytes.write(buf, 0, rlen2);
                                rlen -= rlen2;
                            }
                        } catch (EOFException eof) {
                            // keep whatever was received before the stream ended
                        }
                        // The body is decoded as UTF-8 and placed between the tags as it is.
                        rawBody = new String(receivingRawBytes.toByteArray(), CHARACTER_SET);
                        // Closing a ByteArrayOutputStream has no effect, so the second close in
                        // the finally block does no harm.
                        receivingRawBytes.close();
                    }
                    contentTag = "<requestdata>" + rawBody + "</requestdata>";

                    final int sessionID = getSessionID();
                    registerSession(sessionID, session);

                    final String callToWebViewData = Base64Coder.encodeString(headerResult + paramResult + uriResult + contentTag);
                    abacusActivityHandler.getUIHandler().post(new Runnable() {
                        public void run() {
                            try {
                                caller.loadUrl(AbacusNativeRequest.generateRespondScript(callToWebViewData));
                                // Unlike the upload hook, this one gets only the port and the
                                // session id; the path is inside the payload.
                                caller.loadUrl("javascript: if (window.AbacusServerEngine.nativeServerCallBack) { AbacusServerEngine.nativeServerCallBack(" + portNumber + ", \"" + sessionID + "\"); }");
                            } catch (final Exception ex) {
                                Runnable finishCallBack = new Runnable() {
                                    public void run() {
                                        Response response = createInternalErrorResponse(ex.toString());
                                        session.completeResponse(response);
                                    }
                                };
                                submitToServerThreadPool(finishCallBack);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Any exception raised while routing is answered with an internal error that carries
            // the exception text.
            Response response = createInternalErrorResponse(e.toString());
            session.completeResponse(response);
        } finally {
            if (receivingRawBytes != null) {
                try {
                    receivingRawBytes.close();
                } catch (IOException ioe) {
                }
            }
        }
    }


    /**
     * Returns the text registered for the path, or null if there is none. Reading under
     * SYNC_ABACUS_SERVER keeps it in step with registerServerAPI and removeServerAPI.
     */
    public String getDirectRespondMessage(String uri) {
        synchronized (SYNC_ABACUS_SERVER) {
            return directMessageAPI.get(uri);
        }
    }

    /**
     * Base64-decodes the "id" header, decrypts it twice, and keeps the second "_"-separated part
     * as the user id; for example "a_b_c" gives "b". Every failure is swallowed, including a token
     * with no underscore, so logging never blocks the request.
     */
    public void logServerAccess(String uri, Map<String, String> headers) {
        try {
            if (headers.containsKey("id")) {
                byte[] tokenInBytes = Base64Coder.decode(headers.get("id"));
                tokenInBytes = AbacusEncryptionEngine.decryptAbacusBinaryMessage(tokenInBytes);
                String encryptToken = new String(tokenInBytes, "UTF-8");
                String plainToken = AbacusEncryptionEngine.decryptAbacusMessageScheme2(encryptToken);
                String externalUserUID = plainToken.split("_")[1];
                // Uses the same lock as resetSessionCounter, which clears this map.
                synchronized (SYNC_SESSSION_COUNTER) {
                    serverAccessMap.put(externalUserUID, uri+"_"+new Date().getTime());
                }
            }
        } catch (Throwable t) {

        }
    }

    /**
     * Returns the live map itself, so later requests go on changing what the caller holds.
     */
    public HashMap<String, String> getServerAccessLog() {
        return serverAccessMap;
    }

    /**
     * Reads respond[1] as the session id, [2] as the error flag, [3] as the file flag, [4] as the
     * text, error message or file path, and [5] as the progress id for a file. The session is
     * removed first, so a second answer with the same id finds nothing and is ignored. If the id
     * is not a number, the answer is dropped silently.
     */
    public void completeAbacusServerRespondBlock(final String[] respond) {
        try {
            int sessionID = Integer.valueOf(respond[1]);
            final IHTTPSession session = removeSession(sessionID);
            if (session != null) {
                Runnable finishCallBack = new Runnable() {
                    public void run() {
                        try {
                            // parseBoolean is true only for "true" in any letter case. For example
                            // {"x","3","false","false","hi"} sends OK "hi" to session 3.
                            Boolean isRespondError = Boolean.parseBoolean(respond[2]);
                            Boolean isFileRespond = Boolean.parseBoolean(respond[3]);

                            Response response;
                            String respondString = respond[4];

                            if (isRespondError) {
                                response = createInternalErrorResponse(respondString);
                            } else {
                                if (isFileRespond) {
                                    String id = respond[5];
                                    File file = FileUtils.getCorrespondingFile(respondString);
                                    // File progress is stored in fileRespondProgressMap under the
                                    // id the page sent in respond[5].
                                    response = createFileResponse(session, id, file , new ServerSendFileDataService(caller, portNumber));
                                } else {
                                    response = new Response(Response.Status.OK, "text/plain", respondString);
                                }
                            }

                            session.completeResponse(response);
                        } catch (Exception ex) {

                            // A failure while building the answer still completes the session,
                            // with an internal error.
                            Response response = createInternalErrorResponse(ex.toString());
                            session.completeResponse(response);
                        }
                    }
                };
                submitToServerThreadPool(finishCallBack);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clears the counter, the log and the progress map. The same error Response is then sent to
     * every waiting session before the pool is emptied.
     */
    public void resetSessionCounter() {
        synchronized (SYNC_SESSSION_COUNTER) {
            sessionCounter = 0;
            serverAccessMap.clear();
            fileRespondProgressMap.clear();

            if (sessionPool.size() > 0) {

                Response response = createInternalErrorResponse("Force close server !");

                for (IHTTPSession session: sessionPool.values())  {
                    session.completeResponse(response);
                }
            }
            sessionPool.clear();
        }
    }

    /**
     * One name may be registered in several tables. Registering a name again in the same table
     * replaces the old entry.
     */
    public void registerServerAPI(int apiType, String apiName, String respond) throws Exception {
        synchronized (SYNC_ABACUS_SERVER) {
            switch (apiType) {
                case DIRECT_MESSAGE_API:
                    directMessageAPI.put(apiName, respond);
                    break;
                case DIRECT_FILE_API:
                    // An empty path is rejected before FileUtils resolves it.
                    if (respond.equals("")) {
                        throw new Exception("File not found at the destination: empty input !");
                    }
                    File file = FileUtils.getCorrespondingFile(respond);
                    // The file must already exist at registration; the stored File is checked
                    // again only when it is served.
                    if (file.exists()) {
                        directFileAPI.put(apiName, file);
                    } else {
                        throw new Exception("File not found at the destination: " + respond);
                    }
                    break;
                case ACCEPT_FILE_API:
                    acceptFileAPI.add(apiName);
                    break;
                default:
                    throw new Exception("Unknown API type ! " + apiType);
            }
        }
    }

    /**
     * Returns true only if the name was present in the chosen table. An unknown type throws
     * instead of returning false.
     */
    public boolean removeServerAPI(int apiType, String apiName) throws Exception  {
        synchronized (SYNC_ABACUS_SERVER) {
            boolean removeSuccess = false;
            switch (apiType) {
                case DIRECT_MESSAGE_API:
                    if (directMessageAPI.remove(apiName) != null) {
                        removeSuccess = true;
                    }
                    break;
                case DIRECT_FILE_API:
                    if (directFileAPI.remove(apiName) != null) {
                        removeSuccess = true;
                    }
                    break;
                case ACCEPT_FILE_API:
                    removeSuccess = acceptFileAPI.remove(apiName);
                    break;
                default:
                    throw new Exception("Unknown API type ! " + apiType);
            }
            return removeSuccess;
        }
    }

    /**
     * The counter is raised before it is read. For example, after ids 1 and 2 the next id is 3.
     */
    private int getSessionID() {
        synchronized (SYNC_SESSSION_COUNTER) {
            sessionCounter ++;
            return sessionCounter;
        }
    }

    private void registerSession(int sessionID, IHTTPSession session) {
        synchronized (SYNC_SESSSION_COUNTER) {
            sessionPool.put(sessionID, session);
        }
    }

    private IHTTPSession removeSession(int sessionID) {
        synchronized (SYNC_SESSSION_COUNTER) {
            return sessionPool.remove(sessionID);
        }
    }

}
