/*
 * Keeps the app's image, audio and video sync tasks in step with the device media store. onCreate
 * builds a Handler on its own thread, registers one ContentObserver per media collection and a
 * media-scanner receiver, then launches a first sync of all three kinds on a worker thread. Start
 * commands and observer callbacks become handler messages that dispatch to syncImageDB,
 * syncAudioDB or syncVideoDB. A finished media scan triggers silent syncs on another worker
 * thread. Each sync method starts a fresh task only when the previous one for that kind has
 * stopped, and onDestroy cancels the tasks and unregisters everything.
 */
package mk.app.service.dlna.provider;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import mk.app.service.dlna.util.AudioMediaSyncTask;
import mk.app.service.dlna.util.ImageMediaSyncTask;
import mk.app.service.dlna.util.MediaSyncTask;
import mk.app.service.dlna.util.PrefConf;
import mk.app.service.dlna.util.VideoMediaSyncTask;

public class MediaSyncService extends Service {
	private static final String TAG = MediaSyncService.class.getSimpleName();
	private static final boolean DBG = false;
	/**
	 * Intent extra read by onStartCommand. Of the TYPE_ values, only TYPE_IMAGE, TYPE_AUDIO,
	 * TYPE_VIDEO and TYPE_MEDIA_ALL queue a sync. A missing extra yields TYPE_UNKNOWN, which does
	 * nothing.
	 */
	public static final String EXTRA_COMMAND_TYPE = "extra_command_type";
	/**
	 * When true, the queued messages carry arg1 = 1, which the handler turns into a sync without
	 * progress broadcasts.
	 */
	public static final String EXTRA_SILENT_SYNC = "extra_silent_sync";
	public static final String UNABLED_SHARE_CONTENT = "unable_share_content";

	public static final int UI_UNENABLED = 9;
	public static final int UI_CHANGED = 8;
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_MEDIA_ALL = 7;
	public static final int TYPE_VIDEO_SYSTEM = 6;
	public static final int TYPE_AUDIO_SYSTEM = 5;
	public static final int TYPE_IMAGE_SYSTEM = 4;
	public static final int TYPE_VIDEO = 3;
	public static final int TYPE_AUDIO = 2;
	public static final int TYPE_IMAGE = 1;

	private Handler mSyncHandler;
	/**
	 * Latest task for each media kind. A task is replaced only when the current one no longer
	 * reports running, and all three are cancelled in onDestroy.
	 */
	private MediaSyncTask mImageSyncTask, mAudioSyncTask, mVideoSyncTask;
	private ImageContentObserver mObserverImage = null;
	private AudioContentObserver mObserverAudio = null;
	private VideoContentObserver mObserverVideo = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Message what codes for mSyncHandler. They are separate from the public TYPE_ values that
	 * callers pass in.
	 */
	private static final int SYNC_IMAGE = 0;
	private static final int SYNC_AUDIO = 1;
	private static final int SYNC_VIDEO = 2;

	@Override
	public void onCreate() {
		super.onCreate();

		Log.i(TAG, "onCreate()");
		// Created on the thread running onCreate, so it binds to that thread's Looper. Every sync
		// request is dispatched there one at a time, in send order.
		mSyncHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Example: a start command with EXTRA_SILENT_SYNC true sends arg1 1, giving false
				// here. An observer's empty message has arg1 0, giving true.
				boolean shouldNotifyProgress = false;
				mSyncHandler.hasMessages(msg.what);
				// arg1 == 1 marks a silent sync
				shouldNotifyProgress = ((msg.arg1 == 0) ? true : false);

				switch (msg.what) {
				case SYNC_IMAGE:
					syncImageDB(shouldNotifyProgress);
					break;
				case SYNC_AUDIO:
					syncAudioDB(shouldNotifyProgress);
					break;
				case SYNC_VIDEO:
					syncVideoDB(shouldNotifyProgress);
					break;
				default:
					Log.w(TAG, "Can't recognize Sync type:" + msg.what);
					break;
				}

			}

		};
		// Each observer gets a Handler on this thread, so onChange runs here and only enqueues a
		// message instead of syncing inline.
		mObserverImage = new ImageContentObserver(new Handler());
		mObserverAudio = new AudioContentObserver(new Handler());
		mObserverVideo = new VideoContentObserver(new Handler());
		// notifyForDescendants is true, so changes to single item URIs under each collection also
		// fire the observer.
		getContentResolver().registerContentObserver(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
				mObserverImage);
		getContentResolver().registerContentObserver(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true,
				mObserverAudio);
		getContentResolver().registerContentObserver(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true,
				mObserverVideo);

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media scanner and unmount broadcasts carry file: data URIs, and a filter without this
		// scheme would not match them.
		filter.addDataScheme("file");
		registerReceiver(mMediaScanReceiver, filter);

		Log.i(TAG, "Service creation, media syncing ...");
		// The first sync runs on its own thread, which is given a Looper first. Nothing is posted to
		// that Looper, so it is quit before loop(), which then returns and the thread ends.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				syncImageDB(true);
				syncAudioDB(true);
				syncVideoDB(true);
				Looper.myLooper().quit();
				Looper.loop();
			}
		}).start();

		// Sent right after the worker thread starts, without waiting for it, so listeners may hear
		// of the full share change before the first syncs are launched.
		Intent intent = new Intent("mk.app.service.DLNAInterface.change_folder_share");
		intent.putExtra("mk.app.service.DLNAInterface.VALUE_MEDIA_TYPE", TYPE_MEDIA_ALL);
		sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand()");
		// A null intent is skipped, so a restart with no intent queues no sync.
		if (intent != null) {
			final int command_type = intent.getIntExtra(EXTRA_COMMAND_TYPE,
					TYPE_UNKNOWN);
			final boolean isSilentSync = intent.getBooleanExtra(
					EXTRA_SILENT_SYNC, false);
			Log.i(TAG, "onStartCommand(), command_type: " + command_type
					+ " Silent:" + isSilentSync);
			// Queued in image, audio, video order and handled sequentially. A kind whose task is
			// still running is skipped, not retried later.
			if (command_type == TYPE_MEDIA_ALL) {
				Message msgSync = null;
				msgSync = mSyncHandler.obtainMessage(SYNC_IMAGE, (isSilentSync ? 1
						: 0), 0);
				mSyncHandler.sendMessage(msgSync);

				msgSync = mSyncHandler.obtainMessage(SYNC_AUDIO, (isSilentSync ? 1
						: 0), 0);
				mSyncHandler.sendMessage(msgSync);

				msgSync = mSyncHandler.obtainMessage(SYNC_VIDEO, (isSilentSync ? 1
						: 0), 0);
				mSyncHandler.sendMessage(msgSync);
			} else if (command_type == TYPE_IMAGE) {
				Message msgImageSync = mSyncHandler.obtainMessage(SYNC_IMAGE,
						(isSilentSync ? 1 : 0), 0);
				mSyncHandler.sendMessage(msgImageSync);
			} else if (command_type == TYPE_AUDIO) {
				Message msgAudioSync = mSyncHandler.obtainMessage(SYNC_AUDIO,
						(isSilentSync ? 1 : 0), 0);
				mSyncHandler.sendMessage(msgAudioSync);

			} else if (command_type == TYPE_VIDEO) {
				Message msgVideoSync = mSyncHandler.obtainMessage(SYNC_VIDEO,
						(isSilentSync ? 1 : 0), 0);
				mSyncHandler.sendMessage(msgVideoSync);
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy()");
		// Preferences are initialised with a context first so that the sync flag can then be
		// cleared.
		PrefConf.initPreferences(getApplicationContext());
		PrefConf.setMediaSync(false);
		// Each task gets terminate() and then cancel(true) before the observers and receiver are
		// removed.
		cancelAllRunningTask();
		getContentResolver().unregisterContentObserver(mObserverImage);
		getContentResolver().unregisterContentObserver(mObserverAudio);
		getContentResolver().unregisterContentObserver(mObserverVideo);
		unregisterReceiver(mMediaScanReceiver);
	}

	private void cancelAllRunningTask() {

		if (mImageSyncTask != null) {
			mImageSyncTask.terminate();
			mImageSyncTask.cancel(true);
		}
		if (mAudioSyncTask != null) {
			mAudioSyncTask.terminate();
			mAudioSyncTask.cancel(true);
		}
		if (mVideoSyncTask != null) {
			mVideoSyncTask.terminate();
			mVideoSyncTask.cancel(true);
		}
	}

	/**
	 * Synchronized on the service because it is called from the main-thread handler and from the
	 * short-lived worker threads, which makes the running check and the replacement one step. A
	 * still-running task wins, and the request, including its progress flag, is dropped.
	 */
	private synchronized void syncImageDB(boolean shouldReportUIChanged) {
		Log.v(TAG, "syncImageDB(), report: " + shouldReportUIChanged);

		if (mImageSyncTask != null
				&& (mImageSyncTask.isRunning() || mImageSyncTask
						.isStatusRunning())) {
			Log.i(TAG, "skip, current Running " + mImageSyncTask.toString());
		} else {
			mImageSyncTask = null;
			mImageSyncTask = new ImageMediaSyncTask(getApplicationContext());
			mImageSyncTask.setBroadcastProgress(shouldReportUIChanged);
			mImageSyncTask.execute();
			Log.i(TAG, "Launch MediaSyncTask for Image");
		}
	}

	/**
	 * Same rule as syncImageDB, applied to the audio task.
	 */
	private synchronized void syncAudioDB(boolean shouldReportUIChanged) {
		Log.v(TAG, "syncAudioDB(), report: " + shouldReportUIChanged);

		if (mAudioSyncTask != null
				&& (mAudioSyncTask.isRunning() || mAudioSyncTask
						.isStatusRunning())) {
			Log.i(TAG, "skip, current Running " + mAudioSyncTask.toString());
		} else {
			mAudioSyncTask = null;
			mAudioSyncTask = new AudioMediaSyncTask(getApplicationContext());
			mAudioSyncTask.setBroadcastProgress(shouldReportUIChanged);
			mAudioSyncTask.execute();
			Log.i(TAG, "Launch MediaSyncTask for Audio");
		}
	}

	/**
	 * Same rule as syncImageDB, applied to the video task.
	 */
	private synchronized void syncVideoDB(boolean shouldReportUIChanged) {
		Log.v(TAG, "syncVideoDB(), report: " + shouldReportUIChanged);

		if (mVideoSyncTask != null
				&& (mVideoSyncTask.isRunning() || mVideoSyncTask
						.isStatusRunning())) {
			Log.i(TAG, "skip, current Running " + mVideoSyncTask.toString());
		} else {
			mVideoSyncTask = null;
			mVideoSyncTask = new VideoMediaSyncTask(getApplicationContext());
			mVideoSyncTask.setBroadcastProgress(shouldReportUIChanged);
			mVideoSyncTask.execute();
			Log.i(TAG, "Launch MediaSyncTask for Video");
		}
	}

	class ImageContentObserver extends ContentObserver {
		public ImageContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChanged) {
			super.onChange(selfChanged);
			Log.i(TAG, "Image ContentObserver image changed, selfChanged:"
					+ selfChanged);
			// A sync is requested only while external storage is not reported as unmounted. The
			// empty message has arg1 0, so this sync broadcasts progress.
			if (!Environment.getExternalStorageState().equals("unmounted"))
				mSyncHandler.sendEmptyMessage(SYNC_IMAGE);
		}
	}

	class AudioContentObserver extends ContentObserver {
		public AudioContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChanged) {
			super.onChange(selfChanged);
			Log.i(TAG, "Audio ContentObserver audio changed, selfChange:"
					+ selfChanged);
			// Same storage check as the image observer. The resulting audio sync broadcasts
			// progress.
			if (!Environment.getExternalStorageState().equals("unmounted"))
				mSyncHandler.sendEmptyMessage(SYNC_AUDIO);
		}
	}

	class VideoContentObserver extends ContentObserver {
		public VideoContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Log.i(TAG, "Video ContentObserver video changed, selfChange:"
					+ selfChange);
			// Same storage check as the image observer. The resulting video sync broadcasts
			// progress.
			if (!Environment.getExternalStorageState().equals("unmounted"))
				mSyncHandler.sendEmptyMessage(SYNC_VIDEO);
		}
	}

	/**
	 * A completed media scan resyncs all three kinds silently and announces a full share change.
	 * The other registered actions lead to no work here.
	 */
	private BroadcastReceiver mMediaScanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
				// These syncs are silent and run on a new Looper thread that ends once they are
				// launched, just like the start-up sync.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Looper.prepare();
						Log.i(TAG, "ACTION_MEDIA_SCANNER_FINISHED");
						syncImageDB(false);
						syncAudioDB(false);
						syncVideoDB(false);
						Looper.myLooper().quit();
						Looper.loop();
					}
				}).start();
				// Goes out without waiting for the worker thread, the same as the broadcast sent
				// from onCreate.
				Intent intent_notify = new Intent(
						"mk.app.service.DLNAInterface.change_folder_share");
				intent_notify.putExtra("mk.app.service.DLNAInterface.VALUE_MEDIA_TYPE", TYPE_MEDIA_ALL);
				sendBroadcast(intent_notify);

			} else if (intent.getAction().equals(
					Intent.ACTION_MEDIA_SCANNER_STARTED)) {
			}
		}
	};

}
