/*
 * Runs a DLNA/UPnP media server as an Android foreground service. It loads the device and service
 * description XML into a DLNADevice, serves it through an HTTPServer, and announces the device
 * with UPNPNetwork alive and byebye messages. Two flags drive it: mStart means the service wants
 * to serve, and mStatus means the server is actually up. Wi-Fi broadcasts and the onStart and
 * onDestroy threads start or stop the server while holding the static sLock, so a start and a stop
 * never overlap. Subscribers to ContentDirectory and ConnectionManager events are kept in two
 * lists. Media changes and sharing toggles bump a counter and push UPnP NOTIFY messages to each
 * live subscriber.
 */
package mk.app.service.dlna.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.UUID;

import mk.app.service.dlna.provider.DlnaStore;
import mk.app.service.dlna.provider.MediaSyncService;
import mk.app.service.dlna.setting.MainSettingActivity;
import mk.app.service.dlna.util.AppUtil;
import mk.app.service.dlna.util.PrefConf;

import net.drataro.network.HTTPServer;
import net.drataro.network.UPNPNetwork;

/**
 * DEFAULT_SERVER_PORT, which onCreate stores, comes from the PrefConf.Defs interface implemented
 * here.
 */
public class DLNAService extends Service implements PrefConf.Defs {
	private static final boolean DBG = true;
	private static final String TAG = "DLNAService";
	
	/**
	 * notifyChange broadcasts the START pair around a start only when Wi-Fi is connected, and the
	 * STOP pair around a stop only when the server was running.
	 */
	public static final String START_SERVICE_CHANGING_START = "mk.app.service.dlna.start_services_changing_start";
	public static final String START_SERVICE_CHANGING_END = "mk.app.service.dlna.start_services_changing_end";
	public static final String STOP_SERVICE_CHANGING_START = "mk.app.service.dlna.stop_services_changing_start";
	public static final String STOP_SERVICE_CHANGING_END = "mk.app.service.dlna.stop_services_changing_end";
	
	private static final int ID_NOTIFICATION = 702409120;
	public static final long TRANS_SIZE = 100000000000L;
	
	/** The signature permission that senders of the change broadcasts must hold. */
	public static final String PERMISSION_CHANGE = "mk.app.service.dlna.services.permission.CHANGE";

	/**
	 * Set to an instance the first time onStart runs for it. get() and isServiceHasStart read it,
	 * and onDestroy never clears it.
	 */
	private static DLNAService sService = null;
	
	/**
	 * A zero-length array used only as a monitor. The start and stop threads synchronize on it,
	 * and so does the lazy creation in get().
	 */
	private static byte[] sLock = new byte[0];
	
	/**
	 * Static, so an icon chosen through setIcon stays for any instance in the process. Null makes
	 * getIcon serve the bundled default image.
	 */
	private static Uri mServerIconUri = null;
	/** Registered once: it stops whichever server runs when the process exits. */
	private static Thread sShutdownHook = null;
	private IntentFilter mWifiStateFilter;
	private WifiManager mWifiManager = null;
	private WifiManager.WifiLock mWifiLock;
	private WifiManager.MulticastLock mMulticastLock;
	
	
	/**
	 * Built in onStart from the raw XML resources, the stored USN and the friendly name.
	 * updatePreferenceString writes to it.
	 */
	private DLNADevice mDevice = null;
	private HTTPServer mServer = null;
	
	private String mServerName = null;
	
	/**
	 * The SystemUpdateID value sent in ContentDirectory NOTIFY bodies. It starts at 1 and is
	 * bumped before subscribers are told of a media change or sharing toggle.
	 */
	private int mSystemUpdateId = 1;
	
	/**
	 * True from the onStart thread until the end of the onDestroy thread. It is volatile because
	 * receiver threads and binder calls read it away from the thread that writes it.
	 */
	private volatile boolean mStart = false;
	/**
	 * True only between a finished startService and the next stopService.
	 */
	private boolean mStatus = false;
	
	/**
	 * Read from ConnectivityManager in onStart and set true by the network-state broadcast. The
	 * onStart thread starts the server only when this is true.
	 */
	private boolean mConnection = false;
	private ContentObserver mContentObserver = new MediaChangeObserver();
	
    private Handler mHandler = new Handler();
	
	
	/**
	 * Both lists are null until onStart builds them. Each list is also the lock for its own
	 * contents.
	 */
	private ArrayList<DLNAEvent> mCDSubscribe = null;
	private ArrayList<DLNAEvent> mCMSubscribe = null;
	
	/**
	 * Wi-Fi broadcasts start or stop the server. The four change actions are passed to the same
	 * mBinder methods a bound client calls, so both paths share one implementation.
	 */
	private BroadcastReceiver mWifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            	int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            	// Wi-Fi turned off: stop only when the server is running, with the force flag that
            	// stopService hands to shutDownListener. The stop runs on a new thread because it
            	// waits for sLock and does network work.
            	if(wifiState == WifiManager.WIFI_STATE_DISABLED){
                       Log.i(TAG, "wifi disable BroadcastReceiver");   
                       if(mStatus){
                               new Thread(){
                                       public void run(){
                                               synchronized (sLock) {
                                                               Log.i(TAG,Thread.currentThread().getName()+ "wifi disable BroadcastReceiver start");
                                                               stopService(true);
                                                               Log.i(TAG,Thread.currentThread().getName()+ "wifi disable BroadcastReceiver end");
                                                 }
                                       }
                               }.start();
                       }
                }
			} else if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
				NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (netInfo != null && netInfo.isConnected()) {
                		Log.i(TAG, "wifi enable BroadcastReceiver");
                		// The host refresh runs on a thread of its own and does not take sLock, so
                		// it runs independently of any start queued below.
                		new Thread(){
                			public void run(){
                				WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                    			int IpAddr = wifiInfo.getIpAddress();
        			        	if (IpAddr != 0)
        			        	{
        			    		    StringBuffer sb = new StringBuffer();
        			    		    sb.append(IpAddr & 0xff).append('.');
        			    		    sb.append((IpAddr >>>= 8) & 0xff).append('.');
        			    		    sb.append((IpAddr >>>= 8) & 0xff).append('.');
        			    		    sb.append((IpAddr >>>= 8) & 0xff);
        			    		    mServer.setHost(sb.toString());
        			    		    Log.i(TAG, "setHost = " +  sb.toString());
        			        	}
                			}
                		}.start();
                		
                		mConnection = true;
                        // Restarts only when the service is wanted but not running, so a Wi-Fi
                        // drop followed by a reconnect brings serving back. startService repeats
                        // the mStatus check while holding the lock.
                        if(mStart && !mStatus){
                        	new Thread(){
                                public void run(){
                                        synchronized (sLock) {                     
                                                        Log.i(TAG, Thread.currentThread().getName()+ "wifi enable BroadcastReceiver end");
                                                        startService();
                                                        Log.i(TAG, Thread.currentThread().getName()+ "wifi enable BroadcastReceiver end");
                                          }
                                }
                        }.start();
                        }
                    }
			} else if (intent.getAction().equals("mk.app.service.DLNAInterface.change_video_contents")) {
				Log.i(TAG, "JAR Change Video Contents");
				// A missing extra reads as false and turns video sharing off.
				boolean bValueEnable = intent.getBooleanExtra("mk.app.service.DLNAInterface.VALUE_VIDEO_CONTENTS", false);
				try {
					mBinder.updatePreferenceBool("media_permission_video", bValueEnable);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else if (intent.getAction().equals("mk.app.service.DLNAInterface.change_image_contents")) {
				Log.i(TAG, "JAR Change Images Contents");
				boolean bValueEnable = intent.getBooleanExtra("mk.app.service.DLNAInterface.VALUE_IMAGE_CONTENTS", false);
				try {
					mBinder.updatePreferenceBool("media_permission_pictures", bValueEnable);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else if (intent.getAction().equals("mk.app.service.DLNAInterface.change_audio_contents")) {
				Log.i(TAG, "JAR Change Audio Contents");
				boolean bValueEnable = intent.getBooleanExtra("mk.app.service.DLNAInterface.VALUE_AUDIO_CONTENTS", false);
				try {
					mBinder.updatePreferenceBool("media_permission_music", bValueEnable);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else if (intent.getAction().equals("mk.app.service.DLNAInterface.change_device_name")) {
				Log.i(TAG, "JAR Change Device name");
				// getStringExtra returns null when the extra is absent, and that null goes on as
				// the friendly name.
				String sDeviceName = intent.getStringExtra("mk.app.service.DLNAInterface.VALUE_DEVICE_NAME");
				try {
					mBinder.updatePreferenceString("dlna_friendlyname", sDeviceName);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				if (DBG) Log.v(TAG,"mk.app.service.DLNAInterface.change_device_name->Value:"+ sDeviceName);
			}
        }
	};
	
	/**
	 * Registered in onStart on the three DlnaStore URIs, descendants included. Each change gets a
	 * fresh SystemUpdateID out to ContentDirectory subscribers.
	 */
	private class MediaChangeObserver extends ContentObserver{

        public MediaChangeObserver() {
            super(mHandler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (DBG) Log.i(TAG, "Media is changed, try to update!");
            mSystemUpdateId++;
            updateContentDirectory();
        }
    }
	
	/**
	 * Serves IDLNAService clients and is also called directly by mWifiStateReceiver for the change
	 * actions.
	 */
	private final IDLNAService.Stub mBinder = new IDLNAService.Stub() {
		
		@Override
		public void updatePreferenceString(String key, String value) throws RemoteException {
			if (DBG) Log.v(TAG, "updatePreferenceString: " + key + "[" + value + "]");

			// When running, sends byebye with 100 ms pauses around it before the name changes,
			// then alive afterwards, so control points drop the old description and fetch the new
			// one. When stopped, only the device state changes.
			try {
				if(mStatus)
				{
					Thread.sleep(100);
					UPNPNetwork.sendByeBye();
					Thread.sleep(100);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			// Only dlna_friendlyname changes the device, but any key still triggers the byebye and
			// alive pair while the server runs.
			if (key.equals("dlna_friendlyname")) {
				mDevice.setFriendlyName(value);
			}
			
			if(mStatus)
			{
				try {
					UPNPNetwork.sendAlive();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void updatePreferenceBool(String key, boolean value)
				throws RemoteException {
			if (DBG) Log.v(TAG, "updatePreferenceBool: " + key + "[" + value + "]");
			
			// Unmatched keys are ignored. Each matched key saves the preference and notifies
			// ContentDirectory subscribers.
			if (key.equals("media_permission_music")) {
				setAudioEnable(value);
			} else if (key.equals("media_permission_pictures")) {
				setImageEnable(value);
			} else if (key.equals("media_permission_video")) {
				setVideoEnable(value);
			}
		}

		@Override
		public boolean isStart() throws RemoteException {
			// Reports the wanted state, not mStatus, so it stays true while Wi-Fi is off.
			return mStart;
		}
	};

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}
	
	/**
	 * Promotes the service to the foreground with an ongoing notification. FLAG_NO_CLEAR stops the
	 * user from clearing it, and tapping it opens MainSettingActivity as a launcher entry.
	 */
	private void buildNotification()
	{
		Context context = getApplicationContext();
		String title = getString(R.string.app_name);
		String message = getString(R.string.dlna_notification_message);
		
		Intent notificationIntent = new Intent(Intent.ACTION_MAIN, null, context, MainSettingActivity.class);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		
		
		int icon = R.drawable.stat_sys_mediaserver;

        long when = System.currentTimeMillis();

        // The current time cast to int is the request code. FLAG_UPDATE_CURRENT replaces the
        // extras of a matching pending intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, (int)when, notificationIntent,
        		PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
        .setSmallIcon(icon)
        .setContentTitle(title)
        .setContentText(message);
		Notification notification = builder.build();
		
		notification.flags |= Notification.FLAG_NO_CLEAR;
		
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
	    notification.contentIntent = contentIntent;
        startForeground(ID_NOTIFICATION, notification);
	}
	
	@Override
	public void onStart(Intent intent, int startId){
		super.onStart(intent, startId);
		
		if (DBG) Log.i(TAG, "onStart");
		
		// Preferences are initialized on every start, before any PrefConf read below.
		PrefConf.initPreferences(this);
		
		// Setup runs once per instance. A repeat start request finds sService already equal to
		// this and only reinitializes preferences.
		if(sService != this){
			this.getContentResolver().registerContentObserver(DlnaStore.AudioDlnaColumns.CONTENT_URI, true, mContentObserver);
			this.getContentResolver().registerContentObserver(DlnaStore.VideoDlnaColumns.CONTENT_URI, true, mContentObserver);
			this.getContentResolver().registerContentObserver(DlnaStore.ImagesDlnaColumns.CONTENT_URI, true, mContentObserver);
			
			FileOutputStream fos;
			String status = "on";
			try {
				// Writes "on" to a file named status in the app's files directory, and onDestroy
				// overwrites it with "off". MODE_WORLD_READABLE lets other apps read it.
				fos = openFileOutput("status", Context.MODE_WORLD_READABLE);
				fos.write(status.getBytes());
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			
			sService = this;
			
			
			// Built before the receiver or any thread can reach stopService or the event methods,
			// all of which lock on these lists.
			mCDSubscribe = new ArrayList<DLNAEvent>();
			mCMSubscribe = new ArrayList<DLNAEvent>();
			
			buildNotification();
			
			Context context = getApplicationContext();
			
			// Each raw XML resource below is read whole into a buffer sized by available() and
			// passed to the matching DLNADevice setter.
			mDevice = new DLNADevice();
			
			InputStream is = null;
			byte[] buffer = null;
			is = getResources().openRawResource(R.raw.dms);
			try {
				buffer = new byte[is.available()];
				is.read(buffer);
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			String xmlString = new String(buffer);
			mDevice.setDeviceXML(xmlString); 
	
			is = getResources().openRawResource(R.raw.contentdirectory);
			try {
				buffer = new byte[is.available()];
				is.read(buffer);
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			xmlString = new String(buffer);
			mDevice.setContentDirectoryXML(xmlString); 
	
			is = getResources().openRawResource(R.raw.connectionmanager);
			try {
				buffer = new byte[is.available()];
				is.read(buffer);
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			xmlString = new String(buffer);
			mDevice.setConnectionManagerXML(xmlString); 
	
			is = getResources().openRawResource(R.raw.getcurrentconnectionids);
			try {
				buffer = new byte[is.available()];
				is.read(buffer);
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			xmlString = new String(buffer);
			mDevice.setCurrentConnectionIds(xmlString); 
			
			is = getResources().openRawResource(R.raw.getcurrentconnectionids);
			try {
				buffer = new byte[is.available()];
				is.read(buffer);
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			xmlString = new String(buffer);
			mDevice.setCurrentConnectionIds(xmlString); 
	
			is = getResources().openRawResource(R.raw.getcurrentconnectioninfo);
			try {
				buffer = new byte[is.available()];
				is.read(buffer);
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			xmlString = new String(buffer);
			mDevice.setCurrentConnectionInfo(xmlString); 
	
			is = getResources().openRawResource(R.raw.getprotocolinfo);
			try {
				buffer = new byte[is.available()];
				is.read(buffer);
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			xmlString = new String(buffer);
			mDevice.setProtocolInfo(xmlString); 
			
			is = getResources().openRawResource(R.raw.getsearchcapabilities);
			try {
				buffer = new byte[is.available()];
				is.read(buffer);
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			xmlString = new String(buffer);
			mDevice.setSearchCapabilities(xmlString); 
			
			is = getResources().openRawResource(R.raw.getsortcapabilities);
			try {
				buffer = new byte[is.available()];
				is.read(buffer);
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			xmlString = new String(buffer);
			mDevice.setSortCapabilities(xmlString); 
	
			// getUSN creates and stores a UUID on first use, so the device keeps the same identity
			// across restarts.
			mDevice.setUniqueDeviceName(getUSN());
			mDevice.setFriendlyName(PrefConf.getDeviceName());
	
			// The port comes from preferences, which onCreate set to DEFAULT_SERVER_PORT.
			mServer = new HTTPServer(getServerPort());
			
			mWifiStateFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
			mWifiStateFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			mWifiStateFilter.addAction("mk.app.service.DLNAInterface.change_video_contents");
			mWifiStateFilter.addAction("mk.app.service.DLNAInterface.change_image_contents");
			mWifiStateFilter.addAction("mk.app.service.DLNAInterface.change_audio_contents");
			mWifiStateFilter.addAction("mk.app.service.DLNAInterface.change_device_name");
			// The change actions come from this app's own DLNABroadCastReceiver: only senders that hold
			// the app's signature permission (and the system, for the Wi-Fi ones) reach this receiver.
			registerReceiver(mWifiStateReceiver, mWifiStateFilter, PERMISSION_CHANGE, null);
			
			mWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // A snapshot taken during setup. If Wi-Fi is down, the network-state broadcast starts
            // the server later.
            mConnection = networkInfo.isConnected();
            
            Log.v(TAG, "onStart  new Thread()");
            // Startup runs off the calling thread and under sLock because startService sleeps and
            // does network I/O. mStart is set even without Wi-Fi, so the receiver can start the
            // server once a connection arrives.
            new Thread(){
            	public void run(){
            		synchronized (sLock) {
                        Log.i(TAG, "sLock service onStart start");
                        mStart = true;
                        if(mConnection){
							notifyChange(START_SERVICE_CHANGING_START);
							try {
	                    		// The finally block sends the END broadcast and the share notice
	                    		// even if startService throws, so a START broadcast is always
	                    		// matched.
	                    		startService();
	                    		try {
									// The lock is held one more second after starting, so a stop
									// queued behind it waits at least that long.
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
	                    	}finally{
	                    		notifyChange(START_SERVICE_CHANGING_END);
								Intent intent = new Intent("mk.app.service.DLNAInterface.NOTIFY_SHARE_CONTENTS");
								boolean bValueEnable = true;
								intent.putExtra("mk.app.service.DLNAInterface.VALUE_SHARE_CONTENTS", bValueEnable);
								sendBroadcast(intent);
								Log.i(TAG, "mk.app.service.DLNAInterface.NOTIFY_SHARE_CONTENTS Value: " + bValueEnable);
	                    	}
                        }else{
                        	// Reports sharing as on although nothing is served yet. The network
                        	// broadcast starts the server later.
                        	Intent intent = new Intent("mk.app.service.DLNAInterface.NOTIFY_SHARE_CONTENTS");
							boolean bValueEnable = true;
							intent.putExtra("mk.app.service.DLNAInterface.VALUE_SHARE_CONTENTS", bValueEnable);
							sendBroadcast(intent);
							Log.i(TAG, "mk.app.service.DLNAInterface.NOTIFY_SHARE_CONTENTS Value: " + bValueEnable);
                        	
                        }
                        Log.i(TAG, "sLock service onStart end");
            		}
            	}	
            }.start();
            
			
			
			Toast.makeText(this, R.string.service_start, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		if (DBG) Log.v(TAG, "onCreate");
		
		// MediaSyncService runs for as long as this service lives, and onDestroy stops it.
		Intent intent = new Intent(this, MediaSyncService.class);
		startService(intent);
		
		// Runs on every creation, so a port saved through setServerPort lasts only until the next
		// create.
		setServerPort(DEFAULT_SERVER_PORT);
		
		// Initialized here, before the onStart thread can start the listener.
		UPNPNetwork.init();
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (DBG) Log.v(TAG, "onDestroy");
		
		Intent intent = new Intent(this, MediaSyncService.class);
		stopService(intent);
		
		// One call removes the observer from all three URIs it was registered on.
		this.getContentResolver().unregisterContentObserver(mContentObserver);
		
		FileOutputStream fos;
		String status = "off";
		try {
			fos = openFileOutput("status", Context.MODE_WORLD_READABLE);
			fos.write(status.getBytes());
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		stopForeground(true);
		
		// Once unregistered, no network broadcast can restart the server while the stop below
		// runs.
		unregisterReceiver(mWifiStateReceiver);    
		
		// The stop waits on sLock for any start still in progress. The STOP pair goes out only
		// when the server was up, and the share-off notice goes out in both branches.
		new Thread(){
			public void run(){
				synchronized (sLock) {
					Log.i(TAG, "sLock service onDestroy start");
					if(mStatus){
						notifyChange(STOP_SERVICE_CHANGING_START);
						try {
							stopService(true);
							
						}finally{
							notifyChange(STOP_SERVICE_CHANGING_END);
							Intent intent = new Intent("mk.app.service.DLNAInterface.NOTIFY_SHARE_CONTENTS");
							boolean bValueEnable = false;
							intent.putExtra("mk.app.service.DLNAInterface.VALUE_SHARE_CONTENTS", bValueEnable);
							sendBroadcast(intent);
							Log.e(TAG, "mk.app.service.DLNAInterface.NOTIFY_SHARE_CONTENTS Value: " + bValueEnable);
						}
					}else{
						Intent intent = new Intent("mk.app.service.DLNAInterface.NOTIFY_SHARE_CONTENTS");
						boolean bValueEnable = false;
						intent.putExtra("mk.app.service.DLNAInterface.VALUE_SHARE_CONTENTS", bValueEnable);
						sendBroadcast(intent);
						Log.e(TAG, "mk.app.service.DLNAInterface.NOTIFY_SHARE_CONTENTS Value: " + bValueEnable);
						
					}
					
					// Cleared last and inside the lock, so isStart keeps reporting true until the
					// stop finishes.
					mStart = false;
					Log.i(TAG, "sLock service onDestroy start");
				}
			}	
		}.start();

		Toast.makeText(this, R.string.service_destory, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Callers hold sLock, and the mStatus check makes a second call do nothing. The Wi-Fi lock
	 * keeps the radio awake, and the multicast lock lets the device receive the multicast packets
	 * that SSDP uses.
	 */
	private void startService(){
		
			if(!mStatus){
				if(DBG) Log.i(TAG, "startService()");
					
				mWifiLock = mWifiManager.createWifiLock(TAG);  
				if (mWifiLock != null && !mWifiLock.isHeld()){ mWifiLock.acquire();} 
				
				mMulticastLock = mWifiManager.createMulticastLock(TAG);
				if (mMulticastLock != null && !mMulticastLock.isHeld()){ mMulticastLock.acquire();}  
		        
				
				// Takes the current Wi-Fi address as the server host. An address of 0 leaves the
				// previous host in place.
				WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
	            int IpAddr = wifiInfo.getIpAddress(); 
	        	if (IpAddr != 0)
	        	{
	    		    StringBuffer sb = new StringBuffer();
	    		    sb.append(IpAddr & 0xff).append('.');
	    		    sb.append((IpAddr >>>= 8) & 0xff).append('.');
	    		    sb.append((IpAddr >>>= 8) & 0xff).append('.');
	    		    sb.append((IpAddr >>>= 8) & 0xff);
	    		    mServer.setHost(sb.toString());
	        	}
	        	if(DBG) Log.i(TAG, "Start Http server");
	            mServer.start();
	            
	            if (sShutdownHook == null) {
	            sShutdownHook = new Thread() {
	                public void run() {
	                    // Steps run in order: byebye, stop HTTP, then stop the listener without
	                    // force. An exception in any step skips the rest and is printed.
	                    try {
	                    	UPNPNetwork.sendByeBye();
	                        Log.v(TAG,"Forcing shutdown of all active processes");
	                        DLNAService.get().getServer().stop();
	                        UPNPNetwork.shutDownListener(false);
	                        Thread.sleep(500);
	                    } catch (Exception e) {
	                    	e.printStackTrace();
	                    }
	                }
	            };
	            Runtime.getRuntime().addShutdownHook(sShutdownHook);
	            }
	            
	       		// Sends byebye to clear any earlier announcement, then alive 500 ms later, then
	       		// starts listening after 250 ms more. Exceptions are only logged, and mStatus
	       		// still becomes true.
	       		try {
	       			UPNPNetwork.sendByeBye();
					Thread.sleep(500);
		       		UPNPNetwork.sendAlive();
		       		Log.v(TAG,"Waiting 250 milliseconds...");
		       		Thread.sleep(250);
		       		UPNPNetwork.listen();
				} catch (Exception e) {
					e.printStackTrace();
				}
	            mStatus = true;
		}
	}
	
	/**
	 * Callers hold sLock. Subscriptions are cleared first so no NOTIFY goes out during shutdown.
	 * Then come byebye, the HTTP stop and the listener shutdown with bValue as its force flag.
	 * Each lock is released only if held, and mStatus becomes false.
	 */
	private void stopService(boolean bValue){
		
		if (DBG){
			Log.i(TAG, "stopService()" + " force shutdown:"+bValue);
		}	
		
		synchronized (mCDSubscribe) {
			mCDSubscribe.clear();
		}
			
		synchronized (mCMSubscribe) {
			mCMSubscribe.clear();
		}
			
		if (DBG) Log.v(TAG,"stopService clear subscribe");
			
		try {
			UPNPNetwork.sendByeBye();
		} catch (IOException e) {
			e.printStackTrace();
		}
			
		if (DBG) Log.v(TAG,"stopService send byebye");
		mServer.stop();
		if (DBG) Log.v(TAG,"stopService stop http server");
		UPNPNetwork.shutDownListener(bValue);
		if (DBG) Log.v(TAG,"stopService shut down upnp listener");
		
		if (mWifiLock != null && mWifiLock.isHeld()){ 
			mWifiLock.release(); 
		} 
		
		if (mMulticastLock != null && mMulticastLock.isHeld()){ 
			mMulticastLock.release(); 
		}
		
		if (DBG) Log.v(TAG,"stopService release wifi lock and multicast lock");
		
		mStatus = false;
		
	}
	
	/**
	 * Broadcasts a bare action with no extras.
	 */
	private void notifyChange(String what)
	{
		Intent i = new Intent(what);
		sendBroadcast(i);
	}
	

	/**
	 * Returns the instance recorded by onStart. When none exists yet, it constructs one under
	 * sLock, and the second null check keeps racing callers to a single instance.
	 */
	public static DLNAService get()
	{
		if(sService == null){
			synchronized (sLock) {
            		Log.i(TAG, "sLock New DLNAService Start");
            		if (sService == null) {
            			sService = new DLNAService();
            		}
            		Log.i(TAG, "sLock New DLNAService end");
            	}
		}
			
		return sService;
	}
	
	/**
	 * Returns false and asks the system to start the service when nothing is running or wanted.
	 * The request uses PrefConf's stored context and is skipped when that context is null.
	 */
	public static boolean isServiceHasStart() {
		boolean bHasStart;
		// get() keeps handing out the last instance after it is destroyed, when mStart is false
		if (sService == null || !sService.mStart) {
			bHasStart = false;
			Context context = PrefConf.getContext();
			if (context != null) {
				Intent service = new Intent(context, DLNAService.class);
				context.startService(service);
			}
		} else {
			bHasStart = true;
		}
		return bHasStart;
	}
	
	public HTTPServer getServer()
	{
		return mServer;
	}
	
	public DLNADevice getDevice()
	{
		return mDevice;
	}
	
	public String getNetworkInterface()
	{
		return PrefConf.getNetworkInterface();
	}
	
	public void setNetworkInterface(String nif)
	{
		PrefConf.setNetworkInterface(nif);
	}
	
	/**
	 * An empty stored hostname counts as unset and comes back as null.
	 */
	public String getServerHostname()
	{
		String hostname = PrefConf.getHostName();
		if (hostname == null || hostname.equals("")){
			hostname = null;
		}
		return hostname;
	}
	
	public void setServerHostname(String hostname)
	{
		PrefConf.setHostName(hostname);
	}

	public int getServerPort()
	{
		return PrefConf.getServerPort();
	}
	
	public void setServerPort(int port)
	{
		PrefConf.setServerPort(port);
	}
	
	/**
	 * Lazily caches a fixed Server identification string on the instance.
	 */
	public String getServerName()
	{
		if (mServerName == null)
		{
			mServerName = "Android/2.2 UPnP/1.1 WiFi Media Server/1.x.x";
		}
		return mServerName;
	}
	
	/**
	 * With a MAC address, UUID.nameUUIDFromBytes gives a name-based (MD5, version 3) UUID, so the
	 * same adapter always yields the same id. Without one a random UUID is used, and getUSN stores
	 * it so it stays fixed afterwards.
	 */
	public String generateUUID()
	{
		String uuid;
		UUID u;
		String MACAdress = null;
		
		// Using WiFi Mac Address
		WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		if (wifi != null)
		{
			WifiInfo info = wifi.getConnectionInfo();
			if (info != null)
			{
				MACAdress =  info.getMacAddress();
			}
		}
        
    	// When we have a MAC address we use it to generate UUID from name.
    	if((MACAdress == null) || (MACAdress.equals("")))
    	{
			Log.w(TAG,"Unable to retrieve MAC address for UUID creation: using a random one...");
			u = UUID.randomUUID();
			uuid = u.toString(); 
    	}
    	else
    	{
    		uuid = UUID.nameUUIDFromBytes(MACAdress.getBytes()).toString();
    	}
		Log.v(TAG,"Using following UUID: " + uuid +"MAC Address: " + MACAdress);
		return uuid;
	}

	
	/**
	 * Generates a UUID only when the stored one is null or empty, then reads it back from
	 * preferences. The result is "uuid:" followed by the 36-character UUID.
	 */
	public String getUSN()
	{
		String uuid = PrefConf.getKeyUUID();
		if(uuid == null || uuid.equals("")){
			PrefConf.setKeyUUID(generateUUID());
		}
		return "uuid:" + PrefConf.getKeyUUID();
	}
	
	public void setIcon(Uri uri)
	{
		// A null uri is ignored and keeps the current icon.
		if (uri != null)
		{
			Log.d(TAG, "setIcon() " + uri.toString());
			mServerIconUri = uri;
		}
	}
	
	/**
	 * The argument is only logged. The stream comes from the stored icon Uri resolved to a file
	 * path, or from the bundled raw image when none is set. It is null when the file cannot be
	 * opened, and the caller closes it.
	 */
	public InputStream getIcon(String uri)
	{
		if (DBG) Log.i(TAG, "getIcon() on device model:" + Build.MODEL);
		if (DBG) Log.i(TAG, "getIcon() argument:" + uri);
		
		InputStream inputStream = null;
		if (mServerIconUri == null) 
		{
			inputStream = getResources().openRawResource(R.raw.android_phone);
		}
		else 
		{
			String path = AppUtil.getRealPathFromUri(getApplicationContext(), mServerIconUri.toString(), "image");
			File file = new File(path);
	        try 
	        {
				inputStream = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		return inputStream;
	}
	
	/**
	 * Looks up a subscription by SID, first in the ContentDirectory list and then in
	 * ConnectionManager, and returns null when neither has it. The else branch resets event on
	 * each mismatch so a non-matching last entry is never returned.
	 */
	public DLNAEvent getEvent(String sid)
	{
		DLNAEvent event = null;
		int count;
		synchronized (mCDSubscribe) {
			if (mCDSubscribe != null)
			{
				count = mCDSubscribe.size();
			}
			else
			{
				count = 0;
			}
			for (int i=0;i<count;i++)
			{
				event = mCDSubscribe.get(i);
				if (event != null && event.sid != null && event.sid.equals(sid))
				{
					break;
				}
				else
				{
					event = null;
				}
			}
		}
			
		if (event == null)
		{
			synchronized (mCMSubscribe) {
				if (mCMSubscribe != null)
				{
					count = mCMSubscribe.size();
				}
				else
				{
					count = 0;
				}
				for (int i=0;i<count;i++)
				{
					event = mCMSubscribe.get(i);
					if (event != null && event.sid != null && event.sid.equals(sid))
					{
						break;
					}
					else
					{
						event = null;
					}
				}
			}
		}
		
		return event;
	}
	
	/**
	 * Events with the two known keys are stored. Any non-null key, known or not, gets an immediate
	 * NOTIFY, and a null key does nothing.
	 */
	public void addEvent(DLNAEvent event)
	{
		DLNAEvent eventTmp;
		int count;
		
		if (DBG) Log.v(TAG,"addEvent");

		if (event.key != null)
		{
			if (event.key.equals("upnp/event/content_directory"))
			{
				if (mCDSubscribe == null) 
					return;
				synchronized (mCDSubscribe) {
					// Before adding, drops entries with the same callback, so a re-subscribe
					// replaces its old entry, and entries whose timeout has passed. With timeout
					// 1800 s set at time T, an entry goes once now − T ≥ 1,800,000 ms. i-- and the
					// refreshed count keep the loop on the element that slid into the removed
					// slot.
					count = mCDSubscribe.size();		//remove expired subscribe
					for (int i=0;i<count;i++)
					{
						eventTmp = mCDSubscribe.get(i);
						if ( eventTmp != null && 
							 ( eventTmp.callback.equals(event.callback) || ((System.currentTimeMillis() - eventTmp.time) >= eventTmp.timeout * 1000) )
						   )
						{
							mCDSubscribe.remove(eventTmp);
							i--;
							count = mCDSubscribe.size();
						}
					}
					
					mCDSubscribe.add(event);
				}
			}
			else if (event.key.equals("upnp/event/connection_manager"))
			{
				if (mCMSubscribe == null) 
					return;
				
				synchronized (mCMSubscribe) {
					count = mCMSubscribe.size();		//remove expired subscribe
					
					for (int i=0;i<count;i++)
					{
						eventTmp = mCMSubscribe.get(i);
						if ( eventTmp != null && 
							 ( eventTmp.callback.equals(event.callback) || ((System.currentTimeMillis() - eventTmp.time) >= eventTmp.timeout * 1000) )
						   )
						{
							mCMSubscribe.remove(eventTmp);
							i--;
							count = mCMSubscribe.size();
						}
					}
					
					mCMSubscribe.add(event);
				}
			}
			
			// The first NOTIFY goes out right away with the event's current seq and carries the
			// present state to the subscriber.
			sendNotify(event);
		}
	}
	
	/**
	 * Removes by list equality. Unknown or null keys change nothing.
	 */
	public void removeEvent(DLNAEvent event)
	{
		if (DBG) Log.v(TAG,"removeEvent");
		
		if (event.key != null)
		{
			if (event.key.equals("upnp/event/content_directory"))
			{
				if (mCDSubscribe == null)
					return;
				synchronized (mCDSubscribe) {
					mCDSubscribe.remove(event);
				}
			}
			else if (event.key.equals("upnp/event/connection_manager"))
			{
				if (mCMSubscribe == null)
					return;
				synchronized (mCMSubscribe) {
					mCMSubscribe.remove(event);
				}
			}
		}
	}

	public void updateContentDirectory()
	{
		if (mCDSubscribe != null) {
			// Sent on a thread of their own: the callers run on the main thread, where Android
			// refuses network access. The lock keeps each subscriber's NOTIFYs in SEQ order.
			new Thread(){
				public void run(){
					synchronized (mCDSubscribe) {
						for (int i = 0, count = mCDSubscribe.size(); i < count; i++)
						{
							DLNAEvent event = mCDSubscribe.get(i);
							// A timeout of -1 never expires, and any other timeout is honored for
							// that many seconds after time. seq rises before each send, so a
							// subscriber's SEQ values increase. Expired entries are skipped here
							// and pruned by addEvent.
							if (event != null &&
									( (event.timeout == -1 ) || ((System.currentTimeMillis() - event.time) < event.timeout * 1000) )
								)
							{
								event.seq++;
								sendNotify(event);
							}
						}
					}
				}
			}.start();
		}
	}
	
	public void updateConnectionManager()
	{
		
		if (mCMSubscribe != null) {
			// Sent on a thread of their own: the callers run on the main thread, where Android
			// refuses network access. The lock keeps each subscriber's NOTIFYs in SEQ order.
			new Thread(){
				public void run(){
					synchronized (mCMSubscribe) {
						for (int i=0, count = mCMSubscribe.size(); i < count; i++) {
							DLNAEvent event = mCMSubscribe.get(i);
							// Same rules as updateContentDirectory, applied to ConnectionManager
							// subscribers.
							if (event != null &&
									( (event.timeout == -1 ) || ((System.currentTimeMillis() - event.time) < (event.timeout * 1000)) )
								)
							{
								event.seq++;
								sendNotify(event);
							}
						}
					}
				}
			}.start();
		}
	}
	
	/**
	 * Opens a new TCP socket to the callback, writes one NOTIFY request and closes the socket
	 * without reading a reply. Every failure is printed and swallowed.
	 */
	private void sendNotify(DLNAEvent event)
	{
		Socket socket = null;
		String callback;
		String host;
		String port;
		String path;
		StringBuffer headerStringBuffer = new StringBuffer();
		StringBuffer bodyStringBuffer = new StringBuffer();
		
		if (event == null || event.callback == null)
			return;
		
		if (event.callback != null)
		{
			callback = event.callback.substring(7);
		}
		else
		{
			callback = "";
		}
		
		// A callback without a path has the path "/", one without a port is on HTTP's port 80
		if (callback.indexOf("/") < 0) {
			callback = callback + "/";
		}
		// When ":" is absent, or first appears after the first "/", ":80" goes before that slash.
		// So "host/cb" becomes "host:80/cb", and "host" becomes "host/" and then "host:80/".
		if (callback.indexOf(":") < 0 || callback.indexOf(":") > callback.indexOf("/")) {
			callback = callback.replaceFirst("/", ":80/");
		}
		// Host is everything before the first ":", port is the text up to the next "/", and path
		// keeps its leading "/".
		host = callback.substring(0,callback.indexOf(":"));
		callback = callback.substring(host.length()+1);
		port = callback.substring(0,callback.indexOf("/"));
		path = callback.substring(port.length());
		
		if (event.key != null && event.key.equals("upnp/event/content_directory"))
		{
			// Carries the current mSystemUpdateId and leaves ContainerUpdateIDs empty.
			bodyStringBuffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\"><e:property><SystemUpdateID>"+mSystemUpdateId+"</SystemUpdateID></e:property><e:property><ContainerUpdateIDs></ContainerUpdateIDs></e:property></e:propertyset>");
		}
		else if (event.key != null && event.key.equals("upnp/event/connection_manager"))
		{
			// Fixed ConnectionManager state: the same source protocol list, no sink protocols and
			// connection id 0. A key matching neither branch sends an empty body with
			// Content-Length 0.
			bodyStringBuffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\"><e:property><SourceProtocolInfo>http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00D00000000000000000000000000000,http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_MED;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00D00000000000000000000000000000,http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00D00000000000000000000000000000,http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000,http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ISO_320;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000,http-get:*:audio/3gpp:DLNA.ORG_PN=AAC_ISO_320;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000,http-get:*:audio/3gpp:*,http-get:*:image/jpeg:*,http-get:*:audio/mpeg:*,http-get:*:audio/mp4:*,http-get:*:*:*</SourceProtocolInfo></e:property><e:property><SinkProtocolInfo></SinkProtocolInfo></e:property><e:property><CurrentConnectionIDs>0</CurrentConnectionIDs></e:property></e:propertyset>");
		}
		
		try {
			socket = new Socket(host,Integer.parseInt(port));
			
			if (DBG) Log.v(TAG,"sendNotify: address:" + host + ":" + port);		   
			
			try
			{
				// Encoded before the header is built, so Content-Length counts UTF-8 bytes, not
				// characters.
				byte[] body = bodyStringBuffer.toString().getBytes("UTF-8");
				
				OutputStream out = socket.getOutputStream();
				headerStringBuffer.append("NOTIFY " + path + " HTTP/1.1");
				headerStringBuffer.append("\r\n");		  
			  
				headerStringBuffer.append("HOST: " + host + ":" + port);
				headerStringBuffer.append("\r\n");
			  
				headerStringBuffer.append("Content-Type: text/xml; charset=\"utf-8\"");
				headerStringBuffer.append("\r\n");
			  
				headerStringBuffer.append("NT: upnp:event");
				headerStringBuffer.append("\r\n");
			  
				headerStringBuffer.append("NTS: upnp:propchange");
				headerStringBuffer.append("\r\n");
			  
				// event.sid is sent with a "uuid:" prefix added here.
				headerStringBuffer.append("SID: uuid:" + event.sid);
				headerStringBuffer.append("\r\n");
			  
				headerStringBuffer.append("SEQ: " + event.seq);
				headerStringBuffer.append("\r\n");
			  
				// Together with the close in finally, each notification uses exactly one
				// connection.
				headerStringBuffer.append("Connection: Close");			 
				headerStringBuffer.append("\r\n");
			  
				headerStringBuffer.append("Content-Length: " + body.length);
				headerStringBuffer.append("\r\n");
			  
				headerStringBuffer.append("\r\n");

				out.write(headerStringBuffer.toString().getBytes("UTF-8"));
				out.write(body);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		finally
		{
			try {
				if (socket != null) socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Each of the three share setters saves its preference, bumps mSystemUpdateId and notifies
	 * ContentDirectory subscribers, so control points see the change.
	 */
	public void setAudioEnable(boolean bEnable)
	{
		PrefConf.setAudioShare(bEnable);
		
		mSystemUpdateId++;
		updateContentDirectory();
	}
	
	public boolean getAudioEnable()
	{
		return PrefConf.getAudioShare();
	}
	
	public void setImageEnable(boolean bEnable)
	{
		PrefConf.setImageShare(bEnable);
		
		mSystemUpdateId++;
		updateContentDirectory();
	}
	
	public boolean getImageEnable()
	{
		return PrefConf.getImageShare();
	}
	
	public void setVideoEnable(boolean bEnable)
	{
		PrefConf.setVideoShare(bEnable);
		
		mSystemUpdateId++;
		updateContentDirectory();
	}
	
	public boolean getVideoEnable()
	{
		return PrefConf.getVideoShare();
	}
	
	/**
	 * The same value the next ContentDirectory NOTIFY will send.
	 */
	public int getSystemUpdateId()
	{
		return mSystemUpdateId;
	}
	

	/**
	 * Does nothing before onStart has created the server.
	 */
	public void setHostAddress(String localAddr) {
		if (mServer != null) {
			mServer.setHost(localAddr);
		}
		
	}
	
	/**
	 * Restarts only the HTTP server. Announcements, the listener, the Wi-Fi locks and mStatus are
	 * left as they are, and any exception is printed and swallowed.
	 */
	public void restartHttpServer(){
		try{
			Log.e(TAG,"Start Http server!!!(restartHttpServer)");
		    mServer.stop(); 
		    mServer.start();
		}catch(Exception e){
			 e.printStackTrace();
		}
	}
	
}
