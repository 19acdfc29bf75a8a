/*
 * Handles pipe-delimited requests from a WebView page that run per-port HTTP servers and UDP
 * broadcast senders or listeners, and answers most of them with a JavaScript callback Runnable
 * built by the activity handler. Each public request method splits requestData on '|' and parses
 * its fields; the port comes first except in the broadcast start request, which puts the payload
 * first. It then looks up, creates or stops a server in one of two port-keyed maps through the
 * private helpers. A single lazily created instance owns both maps, and most helpers that change
 * them lock on the class object. A stopped HTTP server stays in its map and is reused on the next
 * start, while a stopped UDP server is removed from its map.
 */
package hk.com.torvoria.android.lib.logic;

import android.webkit.WebView;

import com.google.gson.Gson;

import hk.com.torvoria.android.lib.AbacusActivityHandler;
import hk.com.torvoria.android.lib.data.AbacusHttpServer;
import hk.com.torvoria.android.lib.data.AbacusNativeRequest;
import hk.com.torvoria.android.lib.data.Base64Coder;
import hk.com.torvoria.android.lib.data.UdpBroadcastServer;
import hk.com.torvoria.android.lib.data.UdpReceiveDataService;

import java.util.HashMap;

public class AbacusServerLogicController {

    /**
     * Shared instance, created by the first getInstance call.
     */
    private static AbacusServerLogicController nativeController;

    /**
     * UDP senders and listeners keyed by local port; a port holds at most one server, whether it
     * sends or listens.
     */
    private final HashMap<Integer, UdpBroadcastServer> udpBroadcastServerMap = new HashMap<>();
    /**
     * HTTP servers keyed by port; getHttpServer adds entries on first use, and they stay after a
     * stop until removeAllServerAPI or stopAllHttpServer drops them.
     */
    private final HashMap<Integer, AbacusHttpServer> abacusHttpServerMap = new HashMap<>();

    /**
     * Double-checked creation: the unlocked null test skips the lock once the instance exists, and
     * the second test inside the lock keeps two threads that both saw null from each building an
     * instance.
     */
    public static AbacusServerLogicController getInstance() {
        if (nativeController == null) {
            synchronized (AbacusServerLogicController.class) {
                if (nativeController == null) {
                    nativeController = new AbacusServerLogicController();
                }
            }
        }
        return nativeController;
    }

    /**
     * Expects requestData as 'port|reqType[|webserviceName[|placeholderUID]]'; for example
     * '8080|1|login' registers reqType 1 under 'login' with an empty placeholder UID. The server
     * is created if the port has none yet, so APIs can be registered before startServer. A missing
     * port or type field throws ArrayIndexOutOfBoundsException, and a non-numeric one throws
     * NumberFormatException.
     */
    public Runnable registerServerAPI(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
        String[] request = abacusNativeRequest.requestData.split("\\|");
        int port = Integer.valueOf(request[0]);
        int reqType = Integer.valueOf(request[1]);
        String webserviceName = "";
        if (request.length > 2)
            webserviceName = request[2];
        String responePlaceholderUID = "";
        if (request.length > 3)
            responePlaceholderUID = request[3];

        AbacusHttpServer server = getHttpServer(abacusActivityHandler, caller, port);
        server.registerServerAPI(reqType, webserviceName, responePlaceholderUID);
        return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, "true");
    }

    /**
     * Unlike register, the web service name is required here, so 'port|reqType' alone throws on
     * request[2]. The callback carries the boolean from the server's removeServerAPI as 'true' or
     * 'false'.
     */
    public Runnable removeServerAPI(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
        String[] request = abacusNativeRequest.requestData.split("\\|");
        int port = Integer.valueOf(request[0]);
        int reqType = Integer.valueOf(request[1]);
        String webserviceName = request[2];

        AbacusHttpServer server = getHttpServer(abacusActivityHandler, caller, port);
        boolean successRemoved = server.removeServerAPI(reqType, webserviceName);
        return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, String.valueOf(successRemoved));
    }

    /**
     * Drops the whole server object for the port, along with everything registered on it, but only
     * when that server is not running; a live server makes this throw instead, so stopServer must
     * come first. A port that has no server still answers 'true'.
     */
    public Runnable removeAllServerAPI(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
        boolean isServerStarted = false;
        String[] request = abacusNativeRequest.requestData.split("\\|");
        int port = Integer.valueOf(request[0]);
        AbacusHttpServer server = abacusHttpServerMap.get(port);
        if (server != null && server.isAlive()) {
            isServerStarted = true;
        }
        if (isServerStarted) {
            throw new Exception("The server is started, it should not be closed !");
        }
        removeHttpServer(port);
        return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, "true");
    }

    /**
     * Answers 'true' only when the port has a server that isAlive; an unknown port answers 'false'
     * without a server being created.
     */
    public Runnable isServerStarted(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
        boolean isServerStarted = false;

        String[] request = abacusNativeRequest.requestData.split("\\|");
        int port = Integer.valueOf(request[0]);
        AbacusHttpServer server = abacusHttpServerMap.get(port);
        if (server != null && server.isAlive()) {
            isServerStarted = true;
        }

        return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, String.valueOf(isServerStarted));
    }

    /**
     * Stops any current server on the port first, because the map keeps the old object.
     * getHttpServer then returns that same object, or a new one, and its session counter is reset
     * before start. The callback carries the device IP address from the handler instead of a flag.
     */
    public Runnable startServer(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
        String[] request = abacusNativeRequest.requestData.split("\\|");
        int port = Integer.valueOf(request[0]);

        stopHttpServer(port);
        AbacusHttpServer server = getHttpServer(abacusActivityHandler, caller, port);
        server.resetSessionCounter();
        server.start();

        String ipAddress = abacusActivityHandler.getIPAddress();
        return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, ipAddress);
    }

    /**
     * Stops the port's server but keeps it in the map, so the object and whatever was registered
     * on it are there for the next startServer. Answers 'true' even if the port had no server.
     */
    public Runnable stopServer(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
        String[] request = abacusNativeRequest.requestData.split("\\|");
        int port = Integer.valueOf(request[0]);

        stopHttpServer(port);
        return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, "true");
    }

    /**
     * Creates a server for the port if none exists. It serializes the server's access log map to
     * JSON with Gson and passes that through Base64Coder.encodeString before it goes into the
     * callback.
     */
    public Runnable getServerAccessLog(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
        String[] request = abacusNativeRequest.requestData.split("\\|");
        int port = Integer.valueOf(request[0]);

        AbacusHttpServer server = getHttpServer(abacusActivityHandler, caller, port);
        HashMap<String, String> accessLog = server.getServerAccessLog();
        String jsonString = new Gson().toJson(accessLog);
        return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, Base64Coder.encodeString(jsonString));
    }

    /**
     * Expects 'data|broadcastPort|broadcastToPort|period'; the payload is sent as UTF-8 bytes, so
     * it cannot itself contain '|'. Any sender or listener already on broadcastPort is stopped and
     * removed first, so createBoardcastServer then builds a new UdpBroadcastServer.
     */
    public Runnable startBroadcastServerSignal(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
        String[] request = abacusNativeRequest.requestData.split("\\|");
        String data = request[0];
        int broadcastPort = Integer.valueOf(request[1]);
        int broadcastToPort = Integer.valueOf(request[2]);
        long period = Long.valueOf(request[3]);

        stopBroadcastServer(broadcastPort);
        UdpBroadcastServer server = createBoardcastServer(caller, broadcastPort);
        server.openBroadcastServer(data.getBytes("UTF-8"), broadcastPort, broadcastToPort, period);
        return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, "true");
    }

    /**
     * Stops and removes whatever UDP server holds the port, whether it is a sender or a listener,
     * and answers 'true' even if the port had none.
     */
    public Runnable stopBroadcastServerSignal(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
        String[] request = abacusNativeRequest.requestData.split("\\|");
        int broadcastPort = Integer.valueOf(request[0]);

        stopBroadcastServer(broadcastPort);
        return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, "true");
    }

    /**
     * Listening shares the port-keyed map with broadcasting, so it ends any broadcast started on
     * the same port number. A new UdpReceiveDataService, built for this WebView and port, is
     * handed to listenBroadcastPacket.
     */
    public Runnable startListeningBroadcastSignal(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
        String[] request = abacusNativeRequest.requestData.split("\\|");
        int listeningPort = Integer.valueOf(request[0]);

        stopBroadcastServer(listeningPort);
        UdpBroadcastServer server = createBoardcastServer(caller, listeningPort);
        server.listenBroadcastPacket(new UdpReceiveDataService(caller, listeningPort), listeningPort);
        return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, "true");
    }

    /**
     * Does the same as stopBroadcastServerSignal; both end whatever UDP server holds the port.
     */
    public Runnable stopListeningBroadcastSignal(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
        String[] request = abacusNativeRequest.requestData.split("\\|");
        int listeningPort = Integer.valueOf(request[0]);

        stopBroadcastServer(listeningPort);
        return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, "true");
    }

    /**
     * Returns no callback. The whole split array, port field included, goes to the port's server.
     * A port with no server drops the reply, and no server is created, unlike in register.
     */
    public void completeAbacusServerRespondBlock(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
        String[] respond = abacusNativeRequest.requestData.split("\\|");
        int port = Integer.valueOf(respond[0]);
        AbacusHttpServer server = abacusHttpServerMap.get(port);
        if (server != null) {
            server.completeAbacusServerRespondBlock(respond);
        }
    }

    /**
     * Ignores requestData; the callback carries the handler's IP address string.
     */
    public Runnable getIPAddress(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
        String ipAddress = abacusActivityHandler.getIPAddress();
        return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, ipAddress);
    }

    /**
     * Stops only the servers that are alive, then empties the map, so later requests build new
     * server objects.
     */
    public void stopAllHttpServer() throws Exception {
        synchronized (AbacusServerLogicController.class) {
            for (AbacusHttpServer server : abacusHttpServerMap.values()) {
                if (server.isAlive())
                    server.stop();
            }
            abacusHttpServerMap.clear();
        }
    }

    /**
     * Calls stopService on every UDP server whatever its state, then empties the map.
     */
    public void stopAllBoardcastServer() throws Exception {
        synchronized (AbacusServerLogicController.class) {
            for (UdpBroadcastServer server : udpBroadcastServerMap.values()) {
                server.stopService();
            }
            udpBroadcastServerMap.clear();
        }
    }

    /**
     * Find-or-create under the class lock, so two requests for a new port share one server. The
     * server is bound to the WebView of the request that created it, and later callers with
     * another WebView still get that one.
     */
    private AbacusHttpServer getHttpServer(AbacusActivityHandler abacusActivityHandler, WebView caller, int port) {
        synchronized (AbacusServerLogicController.class) {
            AbacusHttpServer server;
            if (abacusHttpServerMap.containsKey(port)) {
                server = abacusHttpServerMap.get(port);
            } else {
                server = new AbacusHttpServer(abacusActivityHandler, caller, port);
                abacusHttpServerMap.put(port, server);
            }
            return server;
        }
    }

    /**
     * Removes the entry without stopping the server; removeAllServerAPI checks isAlive before
     * calling this.
     */
    private void removeHttpServer(int port) {
        synchronized (AbacusServerLogicController.class) {
            abacusHttpServerMap.remove(port);
        }
    }

    /**
     * Does not remove the map entry, so the stopped server is what getHttpServer returns next for
     * this port.
     */
    private void stopHttpServer(int port) throws Exception {
        AbacusHttpServer server = abacusHttpServerMap.get(port);
        if (server != null) {
            server.resetSessionCounter();
            server.stop();
        }
    }

    /**
     * Find-or-create like getHttpServer; the server gets its role only from the caller's following
     * openBroadcastServer or listenBroadcastPacket call.
     */
    private UdpBroadcastServer createBoardcastServer(WebView caller, int port) {
        synchronized (AbacusServerLogicController.class) {
            UdpBroadcastServer server;
            if (udpBroadcastServerMap.containsKey(port)) {
                server = udpBroadcastServerMap.get(port);
            } else {
                server = new UdpBroadcastServer();
                udpBroadcastServerMap.put(port, server);
            }
            return server;
        }
    }

    /**
     * Unlike stopHttpServer, this also removes the entry, so the next start on this port gets a
     * new server object.
     */
    private void stopBroadcastServer(int port) throws Exception {
        synchronized (AbacusServerLogicController.class) {
            UdpBroadcastServer server = udpBroadcastServerMap.get(port);
            if (server != null) {
                server.stopService();
                udpBroadcastServerMap.remove(port);
            }
        }
    }
}
