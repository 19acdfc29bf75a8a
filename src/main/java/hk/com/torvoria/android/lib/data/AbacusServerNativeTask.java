/*
 * Runs one server command sent from the page on a worker thread. The command name is matched
 * exactly against a fixed list, and the matching method of the AbacusServerLogicController
 * singleton is called with the handler, the WebView and the request. The Runnable that method
 * returns is handed to abacusActivityHandler.callBackToJavascript, which delivers the result to
 * the page. An unknown command, or an exception from the controller, is replaced by an
 * ErrorDialogCallback, so failures reach the same delivery path instead of escaping run.
 */
package hk.com.torvoria.android.lib.data;

import android.webkit.WebView;

import hk.com.torvoria.android.lib.AbacusActivityHandler;
import hk.com.torvoria.android.lib.ErrorDialogCallback;
import hk.com.torvoria.android.lib.logic.AbacusServerLogicController;

public class AbacusServerNativeTask implements Runnable {

    private final AbacusActivityHandler abacusActivityHandler;
    private final WebView caller;
    private final String command;
    private final AbacusNativeRequest abacusNativeRequest;

    public AbacusServerNativeTask(AbacusActivityHandler abacusActivityHandler, WebView caller, String command, AbacusNativeRequest abacusNativeRequest) {
        this.command = command;
        this.abacusNativeRequest = abacusNativeRequest;
        this.abacusActivityHandler = abacusActivityHandler;
        this.caller = caller;
    }

    /**
     * Names are compared with equals, so case and spelling must match exactly.
     */
    public void run() {

        Runnable callBack = null;
        try {
            if (command.equals("registerServerAPI")) {
                callBack = AbacusServerLogicController.getInstance().registerServerAPI(abacusActivityHandler, caller, abacusNativeRequest);

            } else if (command.equals("removeServerAPI")) {
                callBack = AbacusServerLogicController.getInstance().removeServerAPI(abacusActivityHandler, caller, abacusNativeRequest);

            } else if (command.equals("removeAllServerAPI")) {
                callBack = AbacusServerLogicController.getInstance().removeAllServerAPI(abacusActivityHandler, caller, abacusNativeRequest);

            } else if (command.equals("isServerStarted")) {
                callBack = AbacusServerLogicController.getInstance().isServerStarted(abacusActivityHandler, caller, abacusNativeRequest);

            } else if (command.equals("startServer")) {
                callBack = AbacusServerLogicController.getInstance().startServer(abacusActivityHandler, caller, abacusNativeRequest);

            } else if (command.equals("stopServer")) {
                callBack = AbacusServerLogicController.getInstance().stopServer(abacusActivityHandler, caller, abacusNativeRequest);

            } else if (command.equals("startBroadcastServerSignal")) {
                callBack = AbacusServerLogicController.getInstance().startBroadcastServerSignal(abacusActivityHandler, caller, abacusNativeRequest);

            } else if (command.equals("stopBroadcastServerSignal")) {
                callBack = AbacusServerLogicController.getInstance().stopBroadcastServerSignal(abacusActivityHandler, caller, abacusNativeRequest);

            } else if (command.equals("startListeningBroadcastSignal")) {
                callBack = AbacusServerLogicController.getInstance().startListeningBroadcastSignal(abacusActivityHandler, caller, abacusNativeRequest);

            } else if (command.equals("stopListeningBroadcastSignal")) {
                callBack = AbacusServerLogicController.getInstance().stopListeningBroadcastSignal(abacusActivityHandler, caller, abacusNativeRequest);

            } else if (command.equals("getIPAddress")) {
                callBack = AbacusServerLogicController.getInstance().getIPAddress(abacusActivityHandler, caller, abacusNativeRequest);

            } else if (command.equals("getServerAccessLog")) {
                callBack = AbacusServerLogicController.getInstance().getServerAccessLog(abacusActivityHandler, caller, abacusNativeRequest);

            } else if (command.equals("completeAbacusServerRespondBlock")) {
                // This branch does not keep a return value, so callBack stays null and null is
                // what gets handed on.
                AbacusServerLogicController.getInstance().completeAbacusServerRespondBlock(abacusActivityHandler, caller, abacusNativeRequest);

            } else {
                // Throwing here sends an unknown command through the same catch, so the page gets
                // an error dialog callback.
                throw new Exception("No Suitable Commands is found !");
            }
        } catch (Exception e) {
            // Replaces any callback chosen before the failure.
            callBack = new ErrorDialogCallback(e, abacusActivityHandler);
        }
        final Runnable completeNativeCallBackBlock = callBack;
        abacusActivityHandler.callBackToJavascript(completeNativeCallBackBlock);

    }
}
