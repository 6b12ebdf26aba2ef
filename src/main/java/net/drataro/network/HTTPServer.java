/*
 * Runs a small HTTP accept loop on a background thread. start() spawns a thread that executes
 * run(). run() first waits for any previously opened listening socket to be closed, then binds a
 * ServerSocket, moving to the next port when binding fails. Each accepted connection is handed to
 * a RequestHandler on its own thread. The listening socket is a static field shared by all
 * instances. stop() sets the volatile stop flag before closing that socket, which makes a blocked
 * accept() fail and lets the loop exit.
 */
package net.drataro.network;

import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ClosedByInterruptException;

public class HTTPServer implements Runnable {
	private   final   boolean DBG = true;
	static    final   String  TAG = "HTTPServer";
	private   final   int     MAX_TRY	  = 200;
	private   final   int     MAX_CLOSE_TRY = 5; /** number of attempts to close the previous server socket */
	private   final   int     LATENCY_BEFORE_WORKING = 2000; /** ms to sleep between close attempts */
	
	private  int      mPort      = 5017;
	private  String   mHostName  = null; 
	/**
	 * Volatile so that run() on the worker thread sees a stop() call made from another thread.
	 */
	private volatile boolean mStop = false;
	/**
	 * Static, so a new instance's run() first waits for the socket left by an earlier instance to
	 * be closed.
	 */
	private static ServerSocket  sServerSocket = null;
	private  Thread  mRunnable   = null;

	
	public HTTPServer(final int port) {
		this.mPort = port;
	}

	public void start() {
		if (DBG)
			Log.v(TAG, Thread.currentThread().getName() + " => Starting ...");

		mStop = false;
		
		// An instance has only one worker thread; calling start() again while it runs only resets
		// the stop flag.
		if (mRunnable == null) {
			mRunnable  = new Thread(this);
			mRunnable.start();
			if (DBG)
				Log.v(TAG, mRunnable.getName() + "  Starting ...end");
		}
	}
	
	public void stop() {
		if (DBG)
			Log.v(TAG, Thread.currentThread().getName() + " => Stopping ...");	
		mStop = true;
		// The socket is closed before the interrupt because a plain ServerSocket.accept() does not
		// react to Thread.interrupt(); closing it is what unblocks the worker.
		closeSocket();
		
		if (mRunnable != null) {
			if (DBG)
				Log.v(TAG, mRunnable.getName() + " => Stopping ...end");
			mRunnable.interrupt();
			mRunnable = null;
		}
	}
	
	private synchronized void closeSocket() {
		if (sServerSocket != null) {
			try {
				sServerSocket.close();
				Log.v(TAG,  
						Thread.currentThread().getName() + " Socket Closed:" + sServerSocket.isClosed());
				sServerSocket = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void run() {
		int trycount = 0;
		/** wait for the previous server socket to close */
		try {
			int closeTry = 0;
			// closeSocket() clears the field when close succeeds, so this loop repeats only when
			// close() throws. After 5 attempts of 2000 ms each, about 10 s, the reference is
			// dropped anyway.
			while (!mStop && sServerSocket != null) {
				if (DBG) 
					Log.v(TAG, Thread.currentThread().getName() + "  wait for closing previous Server Socket");
				
				closeSocket();
				Thread.sleep(LATENCY_BEFORE_WORKING);
				++closeTry;
				if (closeTry >= MAX_CLOSE_TRY) {
					sServerSocket = null; 
					break;
				}
			}
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			Log.e(TAG, Thread.currentThread().getName() + " http server can't be started, user interrupt this");
			return;
		}
		
		while (trycount < MAX_TRY) {
			try {
				sServerSocket = new ServerSocket(mPort);
				if(sServerSocket != null) {
					Log.i(TAG, "Server port, bound " + sServerSocket.isBound() 
							 + ", closed " + sServerSocket.isClosed());
				}
				
				break;
			} catch (IOException e) {//try next
				if (DBG) 
					Log.w(TAG, "Can't create server on port:" + mPort + ", try next");
				// mPort keeps the port last tried, so getPort() and getURL() report the bound port
				// after success. After a total failure it holds one past the last attempt, 5217
				// from the default.
				++mPort;
				// Stop after MAX_TRY ports: from the default 5017 that is port 5216.
				if (trycount + 1 >= MAX_TRY) {
					e.printStackTrace();
					Log.e(TAG, Thread.currentThread().getName() +  "http server can't be started, fail to create ServerSocket");
					sServerSocket = null;
					return;
				}
				++trycount;
			}
		};

		Log.i(TAG, "using port:" + mPort);
		// Each pass accepts one client. Errors from accept() are logged and the loop tries again
		// unless stop() has set the flag or cleared the socket.
		while (!mStop && sServerSocket != null) {
			if (DBG) 
				Log.v(TAG, Thread.currentThread().getName() + " wait for http data ....");
			
			try {
				// stop() may clear the shared socket from another thread at any time
				ServerSocket server = sServerSocket;
				if (server == null) {
					break;
				}
				Socket s = server.accept();
				if (DBG)
					Log.d(TAG, " accept connection " + s.getInetAddress().getHostAddress() + ":" + s.getPort());
				
				RequestHandler h = new RequestHandler(s);
				Thread        t  = new Thread(h);
				t.start();

			} catch (ClosedByInterruptException e) {
				e.printStackTrace();
			}catch (IOException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}finally {
				if (mStop) {
					closeSocket();
					Log.e(TAG, Thread.currentThread().getName()+ "  http server has been closed becasue the user interrupt");
				}
			}
		}
		
		closeSocket();
		Log.v(TAG, Thread.currentThread().getName()+ " Server has been stopped");
		
	}

	public  String  getURL() {
		return "http://"+ mHostName +":"+ mPort;
	}

	public  void setHost(String hostName) {
		this.mHostName = hostName;
	}
	
	public  String getHost() {
		return mHostName;
	}

	public  int    getPort() {
		return mPort;
	}
}
