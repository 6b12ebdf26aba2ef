/*
 * Sends and answers SSDP messages on the UDP multicast group at port 1900, so that a media server
 * described by DLNAService can be found on the local network. listen starts two threads. One
 * sleeps a random time and then calls sendAlive. The other receives datagrams on a group-joined
 * socket and answers valid M-SEARCH requests with unicast 200 OK replies built by sendDiscover.
 * sendAlive and sendByeBye queue a request in sSenderList under its lock and start a sender thread
 * if none exists; that thread multicasts five NOTIFY packets per round over the shared
 * sSsdpSocket. All state is static: init resets the flags, and shutDownListener stops the listener
 * and the alive thread, then waits for the sender before releasing the sending socket.
 */
package net.drataro.network;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import mk.app.service.dlna.services.DLNAService;

public class UPNPNetwork {
	
	/**
	 * Kind of request queued in sSenderList and of the one the sender thread is handling now;
	 * doNothing means the sender is idle between requests.
	 */
	enum SenderState {doNothing, sendAlive, sendByebye};
	
	static final String TAG = "UPNPNetwork";
	
	private static final String CRLF = "\r\n";
	
	private static final int UPnP_PORT = 1900;
	private static final String UPnP_HOST = "239.255.255.250";
	
	private static final String M_SEARCH_HTTP = "M-SEARCH * HTTP/1.1";
	private static final String NOTIFY = "NOTIFY";
	private static final String M_SEARCH = "M-SEARCH";
	
	private static final String HOST_ME = "HOST: 239.255.255.250:1900";  //$NON-NLS-1$
	private static final String MAN = "MAN:";  //$NON-NLS-1$
	private static final String MX = "MX:";  //$NON-NLS-1$
	private static final String ST = "ST:";  //$NON-NLS-1$
	
	private static final String SSDP_ALIVE = "ssdp:alive";
	private static final String SSDP_BYEBYE = "ssdp:byebye";
	
	private static final String SSDP_ALL = "ssdp:all";
	
	private static final String URN_SERVICE = "urn:schemas-upnp-org:service";
	private static final String URN_DEVICE = "urn:schemas-upnp-org:device";
	
	private static final String UPnP_ROOT = "upnp:rootdevice";
	private static final String URN_MEDIA_SERVER = "urn:schemas-upnp-org:device:MediaServer:1";
	private static final String URN_CONTENT_DIRECTORY = "urn:schemas-upnp-org:service:ContentDirectory:1";
	private static final String URN_CONNECTION_MANAGER = "urn:schemas-upnp-org:service:ConnectionManager:1";
	
	private static Thread sListenerThread = null;
	private static Thread sAliveThread = null;
	/**
	 * Null means no sender thread exists; sendAlive and sendByeBye set it under the sSenderList
	 * lock, and the sender thread clears it when it ends.
	 */
	private static volatile Thread sSender = null;
	
	private static volatile boolean allowListenerToRun = false;//mark that the ListenerThread is allowed to continue
	private static volatile boolean isListenerRunning = false; //any current Thread running to listen?
	
	private static volatile boolean sAliveFlag = false;//control flag of AliveThread
	private static volatile boolean sAliveStatus = false;//AliveThread is running or not
	
	/**
	 * Read by sendAlive and sendByeBye to avoid queuing a request of the same kind as the one
	 * being sent. For example, while an alive round is under way, sendAlive empties the queue and
	 * adds nothing.
	 */
	private static SenderState sSenderState = SenderState.doNothing;
	private static LinkedList<SenderState> sSenderList = new LinkedList<SenderState>();
	/**
	 * Upper bound in milliseconds of the alive thread's random sleep, so announcements are spaced
	 * anywhere from 0 to just under 15 seconds plus the time to send them.
	 */
	private static final int INTERVAL_SEND_ALIVE = 15 * 1000;

	/**
	 * Formats the DATE header of search replies; sendDiscover sets its zone to GMT before use.
	 */
	private static SimpleDateFormat sSdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
	
	/**
	 * Two sockets: this one sends NOTIFY messages from a port chosen by the system, and the
	 * listener socket is bound to port 1900 to receive searches.
	 */
	private static MulticastSocket sSsdpSocket = null;
	private static MulticastSocket sListenerSocket = null;
	
	private static final boolean DBG = false;
	
	/**
	 * Resets only the flags and the sender state; threads, sockets and queued requests are left as
	 * they are.
	 */
	public static void init(){
		Log.i(TAG, "init() reset static variable to default");
				
		allowListenerToRun = false;
		isListenerRunning   = false;
		
		sAliveFlag = false;
		sAliveStatus = false; 	
		
		sSenderState = SenderState.doNothing;
	}
	
	/**
	 * Body of the sender thread, which sendAlive and sendByeBye start on demand.
	 */
	private static Runnable sSenderRunnable = new Runnable(){

		@Override
		public void run() {
			MulticastSocket ssdpSocket = null;
			try {
				// The socket is shared, so successive sender threads send from the same port until
				// shutDownListener releases it.
				ssdpSocket = getMulticastSocket();
				if(ssdpSocket == null) {
					Log.e(TAG, Thread.currentThread().getName() + " => get multicast socket fail");
					// Clearing sSender lets a later sendAlive or sendByeBye start a new thread;
					// any queued requests stay in sSenderList for it.
					sSender = null;
					return; //quit thread
				}
			} catch (IOException e1) { //usually indicates problem in the binding up stage
				e1.printStackTrace();
				sSender = null;
				return;
			}
			
			sSenderState = SenderState.doNothing;
			// Records the host the HTTP server currently uses; sendDiscover compares it with the
			// interface address to decide whether to restart that server.
			mLocalAddr = DLNAService.get().getServer().getHost();
			Random rand = new Random();// get a different random starting time for 2 packets
			// Drains the queue and then ends; sSender is set to null, under the same lock that
			// queues a request, so the next sendAlive or sendByeBye starts a fresh thread.
			while(true){
				synchronized(sSenderList){
					if(sSenderList.isEmpty()){
						sSender = null;//release Sender
						break;
					}
					// The request is taken off the queue before it is sent, so calls made during
					// sending see an empty list and decide only by sSenderState.
					sSenderState = sSenderList.getFirst();
					sSenderList.removeFirst();
				}
				if(SenderState.sendByebye == sSenderState){
					sendNotifyByeBye(ssdpSocket);
				}else if(SenderState.sendAlive == sSenderState){
					// An alive request sends the five notifications twice, each round followed by
					// a random pause of 0 to 999 ms. For example, pauses of 300 and 820 ms make
					// one request last about 1.1 s plus send time.
					sendNotifyAlive(ssdpSocket, 1);

					try {
						Thread.sleep((rand.nextInt(1*1000)));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					sendNotifyAlive(ssdpSocket, 2);
					try {
						Thread.sleep((rand.nextInt(1*1000)));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}else{
					Log.w(TAG, "A unknown given SenderState:" + sSenderState);
				}
				// Back to idle, so the next sendAlive or sendByeBye may queue a request again.
				sSenderState = SenderState.doNothing;
			}//while
			
		}//run
		
	}; //sSenderRunnable

	
	/**
	 * Builds a 200 OK search reply for one target and unicasts it to ip:port. It first refreshes
	 * the host address from the interface. If that address differs from mLocalAddr, the HTTP
	 * server is restarted, so LOCATION names the new address.
	 */
	private static void sendDiscover(String ip, int port, String searchType) throws IOException {
		Log.i(TAG, Thread.currentThread().getName()+ " sendDiscover()");
		String addr=getLocalIpAddress();
		if(addr !=null){
			DLNAService.get().setHostAddress(addr);
		}
		if(addr != null && !addr.equals(mLocalAddr)){
			mLocalAddr = addr;
			DLNAService.get().restartHttpServer();
		}
		
		// Worked case with USN "uuid:X": for searchType "uuid:X", USN becomes "uuid:X", then
		// matches and is emptied, giving "USN: uuid:X". For "upnp:rootdevice", it stays
		// "uuid:X::", giving "USN: uuid:X::upnp:rootdevice".
		String USN=DLNAService.get().getUSN()+"::";
		if(true == searchType.equals(DLNAService.get().getUSN())){
			USN=DLNAService.get().getUSN();
		}
		// The formatter has no zone field, so it is set to GMT here and the literal " GMT" is
		// appended after the time.
		sSdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		/* A search for the device's own USN is answered with the bare USN */
		if (searchType.equals(USN))
		{
			USN="";
		}
		String msg =
		"HTTP/1.1 200 OK"            + CRLF +
		"CACHE-CONTROL: max-age=1800" + CRLF +
		"DATE: "+ sSdf.format(new Date(System.currentTimeMillis())) + " GMT" + CRLF +
		"EXT: " + CRLF +
		"LOCATION: http://" + DLNAService.get().getServer().getHost()+":"+DLNAService.get().getServer().getPort() +"/description/fetch" + CRLF +
		"SERVER: " + DLNAService.get().getServerName() + CRLF +
		"ST: " + searchType + CRLF +
		"USN: " + USN+searchType + CRLF +
		"OPT: " + "\"http://schemas.upnp.org/upnp/1/0/\"; ns=01" + CRLF +
		"01-NLS: " + "2cd32728b88c2329896a75e29fe98d90" + CRLF +
		"Content-Length: 0" + CRLF + CRLF;
		// Replies go out through a fresh unicast socket, not the multicast one.
		sendReply(ip, port, msg);
	}
	
	/**
	 * 
	 * @return String representation of the server address in the network
	 */
	private static String getLocalIpAddress() {
		// Looks only at interfaces whose display name is wlan0 or eth0. Each non-loopback address
		// overwrites the last, so the result is the last one enumerated; it is null if none is
		// found or an exception occurs.
		String LocalAddress = null;
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements(); ) {
				NetworkInterface intf = en.nextElement();
				if(intf.getDisplayName().equals("wlan0") ||
						intf.getDisplayName().equals("eth0")){ 
					for (Enumeration<InetAddress> enumIpAddr = intf
							.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						if (!inetAddress.isLoopbackAddress()) {
							LocalAddress = inetAddress.getHostAddress();
						}
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return LocalAddress;
	}
	
	/**
	 * Opens a socket for each reply and closes it in finally. Failures are printed and not
	 * rethrown.
	 */
	private static void sendReply(String ip, int port, String msg) throws IOException {
		DatagramSocket ssdpUniSock = null;
		try {
			ssdpUniSock = new DatagramSocket();

			InetAddress inetAddr = InetAddress.getByName(ip);

			DatagramPacket dgmPacket = new DatagramPacket(msg.getBytes(),
					msg.length(), inetAddr, port);

			ssdpUniSock.send(dgmPacket);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (ssdpUniSock != null) ssdpUniSock.close();
		}
	}
	
	/**
	 * Replaces any pending requests with a single alive request, unless an alive is being sent
	 * right now. For example, with queue [byebye] and state sendAlive, the queue is only emptied.
	 * Because the thread check runs under the same lock the sender uses to quit, the request is
	 * taken either by the running thread's next check or by the new thread.
	 */
	public static void sendAlive() throws IOException {
		Log.i(TAG, Thread.currentThread().getName()+"Sending ALIVE...");
		synchronized(sSenderList){
			if((!sSenderList.isEmpty())) {
				sSenderList.clear();
			}
			if((sSenderState == SenderState.sendByebye) ||
					(sSenderState == SenderState.doNothing))
				sSenderList.addLast(SenderState.sendAlive);
			if(sSender == null) {
				sSender = new Thread(sSenderRunnable);
				sSender.start();
			}
		}
	}
	
	/**
	 * Mirrors sendAlive: pending requests are dropped, and a byebye already being sent stops
	 * another from being queued.
	 */
	public static void sendByeBye() throws IOException {
		Log.i(TAG, Thread.currentThread().getName()+"Sending BYEBYE...");
		synchronized(sSenderList){
			if((!sSenderList.isEmpty())) {
				sSenderList.clear();
			}
			if((sSenderState == SenderState.sendAlive) ||
					(sSenderState == SenderState.doNothing))
				sSenderList.addLast(SenderState.sendByebye);
			if(sSender == null) {
				sSender = new Thread(sSenderRunnable);
				sSender.start();
			}
		}
	}
	
	private static void releaseListenerSocket(){
		if(sListenerSocket != null) {
			Log.i(TAG, "RELEASE sListenerSocket " + sListenerSocket.toString());
			// Closed first: that ends a receive blocked in the listener, which disconnect would wait for.
			sListenerSocket.close();
			try {
				sListenerSocket.disconnect();
				sListenerSocket.leaveGroup(getUPNPAddress());
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// With the field cleared, getListenerSocket creates and joins a new socket on the next
			// listen.
			sListenerSocket = null;
		}
	}
	
	/**
	 * Creates the receiving socket lazily on port 1900 with TTL 4 and joins the group. Each call
	 * returns the same instance until it is released.
	 */
	private static MulticastSocket getListenerSocket(){
		
		if(sListenerSocket == null){
			try {
				sListenerSocket = new MulticastSocket(UPnP_PORT);
				sListenerSocket.setTimeToLive(4);
				sListenerSocket.setReuseAddress(true);
				 sListenerSocket.joinGroup(getUPNPAddress());
			} catch (IOException e) {
				e.printStackTrace();
				// a socket that did not join the group receives no searches: the next call makes a new one
				if (sListenerSocket != null) sListenerSocket.close();
				sListenerSocket = null;
				return null;
			}
		}
		
		return sListenerSocket;
	}
	
	/**
	 * Called at the end of shutDownListener, after the sender thread has ended, so no send uses
	 * the closed socket.
	 */
	private static void releaseMulticastSocket(){
		if(sSsdpSocket != null) {
			Log.i(TAG, "RELEASE ssdpSocket " + sSsdpSocket.toString());
			try {
				sSsdpSocket.disconnect();
				sSsdpSocket.leaveGroup(getUPNPAddress());
			} catch (IOException e) {
				e.printStackTrace();
			}
			sSsdpSocket.close();
			sSsdpSocket = null;
		}
	}
	
	/**
	 * Creates the sending socket on first use, on a system-chosen port with TTL 32, and joins it
	 * to the group. If setup fails, it closes the socket and rethrows, and the sender thread
	 * quits.
	 */
	private static MulticastSocket getMulticastSocket() throws IOException{
		if(sSsdpSocket != null) {
			Log.i(TAG, "USE ssdpSocket " + sSsdpSocket.toString());
		}else{
			//TODO: Why do not using specific port?
			sSsdpSocket = new MulticastSocket();
			try {
				sSsdpSocket.setReuseAddress(true);
				sSsdpSocket.setTimeToLive(32);
				sSsdpSocket.joinGroup(getUPNPAddress());
			} catch (IOException e) {
				sSsdpSocket.close();
				sSsdpSocket = null;
				throw e;
			}
			Log.i(TAG, "CREATE ssdpSocket " + sSsdpSocket.toString());
		}
		return sSsdpSocket;
	}
	
	/**
	 * Withdraws the same five targets, in the same order, that sendNotifyAlive announces.
	 */
	private static void sendNotifyByeBye(MulticastSocket ssdpSocket){
		try{
			sendNotify(ssdpSocket, UPnP_ROOT, SSDP_BYEBYE);
			sendNotify(ssdpSocket, DLNAService.get().getUSN(), SSDP_BYEBYE);
			sendNotify(ssdpSocket, URN_MEDIA_SERVER, SSDP_BYEBYE);
			sendNotify(ssdpSocket, URN_CONTENT_DIRECTORY, SSDP_BYEBYE);
			sendNotify(ssdpSocket, URN_CONNECTION_MANAGER, SSDP_BYEBYE);
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * round is used only in the log line.
	 */
	private static void sendNotifyAlive(MulticastSocket ssdpSocket, int round){
		Log.d(TAG, "sendNotifyAlive() "+ round);
		try{
			// With NT : upnp:rootdevice
			sendNotify(ssdpSocket, UPnP_ROOT, SSDP_ALIVE);
			// With NT : UUID
			sendNotify(ssdpSocket, DLNAService.get().getUSN(), SSDP_ALIVE);
			// With NT : urn:schemas-upnp-org:device:MediaServer:1
			sendNotify(ssdpSocket, URN_MEDIA_SERVER, SSDP_ALIVE);
			// With NT : urn:schemas-upnp-org:service:xxx:1
			sendNotify(ssdpSocket, URN_CONTENT_DIRECTORY, SSDP_ALIVE);
			sendNotify(ssdpSocket, URN_CONNECTION_MANAGER, SSDP_ALIVE);
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing for a null socket; otherwise builds the message and multicasts it to the group
	 * on port 1900.
	 */
	private static void sendNotify(DatagramSocket ssdpSocket, String nt, String message)
			throws IOException {
		if (ssdpSocket != null){
			String msg = buildNotify(nt, message);
			DatagramPacket ssdpPacket = new DatagramPacket(msg.getBytes(), msg.length(),
					getUPNPAddress(), UPnP_PORT);
			
			ssdpSocket.send(ssdpPacket);
		}
	}
	
	/**
	 * Written by the sender thread when it starts and by sendDiscover on the listener thread.
	 */
	private static String mLocalAddr = null;
	/**
	 * Starts the alive thread on every call, and the listener thread only when none is alive.
	 */
	public static void listen() throws IOException {

		// Set before the thread starts so that its loop test passes at once.
		sAliveFlag = true;
		Runnable rAlive = new Runnable(){
			
			public void run(){
				sAliveStatus = true;
				
				while(sAliveFlag){
					try {
						// shutDownListener clears sAliveFlag and then interrupts, which cuts this
						// sleep short. The catch pauses 100 ms, and the loop test then ends the
						// thread.
						Thread.sleep(new Random().nextInt(INTERVAL_SEND_ALIVE));
						sendAlive();
					} catch (Exception e) {
						e.printStackTrace();
						try {
							Thread.sleep(100);
						} catch (InterruptedException e1) {
							e.printStackTrace();
							sAliveStatus = false;
						}
					}
				    
				}
				sAliveStatus = false;
			}
		};
		sAliveThread = new Thread(rAlive);
		sAliveThread.start();
		allowListenerToRun = true;
		Runnable runListener = new Runnable() {
			public void run() {
				isListenerRunning = true;
				// One 1024-byte buffer is reused; zero-filling it before each receive keeps bytes
				// of a longer earlier packet out of the text.
				byte[] buf = new byte[1024];
				try{
					while(allowListenerToRun){
						// When the socket cannot be created, the loop tries again at once.
						if(getListenerSocket() == null){
							Log.w(TAG, "Listen Socket is NULL, try latter");
							continue;
						}
						Arrays.fill(buf, (byte)0);
						DatagramPacket packet_r = new DatagramPacket(buf, buf.length);
						getListenerSocket().receive(packet_r);
						
						// Decodes the whole buffer, so the text ends with NUL characters after the
						// datagram; prefix and substring checks are unaffected.
						String packetText = new String(packet_r.getData());
						String THREAD_NAME = Thread.currentThread().getName();
						if (packetText.startsWith(M_SEARCH)) {
							// M-SEARCH SSDP
							Log.v(TAG, THREAD_NAME + " Receive M-SEARCH SSDP");
							if(! isValidPacket(packetText)){
								Log.v(TAG, THREAD_NAME + " invalid M-SEARCH Packet, skip");
								continue;
							}
							try {
								// A 500 ms delay before any reply, plus another 500 ms for
								// ssdp:all, so an ssdp:all search is answered after about one
								// second.
								Thread.sleep(500);
							} catch (InterruptedException e4) {
								e4.printStackTrace();
							}
							
							String remoteAddr = packet_r.getAddress().getHostAddress();
							int remotePort = packet_r.getPort();
							String remoteAddressPort = remoteAddr + ":" + remotePort + ":";
							Log.d(TAG,  THREAD_NAME + " Receiving a M-SEARCH from [" + remoteAddressPort + "]");
							// ssdp:all is answered with five replies, one per advertised target.
							if (packetText.indexOf(SSDP_ALL) > -1) {
								try {
									Thread.sleep(500);
								} catch (InterruptedException e3) {
									e3.printStackTrace();
								}
								sendDiscover(remoteAddr, remotePort, UPnP_ROOT);
								sendDiscover(remoteAddr, remotePort, DLNAService.get().getUSN());
								sendDiscover(remoteAddr, remotePort, URN_CONTENT_DIRECTORY);
								sendDiscover(remoteAddr, remotePort, URN_MEDIA_SERVER);
								sendDiscover(remoteAddr, remotePort, URN_CONNECTION_MANAGER);
							} else {
							    // Any search naming a service URN gets a ContentDirectory reply.
							    // For example, a search for ConnectionManager:1 contains both
							    // URN_SERVICE and URN_CONNECTION_MANAGER, so it gets two replies.
							    boolean bContentDirectory = (packetText.indexOf(URN_SERVICE) > -1);
							    if(bContentDirectory){
							    	sendDiscover(remoteAddr, remotePort, URN_CONTENT_DIRECTORY);
								}
							    
							    boolean bRootDevice =  (packetText.indexOf(UPnP_ROOT) > -1);
								if (bRootDevice) {
									sendDiscover(remoteAddr, remotePort, UPnP_ROOT);
								}

								// Any device URN in the text, of whatever type, is answered as
								// MediaServer.
								boolean bMediaServer = (packetText.indexOf(URN_DEVICE) > -1);
								
								if (bMediaServer) {
									sendDiscover(remoteAddr, remotePort, URN_MEDIA_SERVER);
								}
								String USN=DLNAService.get().getUSN();
								// The USN counts only when '\r' follows it directly, that is, when
								// it ends its header line; "uuid:X::upnp:rootdevice" does not
								// match this way.
								if((packetText.indexOf(USN)>-1) 
										&& packetText.charAt(USN.length() + packetText.indexOf(USN)) == '\r'){
									sendDiscover(remoteAddr, remotePort, DLNAService.get().getUSN());
								}
								
								boolean bConnectionManager =  (packetText.indexOf(URN_CONNECTION_MANAGER) > -1);
								if(bConnectionManager){
									sendDiscover(remoteAddr, remotePort, URN_CONNECTION_MANAGER);
								}
							}
						}else if(packetText.startsWith(NOTIFY)){
							Log.i(TAG, THREAD_NAME + " NOTIFY SSDP");
						}
					}
				}catch(IOException ioe){
					ioe.printStackTrace();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						ioe.printStackTrace();
						isListenerRunning = false;
					}
				}
				
				isListenerRunning = false;
				
				return;
			}
			
		};//runListener
		
		// The listener thread is started when none is running. The alive thread above starts on
		// every call.
		if(sListenerThread == null || !sListenerThread.isAlive()){
			sListenerThread = new Thread(runListener);
			sListenerThread.start();
			Log.d(TAG, "Create new ListenerThread " + sListenerThread.toString());
		}
	}
	
	/**
	 * Requires five substrings anywhere in the text, matched case-sensitively, and returns false
	 * at the first one missing. For example, a header written "Man:" fails the MAN: check.
	 */
	private static boolean isValidPacket(String packet){
		boolean result = true;
		result &= (packet.indexOf(M_SEARCH_HTTP) > -1);
		if(!result) return false;
		result &= (packet.indexOf(HOST_ME) > -1);
		if(!result) return false;
		result &= (packet.indexOf(MAN) > -1);
		if(!result) return false;
		result &= (packet.indexOf(MX) > -1);
		if(!result) return false;
		result &= (packet.indexOf(ST) > -1);
		
		return result;
		
	}
	
	/**
	 * listen must have run first, since sListenerThread is used without a null check. Unless
	 * forced, it waits up to 500 ms plus 8 × 500 ms, 4.5 s in all, for the listener to stop before
	 * closing its socket.
	 */
	public static void shutDownListener(boolean isForceShutdown){
		Log.i(TAG, Thread.currentThread().getName()+" => shutDownListener -> sListenerThread");
		//step 1 try disconnect
		allowListenerToRun = false;
		sListenerThread.interrupt();
		
		//step 2 by releasing listenSocket
		int remains = 8; 
		try {
			Log.d(TAG, "shutting down Listener ...");
			Thread.sleep(500);
			
			while(isListenerRunning && (!isForceShutdown) && (remains > 0)){
				Log.d(TAG, "shutting down Listener remains try "+ remains);
				Thread.sleep(500);
				remains --;
			}
		} catch (InterruptedException e3) {
			e3.printStackTrace();
		}
		releaseListenerSocket();
			
		//step 3 change flag for sAliveThread
		if(sAliveThread != null){
			sAliveFlag = false;
			sAliveThread.interrupt();
			
			// Waits with no time limit until the alive thread reports that it has stopped.
			while(sAliveStatus){
				try {
					Log.d(TAG, "shutDownListener....sAliveThread 11111");
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		Log.i(TAG, "shutDownListener -> sSenderList");
		
		// Entries are removed before their packets are sent, so it also waits for the sender thread,
		// which ends once it has sent the last request.
		while(!sSenderList.isEmpty() || sSender != null) { //wait until the list is empty and the sender has ended
			try {
				Log.v(TAG, "shutDownListener....sSenderList.isEmpty 1111");
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}		
		
		// Released last, once the sender has ended and the queue is empty.
		releaseMulticastSocket();
	}
	
	/**
	 * Alive messages carry CACHE-CONTROL, LOCATION and SERVER; byebye messages carry only NT, NTS,
	 * USN and the OPT headers. The USN is bare when nt is the device's own USN, and otherwise ends
	 * in "::" plus nt.
	 */
	private static String buildNotify(String nt, String nts) {
		StringBuffer sb = new StringBuffer();
		sb.append("NOTIFY * HTTP/1.1").append(CRLF);
		sb.append("HOST: 239.255.255.250:1900").append(CRLF);
		if(nts.equals(SSDP_ALIVE)){
			// Refreshes the host address in DLNAService; unlike sendDiscover, it never restarts
			// the HTTP server.
			String addr=getLocalIpAddress();
			if(addr !=null){
				DLNAService.get().setHostAddress(addr);
			}
			sb.append("CACHE-CONTROL: max-age = 1800").append(CRLF);
			sb.append("LOCATION: http://" + DLNAService.get().getServer().getHost()
					+ ":" + DLNAService.get().getServer().getPort()+"/description/fetch").append(CRLF);
			sb.append("SERVER: " + DLNAService.get().getServerName()).append(CRLF);
		}
		sb.append("NT: " + nt).append(CRLF);
		sb.append("NTS: " + nts).append(CRLF);
		sb.append("USN: " + DLNAService.get().getUSN());
		if (!nt.equals(DLNAService.get().getUSN())) {
			sb.append("::" + nt);
		}
		sb.append(CRLF);
		sb.append("OPT: " + "\"http://schemas.upnp.org/upnp/1/0/\"; ns=01").append(CRLF);
		sb.append("01-NLS: 2cd32728b88c2329896a75e29fe98d90").append(CRLF);
		sb.append(CRLF);//add head end
		sb.append(CRLF);//add headTailer End 
		
		return sb.toString();
	}
	
	/**
	 * InetAddress.getByAddress does no DNS lookup: it pairs the given name with the four raw
	 * bytes.
	 */
	private static InetAddress getUPNPAddress() throws IOException{
		return InetAddress.getByAddress(UPnP_HOST, new byte[]{(byte)0xef, (byte)0xff, (byte)0xff, (byte)0xfa});
	}
	
}
