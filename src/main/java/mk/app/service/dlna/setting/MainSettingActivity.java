/*
 * Runs the main dashboard of a DLNA media-sharing app. The screen holds a master share toggle,
 * per-type toggles for photo, music and video, the device name and icon, storage panels and a
 * navigation drawer. Preferences in PrefConf hold the share state, and updateShareSettingView
 * copies them into the toggles. Each change is saved there, pushed to the bound IDLNAService,
 * written to the DlnaStore provider and broadcast. The service is bound only while sharing is on,
 * so remote updates are skipped otherwise. Two receivers are registered in onCreate and released
 * in onDestroy, and the sync-progress receiver is registered only between onStart and onStop.
 */
package mk.app.service.dlna.setting;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lornerex.solution.android.DeviceFileSystem;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import mk.app.service.dlna.AnalysisHelper;
import mk.app.service.dlna.MainModel;
import mk.app.service.dlna.SimpleStorageHelper;
import mk.app.service.dlna.config.AppDefine;
import mk.app.service.dlna.provider.DlnaStore;
import mk.app.service.dlna.provider.MediaSyncService;
import mk.app.service.dlna.services.DLNAService;
import mk.app.service.dlna.services.IDLNAService;
import mk.app.service.dlna.services.R;
import mk.app.service.dlna.system.PlatformDependencyHelper;
import mk.app.service.dlna.util.AppUtil;
import mk.app.service.dlna.util.PrefConf;
import mk.app.service.dlna.widge.InstructionWindowBuilder;
import mk.app.service.system.SystemStorageInfo;
import mk.app.service.util.StringHelper;
import mk.app.service.util.SysUtil;
import mk.app.service.util.Util;
import mk.app.service.util.ViewHelper;

/**
 * The activity is itself the click listener for the dashboard views, and onClick dispatches on the
 * view id.
 */
public class MainSettingActivity extends Activity implements PrefConf.Defs, View.OnClickListener {
	private static final String TAG = MainSettingActivity.class.getSimpleName();
	private static final boolean DBG = false;

	/**
	 * Ids handed to showDialog; onCreateDialog builds each managed dialog the first time, and
	 * onPrepareDialog refreshes it before every later show.
	 */
	private static final int DLG_FRIENDY_NAME = 0;
	private static final int DLG_WIFI_SETTING = 1;
	private static final int DLG_SHOW_PROGRESS = 2;

	/**
	 * Assigned when the friendly-name dialog is first built, so it stays null until that dialog
	 * has been created once.
	 */
	private EditText mFriendlyNameEdit = null;

	/**
	 * Holds the sync progress dialog so mDbChangeReceiver can dismiss it when a folder-share
	 * change arrives.
	 */
	private ProgressDialog mDialog = null;
	private DrawerLayout mDrawerLayout = null;
	private ActionBarDrawerToggle mDrawerToggle;
	private View mContentView = null;
	private ListView mLeftDrawerList = null;

	private DashboardViewHolder mDashBoard;

	/**
	 * True only between onStart and onStop; showDialogIfForeground and checkWifiSetting read it so
	 * that no dialog is requested while the screen is hidden.
	 */
	private boolean isActivityForeground = false;
	private PlatformDependencyHelper platformHelper;

	/**
	 * Preference flag for the storage tip; showTipDialog reads it with a default of true, so the
	 * tip appears until its OK button is pressed.
	 */
	static final String PREF_KEY_TIP_JFS = "pref_key_tip_jfs";
	AlertDialog.Builder mAlertDialog;
	protected PopupWindow mInstructionWindow;

	/** show ads form Google AdMob */
	private AdView adView;
	private InterstitialAd interstitial;

	/**
	 * Passed to PlatformDependencyHelper in init. The grant callbacks do nothing here; only a
	 * rejection reaches the user.
	 */
	private PlatformDependencyHelper.ConfigurationUpdateListener mPlatformConfigChangeListener =
			new PlatformDependencyHelper.ConfigurationUpdateListener() {

		@Override
		public void onReadExtStorageGranted() {
		}

		@Override
		public void onWriteExtStorageGranted() {
		}

		@Override
		public void onPermissionRejected(String perm) {
			// Positive asks for the permissions again and negative finishes the activity, so the
			// screen cannot go on without them.
			new AlertDialog.Builder(MainSettingActivity.this).setIcon(android.R.drawable.sym_def_app_icon)
					.setTitle(R.string.warning_permission_fail).setMessage(R.string.message_user_grant_permission_reason)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// no cancel for this dialog
					platformHelper.requestSystemPermission(); // once more.
				}
			}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			}).create().show();
		}
	};

	/**
	 * Set in onServiceConnected and cleared in disconnectService; every remote call checks it for
	 * null first.
	 */
	private IDLNAService mService;
	/** Bound from bindService on, before onServiceConnected sets mService. */
	private boolean mServiceBound = false;
	// get WIFI state and the service start / stop progress
	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Wi-Fi turning off while sharing is on leads to the Wi-Fi settings prompt.
			if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE , WifiManager.WIFI_STATE_UNKNOWN);
				if (WifiManager.WIFI_STATE_DISABLED == wifiState){
					if (true == PrefConf.getDlnaShare())
						checkWifiSetting();
				}
			}
			else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				// On connect, checkWifiSetting reads connectivity again and prompts only if
				// sharing is on, Wi-Fi still reports not connected and the screen is in front.
				NetworkInfo netInfo =   intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			    if (netInfo != null && netInfo.isConnected()) {
			    	checkWifiSetting();
			    }
			}else if (action.equals("mk.app.service.dlna.start_services_changing_start")
					|| action.equals("mk.app.service.dlna.stop_services_changing_start")) {
				// Locks the master toggle while the service starts or stops. The matching end
				// action unlocks it, sets it to the new state and refreshes the media rows.
				mDashBoard.ButtonShare.setEnabled(false);
			}
			else if (action.equals("mk.app.service.dlna.start_services_changing_end")) {
				mDashBoard.ButtonShare.setEnabled(true);
				setShareButton(true);
				updateShareSettingView();
			}
			else if (action.equals("mk.app.service.dlna.stop_services_changing_end")) {
				mDashBoard.ButtonShare.setEnabled(true);
				setShareButton(false);
				updateShareSettingView();
			}
		}
	};

	/**
	 * Pairs with the sync flow: "unable_share_content" shows the progress dialog and locks the
	 * three media toggles. A folder-share change with a non-zero media type undoes that; a missing
	 * extra reads as 0 and is ignored.
	 */
	public BroadcastReceiver mDbChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("mk.app.service.DLNAInterface.change_folder_share".equals(action)) {
				int nRes = intent.getIntExtra("mk.app.service.DLNAInterface.VALUE_MEDIA_TYPE", 0);
				if (nRes != 0) {
					if (mDialog != null) {
						mDialog.dismiss();
					}
					mDashBoard.ButtonVideo.setEnabled(true);
					mDashBoard.ButtonPhoto.setEnabled(true);
					mDashBoard.ButtonMusic.setEnabled(true);
					updateShareSettingView();
				}
			} else if ("unable_share_content".equals(action)) {
				showDialogIfForeground(DLG_SHOW_PROGRESS);
				mDashBoard.ButtonVideo.setEnabled(false);
				mDashBoard.ButtonPhoto.setEnabled(false);
				mDashBoard.ButtonMusic.setEnabled(false);
			}
		}
	};

	/**
	 * After binding, a service that reports it is not started is also started with startService,
	 * which keeps it running apart from this binding. A RemoteException is only printed.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IDLNAService.Stub.asInterface(service);
			try{
				boolean bStart = mService.isStart();
				if (!bStart) {
					Intent serviceIntent = new Intent(MainSettingActivity.this, DLNAService.class);
					startService(serviceIntent);
				}
			}catch ( RemoteException e ) {
				e.printStackTrace();
			}
		}

		// mService is left as is here; only disconnectService clears it.
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate()");
		setContentView(R.layout.main_setting_activity);
		// init must run before setupUI, because setStoragePanel uses platformHelper, which init
		// creates.
		init();
		setupUI();
		AnalysisHelper.logEventBoot(this);		/* note boot event */
		AnalysisHelper.noteUserLanguage(this);	/* take note of user's locale */
		AnalysisHelper.noteUserPhoneDevice(this);
		/** Load ads from Google AdMob */
		showBannerAd();
	}

	@Override
	protected void onStart() {
		super.onStart();
		isActivityForeground = true;
		// Passing -1 first hides every progress bar. The counts are then re-read from the provider
		// each time the screen becomes visible.
		updateFileAmount();
		mDashBoard.SyncingIndicator.setVisibility(View.INVISIBLE);
		// Registered only while started; onStop unregisters it, so progress that arrives while
		// hidden is not shown.
		IntentFilter intentFilter = new IntentFilter("MediaSyncTask.action.progress");
		registerReceiver(mMediaSyncReceiver, intentFilter);
		// Asks on every start; results return through onRequestPermissionsResult.
		platformHelper.requestSystemPermission();
		showTipDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume()");
		// Makes the binding match the stored master flag: bind and check Wi-Fi when sharing,
		// unbind otherwise. The toggles are then set from the same preferences.
		boolean isSharing = PrefConf.getDlnaShare();
		if(isSharing){
			checkWifiSetting();
			connectService();
		}else{
			disconnectService();
		}
		setShareButton(isSharing);
		updateShareSettingView();
		if(adView != null) adView.resume();
	}


	@Override
	protected void onPause() {
		super.onPause();
		Log.v(TAG, "onPause()");
		if(adView != null) adView.pause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// From here on, showDialogIfForeground drops dialog requests.
		isActivityForeground = false;
		unregisterReceiver(mMediaSyncReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "onDestroy()");
		// Releases the binding and the two receivers registered in init. The shutdown event is
		// logged only when sharing is off, since the service is left running otherwise.
		disconnectService();
		unregisterReceiver(mStatusListener);
		unregisterReceiver(mDbChangeReceiver);
		AnalysisHelper.logEventLeave(this);
		if(PrefConf.getDlnaShare() == false){
			AnalysisHelper.logEventShutdown(this);
		}
	}

	/**
	 * Expects an AdView with id adView in the layout; onResume and onPause resume and pause it.
	 */
	private void showBannerAd() {
		/** Create an ad request. */
		AdRequest adRequest = new AdRequest.Builder().build();
		/** Look up the AdView as a resource and load a request. */
		adView = (AdView)this.findViewById(R.id.adView);
		adView.loadAd(adRequest);
	}

	@SuppressWarnings("unused")
	private boolean showInterstitialAd() {
		boolean isAdsView = MainModel.isShowFullScreenAd(getApplicationContext());
		if(!isAdsView){
			Log.v(TAG, "Not showInterstitialAd()");
			return isAdsView;
		}
		Log.v(TAG, "showInterstitialAd()");
		/** Create an ad request. */
		AdRequest adRequest = new AdRequest.Builder().build();
		// Create the interstitial.
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		interstitial.loadAd(adRequest); //Start loading the ad now
		// Set the AdListener.
		interstitial.setAdListener(new AdListener() {
			public void onAdLoaded() {
				Log.d(TAG, "interstitial onAdLoaded");
				if (interstitial.isLoaded()) {
					interstitial.show();
					Log.i(TAG, "interstitial.show()");
				}
				MainModel.notifyShownFullScreenAd(getApplicationContext());
			}
			public void onAdFailedToLoad(int reasonCode) {
				Log.d(TAG, "interstitial AdLoad Fail");
			}
		});
		return isAdsView;
	}

	/**
	 * Returns null, with a warning, before setupUI has set mContentView.
	 */
	private View findContentView(int id) {
		if (mContentView == null) {
			Log.w(TAG, "Can not refer to content view");
			return null;
		}

		return mContentView.findViewById(id);
	}

	/**
	 * Opens this package's store page. Any exception, such as no activity handling market URIs,
	 * becomes a short toast.
	 */
	private void showAbout(){
		try{
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + getPackageName())));
		}catch(Exception e){
			AppUtil.toastMessageShort(getApplicationContext(), getString(mk.app.service.R.string.warning_check_upgrade_error));
		}
	}

	/**
	 * The content frame must be found before DashboardViewHolder is built, because every later
	 * setup step reads views through mDashBoard.
	 */
	private void setupUI(){
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mLeftDrawerList = (ListView) findViewById(R.id.left_drawer);
		mContentView = findViewById(R.id.content_frame);

		/* Display View for UI interaction with Dashboard */
		mDashBoard = new DashboardViewHolder(mContentView);
		mDashBoard.DeviceIcon.setOnClickListener(this);

		setupActionBar();
		setupDrawer();
		setupShareSettingView();
		setStoragePanel();
	}

	/**
	 * Sizes are converted from bytes to GB by dividing by 1024³. For example, capacityBytes
	 * 32212254720 gives 30.0, freeSpaceBytes 10737418240 gives 10.0, so used is 20.0 and the bar
	 * shows 66 (66.67 truncated by the int cast). The external storage is worked out the same way.
	 */
	private void setStoragePanel() {
		DeviceFileSystem dfs =  new DeviceFileSystem();
		dfs.setExternalStorageRoot(platformHelper.getExternalStorageRootPath(getApplicationContext()));
		SimpleStorageHelper ssh = new SimpleStorageHelper(getApplicationContext(), dfs);
		ArrayList<SystemStorageInfo> storageInfoList = ssh.getStorageInfoList();
		// index 0: internal storage, index 1: external storage; sizes in GB
		SystemStorageInfo innerStorageInfo = storageInfoList.get(0);
		float innerCapacity = innerStorageInfo.capacityBytes/(1024.0f*1024.0f*1024.0f);
		float innerFreeSpace = innerStorageInfo.freeSpaceBytes/(1024.0f*1024.0f*1024.0f);
		float innerUsedSpace = innerCapacity - innerFreeSpace;

		SystemStorageInfo extStorageInfo = storageInfoList.get(1);
		float extCapacity = extStorageInfo.capacityBytes/(1024.0f*1024.0f*1024.0f);
		float extFreeSpace = extStorageInfo.freeSpaceBytes/(1024.0f*1024.0f*1024.0f);
		float extUsedSpace = extCapacity - extFreeSpace;

		ViewHelper.setViewImageResId(
				mDashBoard.InternalStorage.findViewById(R.id.storage_icon),
				R.drawable.storage_internal);
		ViewHelper.setViewText(
				mDashBoard.InternalStorage.findViewById(R.id.storage_label),
				getString(R.string.title_internal_storage));
		ViewHelper.setViewText(
				mDashBoard.InternalStorage.findViewById(R.id.used_space),
				String.format("%.1f", innerUsedSpace));
		ViewHelper.setViewText(
				mDashBoard.InternalStorage.findViewById(R.id.capacity),
				String.format("%.1f", innerCapacity));
		int usedPercent= (int)((innerUsedSpace/innerCapacity)*100);
		ProgressBar pb = (ProgressBar) mDashBoard.InternalStorage.findViewById(R.id.progress_used_space);
		pb.setProgress(usedPercent);

		ViewHelper.setViewImageResId(
				mDashBoard.ExternalStorage.findViewById(R.id.storage_icon),
				R.drawable.storage_ext_sd_card);
		ViewHelper.setViewText(
				mDashBoard.ExternalStorage.findViewById(R.id.storage_label),
				getString(R.string.title_sd_card));
		ViewHelper.setViewText(
				mDashBoard.ExternalStorage.findViewById(R.id.used_space),
				String.format("%.1f", extUsedSpace));
		ViewHelper.setViewText(
				mDashBoard.ExternalStorage.findViewById(R.id.capacity),
				String.format("%.1f", extCapacity));
		usedPercent= (int)((extUsedSpace/extCapacity)*100);
		pb = (ProgressBar) mDashBoard.ExternalStorage.findViewById(R.id.progress_used_space);
		pb.setProgress(usedPercent);
		// Both storage panels lead through onClick to launchSuperiorSearch.
		mDashBoard.InternalStorage.setOnClickListener(this);
		mDashBoard.ExternalStorage.setOnClickListener(this);
	}

	/**
	 * Enabling home lets a tap on the app icon reach onOptionsItemSelected, where mDrawerToggle
	 * opens or closes the drawer.
	 */
	private void setupActionBar(){
		// setup for Action Bar
		getActionBar().setDisplayShowTitleEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(mk.app.service.R.string.app_name);
		getActionBar().setSubtitle("");
	}

	/**
	 * The five titles are in the same order as the positions handled by DrawerItemClickListener.
	 * The fifth adds the version name after the about text.
	 */
	private void setupDrawer(){
		Resources resc = getResources();
		String[] drawerTitles = new String[5];
		drawerTitles[0]= resc.getString(R.string.dlna_share_photo_folder_title);
		drawerTitles[1]= resc.getString(R.string.dlna_share_music_folder_title);
		drawerTitles[2]= resc.getString(R.string.dlna_share_video_folder_title);
		drawerTitles[3]= resc.getString(R.string.dlna_wifi_setting);
		drawerTitles[4]= resc.getString(R.string.about)+" "+SysUtil.getVersionName(this);
		// setup for Drawer Drops
		mLeftDrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item, drawerTitles));
		mLeftDrawerList.setOnItemClickListener( new DrawerItemClickListener());

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.menu,  mk.app.service.R.string.app_name,  mk.app.service.R.string.app_name) {
			public void onDrawerClosed(View view) {	}
			public void onDrawerOpened(View drawerView) { }
		};
		mDrawerToggle.syncState(); //每次設定drawer時都要呼離這方法
		mDrawerToggle.setDrawerIndicatorEnabled(true);
		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	/**
	 * PrefConf is initialized first, since every later preference read depends on it. The
	 * receivers registered here stay active until onDestroy, even while the screen is hidden.
	 */
	private void init(){
		PrefConf.initPreferences(this);

		IntentFilter statusFilter = new IntentFilter();
		statusFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		statusFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		statusFilter.addAction("mk.app.service.dlna.start_services_changing_start");
		statusFilter.addAction("mk.app.service.dlna.start_services_changing_end");
		statusFilter.addAction("mk.app.service.dlna.stop_services_changing_start");
		statusFilter.addAction("mk.app.service.dlna.stop_services_changing_end");
		registerReceiver( mStatusListener, statusFilter);

		IntentFilter dbChangeFilter = new IntentFilter();
		dbChangeFilter.addAction("mk.app.service.DLNAInterface.change_folder_share");
		dbChangeFilter.addAction("unable_share_content");
		registerReceiver(mDbChangeReceiver, dbChangeFilter);

		platformHelper = new PlatformDependencyHelper(this, mPlatformConfigChangeListener);
	}

	/**
	 * Hands the results to platformHelper, which owns the request started in onStart.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.M) /* cause perm not exist in android version < 6.0 */
	public void onRequestPermissionsResult(int reqCode, String permissions[], int [] grantResults) {
		platformHelper.onSystemPermissionsResult(reqCode, permissions, grantResults);
	}

	// media types: 1 image, 2 audio, 3 video
	private void updateFileAmount(){
		setDisplaySyncProgress(MediaSyncService.TYPE_IMAGE, -1);
		setDisplaySyncProgress(MediaSyncService.TYPE_AUDIO, -1);
		setDisplaySyncProgress(MediaSyncService.TYPE_VIDEO, -1);

		int imageCount = getMediaAmount(MediaSyncService.TYPE_IMAGE);
		setDisplayFileAmount(MediaSyncService.TYPE_IMAGE,imageCount);
		int audioCount = getMediaAmount(MediaSyncService.TYPE_AUDIO);
		setDisplayFileAmount(MediaSyncService.TYPE_AUDIO, audioCount);
		int videoCount = getMediaAmount(MediaSyncService.TYPE_VIDEO);
		setDisplayFileAmount(MediaSyncService.TYPE_VIDEO, videoCount);

		int totalMediaAmount = imageCount + audioCount + videoCount;
		AnalysisHelper.noteUserMediaAmount(this, totalMediaAmount);
	}

	/**
	 * The keyboard toggle runs 150 ms later on a Timer thread so the dialog is on screen first; the
	 * Timer is cancelled then, which ends its thread. toggleSoftInput flips the current keyboard state.
	 */
	private void popFriendlyNameEdit() {
		// The keyboard toggle below is scheduled either way, even when the dialog request is
		// dropped because the screen is not in front.
		showDialogIfForeground(DLG_FRIENDY_NAME);

		// bring up the soft keyboard once the dialog is shown
		final Timer pop = new Timer();
		pop.schedule(new TimerTask() {
			public void run() {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, 0);
				pop.cancel();
			}
		}, 150);
	}

	/**
	 * A ToggleButton flips its checked state before the click listener runs, so isChecked already
	 * holds the new value. Each "more" request code equals its media type so onActivityResult can
	 * map the result back. For the master toggle, the stored flag is flipped first, and
	 * setShareContent then acts on it.
	 */
	public void onClick(View view) {
		boolean isActive = false;
		Intent selectIntent = new Intent(this, ShareContentFolderActivity.class);
		switch (view.getId()) {
		case R.id.tvDLNAfriendlyname:
			popFriendlyNameEdit();
			break;
		case R.id.device_icon:
			selectPhoto();
			break;
		case R.id.internal_storage_panel:
		case R.id.external_storage_panel:
			launchSuperiorSearch();
			break;
		case R.id.btnDlnaOn:
			isActive = PrefConf.getDlnaShare() ? false : true;
			PrefConf.setDlnaShare(isActive);
			setShareContent(isActive);
			break;
		case R.id.btnPhotoOnOff:
			/** Be aware, that ToggleButton doesn't send the onCheckedChanged()
			 *  event when setChecked() is called programmatically.
			 */
			isActive = mDashBoard.ButtonPhoto.isChecked();
			setDLNASharing(MediaSyncService.TYPE_IMAGE, isActive);
			break;
		case R.id.image_more_indicator:
			selectIntent.putExtra("extra_command_type", MediaSyncService.TYPE_IMAGE);
			startActivityForResult(selectIntent, MediaSyncService.TYPE_IMAGE);
			break;
		case R.id.audio_more_indicator:
			selectIntent.putExtra("extra_command_type", MediaSyncService.TYPE_AUDIO);
			startActivityForResult(selectIntent, MediaSyncService.TYPE_AUDIO);
			break;
		case R.id.btnMusicOnOff:
			/** Be aware, that ToggleButton doesn't send the onCheckedChanged()
			 *  event when setChecked() is called programmatically.
			 */
			isActive = mDashBoard.ButtonMusic.isChecked();
			setDLNASharing(MediaSyncService.TYPE_AUDIO, isActive);
			break;
		case R.id.video_more_indicator:
			selectIntent.putExtra("extra_command_type", MediaSyncService.TYPE_VIDEO);
			startActivityForResult(selectIntent, MediaSyncService.TYPE_VIDEO);
			break;
		case R.id.btnVideoOnOff:
			/** Be aware, that ToggleButton doesn't send the onCheckedChanged()
			 *  event when setChecked() is called programmatically.
			 */
			isActive = mDashBoard.ButtonVideo.isChecked();
			setDLNASharing(MediaSyncService.TYPE_VIDEO, isActive);
			break;
		}
		// Logged after the handler runs, so logUseFunction sees the state after the click.
		logUseFunction(view.getId());
	}

	/**
	 * Ids without a case, such as the storage panels, log an empty action. Turning sharing on logs
	 * "Sharing On", since the preference is already updated.
	 */
	private void logUseFunction(int id) {
		String action = "";
		switch (id) {
			case R.id.tvDLNAfriendlyname:
				action = "DLNAfriendlyname";
				break;
			case R.id.device_icon:
				action = "selectPhoto";
				break;
			case R.id.btnDlnaOn:
				action = "Sharing " + getSwitchResult(PrefConf.getDlnaShare());
				break;
			case R.id.btnPhotoOnOff:
				action = "Photo " + getSwitchResult(mDashBoard.ButtonPhoto.isChecked());
				break;
			case R.id.image_more_indicator:
			case R.id.audio_more_indicator:
			case R.id.video_more_indicator:
				action = "Media More";
				break;
			case R.id.btnMusicOnOff:
				action = "Music " + getSwitchResult(mDashBoard.ButtonMusic.isChecked());
				break;
			case R.id.btnVideoOnOff:
				action = "Video " + getSwitchResult(mDashBoard.ButtonVideo.isChecked());
				break;
		}
		AnalysisHelper.logEventUseFunction(this, action);
	}

	private String getSwitchResult(boolean on){
		return on ? "On":"Off";
	}

	/**
	 * Steps run in this order: save the preference, push it to the service (only when bound and
	 * sharing), update the provider rows, then broadcast the new flag. An unknown type saves
	 * nothing and only logs a warning.
	 */
	private void setDLNASharing(int cmdType, boolean isActive) {
		String valueKey = null;
		String notifyAction = null;
		switch (cmdType) {
			case MediaSyncService.TYPE_IMAGE:
				valueKey = "mk.app.service.DLNAInterface.VALUE_IMAGE_CONTENTS";
				notifyAction = "mk.app.service.DLNAInterface.NOTIFY_IMAGE_CONTENTS";
				PrefConf.setImageShare(isActive);
				updateServicePref("media_permission_pictures", isActive);
				break;
			case MediaSyncService.TYPE_AUDIO:
				valueKey = "mk.app.service.DLNAInterface.VALUE_AUDIO_CONTENTS";
				notifyAction = "mk.app.service.DLNAInterface.NOTIFY_AUDIO_CONTENTS";
				PrefConf.setAudioShare(isActive);
				updateServicePref("media_permission_music", isActive);
				break;
			case MediaSyncService.TYPE_VIDEO:
				valueKey = "mk.app.service.DLNAInterface.VALUE_VIDEO_CONTENTS";
				notifyAction = "mk.app.service.DLNAInterface.NOTIFY_VIDEO_CONTENTS";
				PrefConf.setVideoShare(isActive);
				updateServicePref("media_permission_video", isActive);
				break;
		}
		if (valueKey != null && notifyAction != null) {
			updateDatabase(cmdType, isActive);
			Intent i = new Intent(notifyAction);
			i.putExtra(valueKey, isActive);
			sendBroadcast(i);
		} else {
			Log.w(TAG, "Can't send update request, unknow type " + cmdType);
		}
	}

	/**
	 * Sets bucket_share to 1 or 0 on every row of the type's table, since there is no selection.
	 * The only caller reaches it only after matching one of the three types.
	 */
	private void updateDatabase(int type, boolean bIsActive) {
		int shareValue = bIsActive?1:0;
		String key = null;
		Uri uri = null;
		switch (type) {
		case MediaSyncService.TYPE_IMAGE:
			key = "bucket_share";
			uri = DlnaStore.ImagesDlnaColumns.CONTENT_URI;
			break;
		case MediaSyncService.TYPE_AUDIO:
			key = "bucket_share";
			uri = DlnaStore.AudioDlnaColumns.CONTENT_URI;
			break;
		case MediaSyncService.TYPE_VIDEO:
			key = "bucket_share";
			uri = DlnaStore.VideoDlnaColumns.CONTENT_URI;
			break;
		}
		ContentValues values = new ContentValues();
		values.put(key, shareValue);
		getContentResolver().update(uri, values, null, null);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle handles the home button first; the other items run and then fall
		// through to the superclass.
		if (mDrawerToggle.onOptionsItemSelected(item)) {	// main frame onClick control
			return true;
		}

		switch (item.getItemId()) {
		case R.id.menu_changeicon:
			selectPhoto();
			break;
		case R.id.menu_rename:
			popFriendlyNameEdit();
			break;
		// Refresh works only while the master share toggle is on. It re-pushes video, image and
		// audio settings in that order, then starts a non-silent sync of every media type.
		case R.id.menu_refresh:
			boolean isImageActive = mDashBoard.ButtonPhoto.isChecked();
			boolean isAudioActive = mDashBoard.ButtonMusic.isChecked();
			boolean isVideoActive = mDashBoard.ButtonVideo.isChecked();
			if (!mDashBoard.ButtonShare.isChecked())
				break;
			setDLNASharing(MediaSyncService.TYPE_VIDEO, isVideoActive);
			setDLNASharing(MediaSyncService.TYPE_IMAGE, isImageActive);
			setDLNASharing(MediaSyncService.TYPE_AUDIO, isAudioActive);
			Intent intent = new Intent(this, MediaSyncService.class);
			intent.putExtra("extra_silent_sync", false);
			intent.putExtra("extra_command_type", MediaSyncService.TYPE_MEDIA_ALL);
			startService(intent);
			break;
		case R.id.menu_help:
			showAbout();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Positions follow drawerTitles. Unchecking the row after the click keeps no drawer entry
	 * highlighted.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		public void onItemClick(AdapterView parent, View view, int pos, long id) {
	    	Intent intent = new Intent(MainSettingActivity.this, ShareContentFolderActivity.class);
			switch (pos) {
			case 0:
				intent.putExtra("extra_command_type", MediaSyncService.TYPE_IMAGE);
				startActivityForResult(intent, MediaSyncService.TYPE_IMAGE);
				break;
			case 1:
				intent.putExtra("extra_command_type", MediaSyncService.TYPE_AUDIO);
				startActivityForResult(intent, MediaSyncService.TYPE_AUDIO);
				break;
			case 2:
				intent.putExtra("extra_command_type", MediaSyncService.TYPE_VIDEO);
				startActivityForResult(intent, MediaSyncService.TYPE_VIDEO);
				break;
			case 3:
				Intent wifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				MainSettingActivity.this.startActivity(wifiIntent);
				break;
			case 4:
				showAbout();
				break;
			}
			mLeftDrawerList.setItemChecked(pos, false);
			mDrawerLayout.closeDrawer(mLeftDrawerList);
	    }
	 }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DLG_FRIENDY_NAME:
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.dialog_friendly_name, null);
			mFriendlyNameEdit = (EditText) textEntryView.findViewById(R.id.username_edit);
			dialog = new AlertDialog.Builder(this)
			.setIcon(R.drawable.settings)
			.setTitle(R.string.dlna_setting_device_name_title)
			.setView(textEntryView)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					// Blank or whitespace-only input, such as "  ", falls back to the default
					// name. Nothing is pushed, saved or broadcast when the result equals the
					// stored name.
					if(mFriendlyNameEdit != null){
						String newName = mFriendlyNameEdit.getText().toString();
						String DLNAfriendlyname = newName;
						if (TextUtils.isEmpty(newName)
								|| newName.trim().equals(""))
							DLNAfriendlyname = PrefConf.getDefaultDeviceName();
						if (!DLNAfriendlyname.equals(PrefConf.getDeviceName()))
						// perform update only when the friendly name is updated
						{
							// The service is told before the preference is saved, and it receives
							// nothing when sharing is off or it is not yet bound. The broadcast
							// still goes out.
							updateServicePref("dlna_friendlyname", DLNAfriendlyname);
							// update the UI
							mDashBoard.FriendlyName.setText(DLNAfriendlyname);
							// update and save the new friendly device name
							PrefConf.setDeviceName(DLNAfriendlyname);
							Intent i = new Intent("mk.app.service.DLNAInterface.NOTIFY_DEVICE_NAME");
							i.putExtra("mk.app.service.DLNAInterface.VALUE_DEVICE_NAME", DLNAfriendlyname);
							sendBroadcast(i);
						}
					}
				}
			})
			.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
				}
			}).create();
			break;
		case DLG_WIFI_SETTING:
			// Language and product are only logged; the dialog text does not depend on them.
			String title = getString(R.string.dlna_wifi_connection);
			String message = getString(R.string.dlna_wifi_connection_content);
			String ok = getString(R.string.dlna_wifi_setting);
			String language = Locale.getDefault().getLanguage();
			String product = android.os.Build.PRODUCT;
			Log.i(TAG, "language:" + language);
			Log.i(TAG, "product:" + product);
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_menu_more)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					//start wifi settings
					Intent wifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
					startActivity(wifiIntent);
				}
			})
			.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create();
			break;
		case DLG_SHOW_PROGRESS:
			// Kept in mDialog so mDbChangeReceiver can dismiss it; the dialog is cancelable, so
			// the back key also closes it.
			mDialog = new ProgressDialog(this);
			mDialog.setMessage(getString(R.string.dlna_media_sync_progress));
			mDialog.setIndeterminate(true);
			mDialog.setCancelable(true);
			dialog = mDialog;
			break;
		default:
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DLG_FRIENDY_NAME:
			if(mFriendlyNameEdit != null){
				mFriendlyNameEdit.setText(PrefConf.getDeviceName());
			}
			break;
		}
	}

	//update device name to service
	private void updateServicePref(String vKey, String vValue){
		if(PrefConf.getDlnaShare()){
			try {
				if(mService	!= null){
					mService.updatePreferenceString(vKey, vValue);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same rules as the string variant, for boolean preferences such as the media permissions.
	 */
	private void updateServicePref(String vKey, boolean vValue){
		if(PrefConf.getDlnaShare()){
			try {
				if(mService	!= null){
					mService.updatePreferenceBool(vKey, vValue);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * BIND_AUTO_CREATE creates the service if needed. The return value records whether a binding
	 * exists for disconnectService.
	 */
	private void connectService() {
		Log.i(TAG, "connectService()");
		Intent intent = new Intent(this, DLNAService.class);
		mServiceBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Unbinds only when bindService succeeded, because unbinding a connection that was never
	 * registered throws. mService is cleared in both cases.
	 */
	private void disconnectService() {
		Log.i(TAG, "disconnectService()");
		if( mServiceBound ){
			unbindService(mConnection);
			mServiceBound = false;
		}
		mService = null;
	}
	/**
	 * Shows the Wi-Fi dialog only when the master flag is on, Wi-Fi reports not connected and the
	 * screen is in front.
	 */
	private void checkWifiSetting(){
		boolean enable = PrefConf.getDlnaShare();
		if (enable) {
			ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (!wifi.isConnected()) {
				if (isActivityForeground == true) {
					showDialogIfForeground(DLG_WIFI_SETTING);
				}
			}
		}
	}

	/**
	 * Requests made while not in front are dropped, not queued.
	 */
	private void showDialogIfForeground(int dialog) {
		if (isActivityForeground)
			showDialog(dialog);
	}

	/**
	 * Turning sharing off unbinds and then stops the service, which may have been started by
	 * onServiceConnected. The share broadcast goes out last, after the toggle and media rows are
	 * updated.
	 */
	private void setShareContent(boolean bChecked) {
		if (bChecked) {
			checkWifiSetting();
		} else {
			// in the normal case, this progress bar has been
			// set with invisible already
			mDashBoard.SyncingIndicator.setVisibility(View.INVISIBLE);
		}

		if (bChecked) {
			connectService();
		} else {
			disconnectService();
			Intent serviceIntent = new Intent(this, DLNAService.class);
			stopService(serviceIntent);
		}
		setShareButton(bChecked);
		updateShareSettingView();
		Intent i = new Intent("mk.app.service.DLNAInterface.NOTIFY_SHARE_CONTENTS");
		i.putExtra("mk.app.service.DLNAInterface.VALUE_SHARE_CONTENTS", bChecked);
		sendBroadcast(i);
	}

	/**
	 * setChecked does not fire the click listener, so this does not loop back into onClick.
	 */
	private void setShareButton(boolean bIsChecked) {
		mDashBoard.ButtonShare.setChecked(bIsChecked);
	}

	/**
	 * Shows the media rows only while sharing is on, and sets the name and the three toggles from
	 * the stored preferences.
	 */
	private void updateShareSettingView() {
		View v = mDashBoard.MediaContentConfigs;
		if (PrefConf.getDlnaShare()) {
			v.setVisibility(View.VISIBLE);
			mDashBoard.FriendlyName.setText(PrefConf.getDeviceName());
			mDashBoard.ButtonVideo.setChecked(PrefConf.getVideoShare());
			mDashBoard.ButtonPhoto.setChecked(PrefConf.getImageShare());
			mDashBoard.ButtonMusic.setChecked(PrefConf.getAudioShare());
		} else {
			v.setVisibility(View.GONE);
		}
	}

	/**
	 * Called from onCreate, where isActivityForeground is still false. If a media sync is flagged,
	 * only the toggles are locked here; the progress dialog request is dropped.
	 */
	private void setupShareSettingView() {
		Log.v(TAG, "setupShareSettingView()");
		mDashBoard.videoMoreSelect.setOnClickListener(this);
		mDashBoard.imageMoreSelect.setOnClickListener(this);
		mDashBoard.audioMoreSelect.setOnClickListener(this);
		mDashBoard.FriendlyName.setOnClickListener(this);
		mDashBoard.ButtonShare.setOnClickListener(this);
		mDashBoard.ButtonVideo.setOnClickListener(this);
		mDashBoard.ButtonPhoto.setOnClickListener(this);
		mDashBoard.ButtonMusic.setOnClickListener(this);
		View launchButton = findContentView(R.id.player_launch_button);
		launchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				launchAllPlayOrGooglePlay(); // [control] launch upnp-explorer function
				AnalysisHelper.logEventUseFunction(MainSettingActivity.this,"launchAllPlay");
			}
		});

		if (PrefConf.getMediaSync()) {
			showDialogIfForeground(DLG_SHOW_PROGRESS);
			mDashBoard.ButtonVideo.setEnabled(false);
			mDashBoard.ButtonPhoto.setEnabled(false);
			mDashBoard.ButtonMusic.setEnabled(false);
		}

		// Restores a device icon chosen earlier, but only if its URI still resolves to a real
		// path. Otherwise the layout's default icon stays and a warning is logged.
		String iconUri = AppUtil.getPrefString("key_pref_device_icon", null, getApplicationContext());
		if(StringHelper.isAvailable( iconUri ) ) {
			String realPath = AppUtil.getRealPathFromUri(getApplicationContext(), iconUri, "image");
			if(realPath!=null){
				DLNAService.get().setIcon( Uri.parse(iconUri) );
				ImageView img = mDashBoard.DeviceIcon;
				AppUtil.loadImageUriFromCache(img, Uri.parse(realPath),null);
			}else {
				Log.w(TAG, "Previously customized Device Icon is no longer available");
			}
		}
		Log.d(TAG, "customized iconUri:" + iconUri);
	}

	/**
	 * The COUNT projection returns one row, so an empty table yields 0. A cursor that
	 * Util.isAvailable rejects also leaves the count at 0.
	 */
	private int getMediaAmount(int type) {
		int count =0;
		Uri uri = null;
		switch (type){
			case MediaSyncService.TYPE_IMAGE:
				uri = DlnaStore.ImagesDlnaColumns.CONTENT_URI;
				break;
			case MediaSyncService.TYPE_AUDIO:
				uri = DlnaStore.AudioDlnaColumns.CONTENT_URI;
				break;
			case MediaSyncService.TYPE_VIDEO:
				uri = DlnaStore.VideoDlnaColumns.CONTENT_URI;
				break;
		}
		final String countSelector = " COUNT(_id) AS count";
		String[] projections = { countSelector };
		Cursor cursor = getContentResolver().query(uri, projections, null, null, null);
		if (Util.isAvailable(cursor)) {
			cursor.moveToFirst();
			count = cursor.getInt(0);
			cursor.close();
		}
		return count;
	}

	/**
	 * Ignores intents without a progress extra. An amount below 0 updates only the progress bar,
	 * not the file count.
	 */
	private final BroadcastReceiver mMediaSyncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent == null){
				return;
			}
			if(!intent.hasExtra("extra_progress_sync"))
				return;
			Bundle bundle = intent.getExtras();
			int cmdType = bundle.getInt("extra_command_type");
			int progress = bundle.getInt("extra_progress_sync");
			int amount = bundle.getInt("extra_progress_files");
			Log.d(TAG, "type " + cmdType + ", progress " + progress);
			setDisplaySyncProgress(cmdType, progress);
			if (amount >= 0) {
				setDisplayFileAmount(cmdType, amount);
			}
		}
	};

	/**
	 * Progress from 0 to 99 shows the bar; 100 or -1 hides it. For example, 40 shows it and 100
	 * hides it. SyncingIndicator follows whichever type was reported last, not all three together.
	 */
	private void setDisplaySyncProgress(int type, int progress) {
		ProgressBar progressV = null;
		switch (type) {
		case MediaSyncService.TYPE_IMAGE:
			progressV = (ProgressBar) findContentView(R.id.progress_image);
			break;
		case MediaSyncService.TYPE_AUDIO:
			progressV = (ProgressBar) findContentView(R.id.progress_audio);
			break;
		case MediaSyncService.TYPE_VIDEO:
			progressV = (ProgressBar) findContentView(R.id.progress_video);
			break;
		}
		progressV.setProgress(progress);
		boolean isOnGoing = progress >= 0 && progress < 100;
		progressV.setVisibility(isOnGoing ? View.VISIBLE : View.INVISIBLE);
		mDashBoard.SyncingIndicator.setVisibility(isOnGoing ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * An unknown type, or a view not found, leaves the counters unchanged.
	 */
	private void setDisplayFileAmount(int type, int amount) {
		View amountV = null;
		switch (type) {
		case MediaSyncService.TYPE_IMAGE:
			amountV = findContentView(R.id.amount_image);
			break;
		case MediaSyncService.TYPE_AUDIO:
			amountV = findContentView(R.id.amount_audio);
			break;
		case MediaSyncService.TYPE_VIDEO:
			amountV = findContentView(R.id.amount_video);
			break;
		}
		if (amountV != null) {
			((TextView) amountV).setText(String.valueOf(amount));
		}
	}

	private void launchAllPlayOrGooglePlay() {
		launchAppOrGooglePlay("mk.app.service.upnp");
	}

	private void launchSuperiorSearch() {
		launchAppOrGooglePlay("mk.app.service.search");
	}

	/**
	 * Launches the installed app in a new task with the top cleared, or opens its store page when
	 * it is missing. Any exception is only printed.
	 */
	private void launchAppOrGooglePlay(String packageName) {
		Intent allplay = null;
		try {
			if (isPackageExists(this, packageName)) {
				allplay = getPackageManager().getLaunchIntentForPackage(packageName);
			}
			if (allplay != null) {
				allplay.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(allplay);
			} else {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + packageName)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isPackageExists(Context ctx, String targetPackage) {
		return SysUtil.isPackageExists(ctx, targetPackage);
	}

	// Request Photo At Gallery
	protected void selectPhoto() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		try {
			startActivityForResult(photoPickerIntent, AppDefine.REQUEST_IMAGE_PICK);
		} catch (ActivityNotFoundException anfe) {
			SysUtil.toastMessageLong(getApplicationContext(), anfe.getMessage());
		}
	}

	/**
	 * The image pick is checked first. Other OK results come from the folder screens, whose request
	 * code equals the media type (1 image, 2 audio, 3 video). For those, the stored share flag is
	 * pushed to the service again.
	 */
	protected void onActivityResult(final int request, final int resultCode,
			final Intent intent) {
		// device icon picked from the gallery
		if (AppDefine.REQUEST_IMAGE_PICK == request && resultCode == RESULT_OK) {
			Uri imageUri = intent.getData();
			if (imageUri != null) {
				Log.i(TAG, "image pick  " + imageUri.toString());
				ImageView iconV = mDashBoard.DeviceIcon;
				// Decoded at the icon view's current size. Only a decoded bitmap updates the view,
				// the service and the stored URI that setupShareSettingView restores later.
				Bitmap bitmap = Util.decodeSampledBitmapFromUri(imageUri.toString(), this,
						iconV.getWidth(), iconV.getHeight());
				if (bitmap != null) {
					iconV.setImageBitmap(bitmap);
					DLNAService.get().setIcon(imageUri);
					AppUtil.setPrefString("key_pref_device_icon", imageUri.toString(), getApplicationContext());
				} else {
					SysUtil.toastMessageShort(this, getString(R.string.warning_selected_photo_unavailable));
				}
			}
		} else if (RESULT_OK == resultCode) {
			String permName = null;
			boolean permValue = false;
			switch (request) {
			case MediaSyncService.TYPE_VIDEO:
				permName = "media_permission_video";
				permValue = PrefConf.getVideoShare();
				break;

			case MediaSyncService.TYPE_AUDIO:
				permName = "media_permission_music";
				permValue = PrefConf.getAudioShare();
				break;

			case MediaSyncService.TYPE_IMAGE:
				permName = "media_permission_pictures";
				permValue = PrefConf.getImageShare();
				break;

			// Unknown request codes return without pushing anything; results that are not
			// RESULT_OK skip both branches.
			default:
				Log.w(TAG, "Can Not recognize onActivityResult result:"
						+ request);
				return;
			}
			updateServicePref(permName, permValue);
		}
	}

	/**
	 * Runs on every onStart while the flag is true. OK clears the flag and opens the search app;
	 * cancelling, for example with back, keeps it true, so the tip appears again.
	 */
	private void showTipDialog() {
		boolean isTipJFS = SysUtil.getPrefBoolean(PREF_KEY_TIP_JFS, true, getApplicationContext());
		if(isTipJFS){
			mAlertDialog = new AlertDialog.Builder(this,android.R.style.Theme_DeviceDefault_Light_Dialog);
			mAlertDialog.setTitle(getString(R.string.message_try_new_function))
					.setMessage(getString(R.string.prompt_manage_storage))
					.setIcon(mk.app.service.R.drawable.info_icon)
					.setPositiveButton(getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							launchSuperiorSearch();
							SysUtil.setPrefBoolean(PREF_KEY_TIP_JFS, false, getApplicationContext());
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							SysUtil.setPrefBoolean(PREF_KEY_TIP_JFS, true, getApplicationContext());
						}
					});
			mAlertDialog.show();
		}
	}

	// [widget] display the advanced feature
	@SuppressWarnings("unused")
	private void showTip(){
		showInstructionGuide(R.layout.instruction_panel,
				getString(R.string.message_try_new_function), mDashBoard.DeviceIcon,
				1028);
	}

	@SuppressWarnings("unused")
	private void hideTip(){
		hideInstructionGuide();
	}

	/**
	 * Fills in the same base point of 1028 that showTip passes.
	 */
	public PopupWindow showInstructionGuide(int guideLayoutId, String guideMesg, View anchor){
		return showInstructionGuide(guideLayoutId, guideMesg, anchor, 1028);
	}

	/**
	 * Keeps the built window in mInstructionWindow so hideInstructionGuide can dismiss it later.
	 */
	public PopupWindow showInstructionGuide(int guideLayoutId,
			String guideMesg,
			View anchor,
			int inAnchorBasePoint){
		/* Inflate and config the instruction window panel */
		InstructionWindowBuilder instWin = new InstructionWindowBuilder(this, guideLayoutId);
		instWin.setWindowBackground(getResources().getDrawable(R.drawable.rectangle_solid_transparent));
		instWin.setAnchor(anchor, inAnchorBasePoint);
		instWin.setInstructions(guideMesg);
		mInstructionWindow = instWin.create();

		return mInstructionWindow;
	}

	/**
	 * Does nothing if no guide has been built or it is already hidden.
	 */
	public void hideInstructionGuide(){
		if (mInstructionWindow == null) return;
		if (mInstructionWindow.isShowing()) mInstructionWindow.dismiss();
	}

	/**
	 * Looks up every dashboard view once from the content frame. The activity reads these fields
	 * directly instead of calling findViewById again.
	 */
	private class DashboardViewHolder {
		private View ContentView = null;
		private TextView FriendlyName = null;
		private ImageView DeviceIcon = null;
		private ProgressBar SyncingIndicator = null;
		private ToggleButton ButtonShare = null;
		private ToggleButton ButtonVideo = null;
		private ToggleButton ButtonPhoto = null;
		private ToggleButton ButtonMusic = null;

		private View MediaContentConfigs;
		private View VideoConfigRow;
		private View PhotoConfigRow;
		private View MusicConfigRow;

		private View videoMoreSelect;
		private View imageMoreSelect;
		private View audioMoreSelect;

		private View InternalStorage;
		private View ExternalStorage;

		public DashboardViewHolder(View rootView) {
			ContentView = rootView;
			FriendlyName = (TextView) rootView.findViewById(R.id.tvDLNAfriendlyname);
			DeviceIcon = (ImageView) rootView.findViewById(R.id.device_icon);
			SyncingIndicator = (ProgressBar) rootView.findViewById(R.id.synching_indicator);
			MediaContentConfigs = rootView.findViewById(R.id.MediaServerContent);
			VideoConfigRow = rootView.findViewById(R.id.rowShareVideo);
			PhotoConfigRow = rootView.findViewById(R.id.rowSharePhoto);
			MusicConfigRow = rootView.findViewById(R.id.rowShareMusic);

			ButtonShare = (ToggleButton) rootView.findViewById(R.id.btnDlnaOn);
			ButtonVideo = (ToggleButton) rootView.findViewById(R.id.btnVideoOnOff);
			ButtonPhoto = (ToggleButton) rootView.findViewById(R.id.btnPhotoOnOff);
			ButtonMusic = (ToggleButton) rootView.findViewById(R.id.btnMusicOnOff);
			videoMoreSelect = rootView.findViewById(R.id.video_more_indicator);
			imageMoreSelect = rootView.findViewById(R.id.image_more_indicator);
			audioMoreSelect = rootView.findViewById(R.id.audio_more_indicator);
			InternalStorage = rootView.findViewById(R.id.internal_storage_panel);
			ExternalStorage = rootView.findViewById(R.id.external_storage_panel);
		}
	}
}
