/*
 * Forwards each UDP payload received by UdpBroadcastServer into a WebView: the bytes are decoded
 * as UTF-8 and, on the WebView's handler, passed to the page as a response script, then followed
 * by a listener call carrying this port number.
 */
package hk.com.torvoria.android.lib.data;

import android.webkit.WebView;

public class UdpReceiveDataService implements UdpBroadcastServer.ReceiveDataCallBack{
	
	private final WebView caller;
	private final int portNumber;
	
	public UdpReceiveDataService(WebView caller, int portNumber) {
		this.caller = caller;
		this.portNumber = portNumber;
	}

	@Override
	public void receiveData(byte[] receivedData) {
		try{
			final String receiveString = new String(receivedData, "UTF-8");
			// Posted because receiveData is called from the socket's receive thread; both loadUrl
			// calls then run in order on the WebView's handler, response script first, then the
			// port notification.
			this.caller.getHandler().post(new Runnable(){
				@Override
				public void run() {
					if(UdpReceiveDataService.this.caller != null){
						UdpReceiveDataService.this.caller.loadUrl(AbacusNativeRequest.generateRespondScript(receiveString));
						UdpReceiveDataService.this.caller.loadUrl("javascript: if (window.AbacusServerEngine.nativeListeningBroadcastCallBack) { AbacusServerEngine.nativeListeningBroadcastCallBack(" + UdpReceiveDataService.this.portNumber + "); }");
					}
				}});
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

}
