package hk.com.torvoria.android.lib.data;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

// UDP as broadcast server, Multi-Usage server
// Good for broadcasting just Simple Data or for receiving broadcasted data (Single Run Method)
public class UdpBroadcastServer {
	
	public static final int MAX_PACKAGE_SIZE = 16384; // 16kb
	
	// where broadcasts are sent; runs on one machine point it at 127.0.0.1
	public static String BROADCAST_ADDRESS = "255.255.255.255";
	
	private ExecutorService singleThreadPool;
	private ScheduledExecutorService broadcastThreadPool;
	private DatagramSocket datagramSocket;
	
	public UdpBroadcastServer(){
		singleThreadPool = null;
		broadcastThreadPool = null;
		datagramSocket = null;
	}
	
	// broadcast data repeatedly until stop the service
	public void openBroadcastServer(byte[] data, int broadcastPort, int broadcastToPort, long repeatedPeriodInMillis) throws Exception{
		{ // Stop current service
			this.stopService();
		}
		
		{ // Start new service
			datagramSocket = new DatagramSocket(broadcastPort);
			datagramSocket.setBroadcast(true);
			BroadcastDataRunnable runnable = new BroadcastDataRunnable(datagramSocket, data, broadcastToPort, repeatedPeriodInMillis);
			broadcastThreadPool = Executors.newSingleThreadScheduledExecutor();
			broadcastThreadPool.scheduleAtFixedRate(runnable, 0, repeatedPeriodInMillis, TimeUnit.MILLISECONDS);
		}
	}
	
	// Runnable for broadcast
	private class BroadcastDataRunnable implements Runnable{
		final DatagramSocket socket;
		final byte[] broadcastData;
		final long repeatPeriod;
		final int broadcastToPort;
		final DatagramPacket sendPackage;
		
		public BroadcastDataRunnable(DatagramSocket socket, byte[] data, int broadcastToPort, long repeatedPeriodInMillis) throws UnknownHostException, Exception{
			this.socket = socket;
			this.broadcastData = data;
			this.repeatPeriod = repeatedPeriodInMillis;
			this.broadcastToPort = broadcastToPort;
			this.sendPackage = new DatagramPacket(data, data.length, InetAddress.getByName(BROADCAST_ADDRESS), broadcastToPort);
		}
		
		@Override
		public void run() {
			try{
				this.socket.send(this.sendPackage);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
	}
	
	// UDP Listening Method
	// Just received once at a time
	public void listenBroadcastPacket(ReceiveDataCallBack receivedCallBack, int listenPort) throws Exception{
		{ // Stop current service
			this.stopService();
		}
		
		{ // Start new service
			datagramSocket = new DatagramSocket(listenPort);
			ReceiveDataRunnable runnable = new ReceiveDataRunnable(datagramSocket, receivedCallBack);
			singleThreadPool = Executors.newSingleThreadExecutor();
			singleThreadPool.submit(runnable);
		}
	}
	
	private class ReceiveDataRunnable implements Runnable{
		private final DatagramSocket socket;
		private final ReceiveDataCallBack receiveCallBack;
		public ReceiveDataRunnable(DatagramSocket socket, ReceiveDataCallBack callback){
			this.socket = socket;
			this.receiveCallBack = callback;
		}
		
		@Override
		public void run() {
			byte[] buf = new byte[MAX_PACKAGE_SIZE]; // limitation
			DatagramPacket recv = new DatagramPacket(buf , buf.length);
			try {
				while(true){
					// restore full buffer length, receive() shrinks it to the last packet size
					recv.setLength(buf.length);
					this.socket.receive(recv);
					byte[] dataReceived = Arrays.copyOfRange(recv.getData(), 0, recv.getLength());
					if(this.receiveCallBack != null){
						this.receiveCallBack.receiveData(dataReceived);
					}
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		
		
	}
	
	// full stop for both listening and broadcasting
	public void stopService(){
		if(singleThreadPool != null){
			singleThreadPool.shutdownNow();
			singleThreadPool = null;
		}
		
		if(broadcastThreadPool != null){
			broadcastThreadPool.shutdownNow();
			broadcastThreadPool = null;
		}
		
		if(datagramSocket != null){
			datagramSocket.close();
			datagramSocket = null;
		}
	}
	
	public interface ReceiveDataCallBack{
		void receiveData(byte[] data);
	}

}
