/*
 * Lets the user choose which image, audio or video folders are shared, with the media type taken
 * from the launching intent. Each folder is one distinct bucket row from the DLNA provider, and a
 * separate one-row list holds a select-all option. The adapter's query handler first loads up to
 * 100 rows asynchronously and then, if the limit was reached, runs the full query. Each result
 * passes through init into changeCursor, which stores it as mShareCursor and rebuilds
 * mCheckedItems from the rows' bucket_share values. Clicks on either list keep mCheckedItems and
 * the select-all row in step. OK runs saveSelectFolder on a worker thread, which writes only the
 * rows whose checked state differs from bucket_share, and a matching broadcast reloads the list.
 */
package mk.app.service.dlna.setting;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import mk.app.service.dlna.MainModel;
import mk.app.service.dlna.provider.DlnaStore;
import mk.app.service.dlna.provider.MediaSyncService;
import mk.app.service.dlna.services.R;
import mk.app.service.util.Util;

public class ShareContentFolderActivity extends ListActivity implements
		View.OnClickListener {
	private static final String TAG = ShareContentFolderActivity.class
			.getSimpleName();
	private static final boolean DBG = false;

	// 1 = image, 2 = audio, 3 = video
	private int mMediaType = MediaSyncService.TYPE_VIDEO;

	/**
	 * May be taken from getLastNonConfigurationInstance in setupView instead of being rebuilt;
	 * onDestroy sets it to null, and init then closes any query result that arrives later.
	 */
	private ShareFolderListAdapter mShareFolderListAdapter = null;

	private ListView mAllFoldersSelection = null;
	private ListView mFolderList = null;
	private TextView mShareTitle = null;
	/**
	 * Cursor currently bound to the folder list, assigned in changeCursor; its row positions are
	 * the indices of mCheckedItems.
	 */
	private Cursor mShareCursor = null;
	/**
	 * Checked state for each row of mShareCursor, indexed by cursor position; it is null when that
	 * cursor is null or empty.
	 */
	private boolean[] mCheckedItems = null;

	/**
	 * Used both as a Handler message code and as the dialog id passed to showDialog and
	 * onCreateDialog.
	 */
	private static final int DLG_SHOW_PROGRESS = 0;
	private static final int DLG_HIDE_PROGRESS = 1;

	private ProgressDialog mDialog = null;

	/**
	 * Set when Back is pressed on the progress dialog; saveSelectFolder reads it once, before it
	 * starts any updates.
	 */
	private boolean mIsStop = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate()");
		setContentView(R.layout.share_content_folder_activity);
		Intent intent = getIntent();
		if (intent != null) {
			// Defaults to video when the extra is absent.
			mMediaType = intent.getIntExtra("extra_command_type", MediaSyncService.TYPE_VIDEO);
		}
		// The receiver registered here is unregistered in onDestroy; it reloads the folder list
		// when a matching share-change broadcast arrives.
		IntentFilter filter = new IntentFilter();
		filter.addAction("mk.app.service.DLNAInterface.change_folder_share");
		registerReceiver(mDbChangeReceiver, filter);
		setupView();
		showInterstitialAd();
		showBannerAd();
	}
	private InterstitialAd interstitial; 
	/**
	 * Returns true only when an interstitial load was started; the ad is shown from onAdLoaded,
	 * not here.
	 */
	private boolean showInterstitialAd() {
		boolean result = false;
        if (MainModel.isShowFullScreenAd(getApplicationContext()) == false) {
            Log.v(TAG, "Not showInterstitialAd()");
	   }else{
		   Log.v(TAG, "showInterstitialAd()");
        AdRequest adRequest = new AdRequest.Builder().build();
        
        // Prepare an interstitial ad
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitial.loadAd(adRequest);
        result = true;
        interstitial.setAdListener(new AdListener() {
	        	@Override
	        	public void onAdLoaded() {
	        		Log.d(TAG, "interstitial onAdLoaded"); 
	        		if (interstitial.isLoaded()) {
	        		
	        			interstitial.show();
	        			Log.i(TAG, "interstitial.show()");
	        			
	        		}
	        		// Runs on every successful load, even when isLoaded is false and nothing was
	        		// shown.
	        		MainModel.notifyShownFullScreenAd(getApplicationContext());
	        	}

	        	@Override
	        	public void onAdFailedToLoad(int errorCode) {
	        		Log.d(TAG, "interstitial AdLoad Fail");		
	        	}
		});
        }
        return result;
	}

	private AdView adView;
	private void showBannerAd(){
		AdRequest adRequest = new AdRequest.Builder().build();
		// The banner comes from the layout; onResume, onPause and onDestroy pass the lifecycle on
		// to it.
		adView = (AdView) findViewById(R.id.adView);
		adView.loadAd(adRequest);
	}

	@Override
	protected void onResume() {
		super.onResume();
		  if (adView != null) {
			    adView.resume();
		   }
	}

	@Override
	protected void onPause() {
		super.onPause();
		 if (adView != null) {
			    adView.pause();
		   }
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		if (mDbChangeReceiver != null) {
			unregisterReceiver(mDbChangeReceiver);
		}
		// The adapter's cursor and mShareCursor are normally the same object, because changeCursor
		// assigns both.
		if (mShareFolderListAdapter != null) {
			Cursor c = mShareFolderListAdapter.getCursor();
			if (c != null) {
				c.close();
			}
		}
		if (mShareCursor != null) {
			mShareCursor.close();
		}
		if (adView != null) {
			adView.destroy();
		}
		mShareCursor = null;
		// With the adapter field null, init closes any cursor from a query that finishes after
		// this point.
		setListAdapter(null);
		mShareFolderListAdapter = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ButtonOk:
			// The dialog is shown through the handler first; the save runs on a new thread, and
			// DLG_HIDE_PROGRESS is posted back so the dismiss happens on the handler's thread.
			mHandler.sendEmptyMessage(DLG_SHOW_PROGRESS);
			new Thread(new Runnable() {
				@Override
				public void run() {
					saveSelectFolder(mShareCursor, mMediaType);
					mHandler.sendEmptyMessage(DLG_HIDE_PROGRESS);
					finish();
				}
			}).start();
			break;
		case R.id.ButtonCancel:
			finish();
			break;
		default:
			break;
		}
	}

	private void setupView() {

		Log.i(TAG, "setupView()");
		mShareTitle = (TextView) findViewById(R.id.tvDlnaShareVideoFolderTitle);
		findViewById(R.id.ButtonOk).setOnClickListener(this);
		findViewById(R.id.ButtonCancel).setOnClickListener(this);

		// One-row list whose item 0 is checked when every folder is checked.
		String shareOptions[] = { getString(R.string.dlna_share_select_all) };
		mAllFoldersSelection = (ListView) this
				.findViewById(R.id.lvSelectAllFolder);
		mAllFoldersSelection.setItemsCanFocus(true);
		mAllFoldersSelection.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mAllFoldersSelection.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice, shareOptions));
		mAllFoldersSelection.setOnItemClickListener(mSelectListener);
		mAllFoldersSelection.requestLayout();

		mFolderList = getListView();
		mFolderList.setOnCreateContextMenuListener(this);
		mFolderList.setTextFilterEnabled(true);

		// A restored adapter keeps its cursor, so no query is started; a new adapter begins with
		// no cursor and triggers an async query whose result arrives through onQueryComplete.
		mShareFolderListAdapter = (ShareFolderListAdapter) getLastNonConfigurationInstance();

		if (mShareFolderListAdapter != null) {
			mShareFolderListAdapter.setActivity(this);
			setListAdapter(mShareFolderListAdapter);
		} else {
			// The from and to arrays are empty because bindView sets the row text itself.
			mShareFolderListAdapter = new ShareFolderListAdapter(
					getApplication(), this,
					android.R.layout.simple_list_item_multiple_choice, null,
					new String[] {}, new int[] {});
			mShareFolderListAdapter.setActivity(this);
			setListAdapter(mShareFolderListAdapter);
			getDlnaCursor(mShareFolderListAdapter.getQueryHandler(), null, true);
		}
		mFolderList.setItemsCanFocus(true);
		mFolderList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mFolderList.setOnItemClickListener(mFolderListener);
		findViewById(R.id.id_main).requestLayout();
	}

	/**
	 * Sets the title and queries the distinct bucket URI for mMediaType. An async query returns
	 * null from doQuery, so the list is filled later by onQueryComplete; for an unknown media type
	 * nothing is queried and null is returned.
	 */
	private Cursor getDlnaCursor(ShareFolderListAdapter.ShareFolderQueryHandler queryhandler,
			String filter, boolean async) {

		if (queryhandler == null) {
			throw new IllegalArgumentException();
		}

		Cursor cursor = null;
		switch (mMediaType) {
		case MediaSyncService.TYPE_IMAGE:
			setTitle(getString(R.string.dlna_share_photo_folder_title));
			Uri uriImage = DlnaStore.ImagesDlnaColumns.BUCKET_URI.buildUpon()
					.appendQueryParameter("distinct", "true").build();
			cursor = queryhandler.doQuery(uriImage, null, null, null, null,
					async);
			break;
		case MediaSyncService.TYPE_AUDIO:
			setTitle(getString(R.string.dlna_share_music_folder_title));
			Uri uriAudio = DlnaStore.AudioDlnaColumns.BUCKET_URI.buildUpon()
					.appendQueryParameter("distinct", "true").build();
			cursor = queryhandler.doQuery(uriAudio, null, null, null, null,
					async);
			break;
		case MediaSyncService.TYPE_VIDEO:
			setTitle(getString(R.string.dlna_share_video_folder_title));
			Uri uriVideo = DlnaStore.VideoDlnaColumns.BUCKET_URI.buildUpon()
					.appendQueryParameter("distinct", "true").build();
			cursor = queryhandler.doQuery(uriVideo, null, null, null, null,
					async);
			break;
		default:
			break;
		}

		if (cursor != null && async) {
			init(cursor, false);
		}
		return cursor;
	}

	/**
	 * Hands the cursor to the adapter. If mShareCursor is null afterwards, which happens when a
	 * null cursor is passed, any open context menu is closed.
	 */
	public void init(Cursor newCursor, boolean isLimited) {
		if (mShareFolderListAdapter != null) {
			mShareFolderListAdapter.changeCursor(newCursor);
			if (mShareCursor == null) {
				closeContextMenu();
			}
		} else if (newCursor != null) {
			// a query that completes after the screen is destroyed has no list to show it in
			newCursor.close();
		}
	}

	private void setTitle(String title) {
		if (mShareTitle != null) {
			mShareTitle.setText(title);
		}
	}

	/**
	 * Applies one value to every row, both in the ListView and in mCheckedItems, so that a save
	 * matches what is shown.
	 */
	private void setSelectAllCursor(boolean sharesetValue) {
		if (mShareCursor != null && mCheckedItems != null) {
			int iCount = mShareCursor.getCount();
			for (int i = 0; i < iCount; i++) {
				mFolderList.setItemChecked(i, sharesetValue);
				mCheckedItems[i] = sharesetValue;
			}
		}
	}

	/**
	 * True only if the ListView has every row checked; false without a cursor, and true for an
	 * empty cursor because the loop never runs.
	 */
	private boolean getSelectAllCursor() {
		boolean sharesetValue = false;
		if (mShareCursor != null) {
			int iCount = mShareCursor.getCount();
			sharesetValue = true;
			boolean enable = false;
			for (int i = 0; i < iCount; i++) {
				enable = mFolderList.isItemChecked(i);
				if (!enable) {
					sharesetValue = false;
					break;
				}
			}
		}
		return sharesetValue;
	}

	AdapterView.OnItemClickListener mSelectListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// The list has one row, so arg2 is always 0.
			boolean enable = mAllFoldersSelection.isItemChecked(arg2);
			setSelectAllCursor(enable);
		}
	};

	private boolean isStopped() {
		return mIsStop;
	}

	/**
	 * Writes the checked state back to the provider for each row whose stored share flag differs
	 * from it.
	 */
	private void saveSelectFolder(Cursor shareCursor, int mediaType) {
		if (Util.isAvailable(shareCursor) == false) {
			return;
		}

		Log.v(TAG, "saveSelectFolder() mediaType:" + mediaType);
		// Rewinds the cursor, since binding rows moves its position; the do/while then visits each
		// row from the first.
		shareCursor.moveToFirst();

		int bucketIdx = 0;
		int bucketShareIdx = 0;
		Uri uri = null;
		switch (mediaType) {
		case MediaSyncService.TYPE_IMAGE:
			// Audio folders are keyed by album_id, while image and video folders are keyed by
			// bucket_id.
			bucketIdx = shareCursor.getColumnIndexOrThrow("bucket_id");
			bucketShareIdx = shareCursor.getColumnIndexOrThrow("bucket_share");
			uri = DlnaStore.ImagesDlnaColumns.CONTENT_URI;
			break;
		case MediaSyncService.TYPE_AUDIO:
			bucketIdx = shareCursor.getColumnIndexOrThrow("album_id");
			bucketShareIdx = shareCursor.getColumnIndexOrThrow("bucket_share");
			uri = DlnaStore.AudioDlnaColumns.CONTENT_URI;
			break;
		case MediaSyncService.TYPE_VIDEO:
			bucketIdx = shareCursor.getColumnIndexOrThrow("bucket_id");
			bucketShareIdx = shareCursor.getColumnIndexOrThrow("bucket_share");
			uri = DlnaStore.VideoDlnaColumns.CONTENT_URI;
			break;
		default:
			break;
		}
		boolean isCheckedItem = false;
		ContentResolver cr = getContentResolver();
		// If Back was pressed before this point, the method returns before any update and no
		// result is set.
		if (isStopped()) {
			Log.v(TAG, "saveSelectFolder() isStopped, abort");
			return;
		}
		try {
			do {
				// Any nonzero bucket_share counts as shared.
				long value = shareCursor.getLong(bucketShareIdx);
				boolean isBucketShare;
				if (0 != value) {
					isBucketShare = true;
				} else {
					isBucketShare = false;
				}
				int pos = shareCursor.getPosition();
				// The position indexes mCheckedItems, which changeCursor built from this same
				// cursor.
				isCheckedItem = mCheckedItems[pos];
				// Only changed rows are written. For example, a row with bucket_share 1 that is
				// now unchecked gets shareValue 0.
				if (isBucketShare != isCheckedItem) {
					long shareValue = isCheckedItem ? 1 : 0;
					String where = null;
					ContentValues values = new ContentValues();
					switch (mediaType) {
                          case MediaSyncService.TYPE_IMAGE:
      					     values.put("bucket_share", shareValue);
    					     // The where clause is built from the row's key, for example
    					     // bucket_id=42, and matches every row of that bucket in the content
    					     // URI.
    					     String bucketId = shareCursor.getString(bucketIdx);
    					     where = "bucket_id" + "=" + bucketId;
            		         break;
                          case MediaSyncService.TYPE_AUDIO:
                    	     values.put("bucket_share", shareValue);
                    	     long albumId = shareCursor.getLong(bucketIdx);
                    	     where = "album_id" + "=" + albumId;
                             break;
                          case MediaSyncService.TYPE_VIDEO:
                    	     values.put("bucket_share", shareValue);
                    	     String bucket_id = shareCursor.getString(bucketIdx);
                    	     where = "bucket_id" + "=" + bucket_id;
            		         break;
            	     }
					cr.update(uri, values, where, null);
				}
			} while (shareCursor.moveToNext());
      	} catch (IllegalArgumentException e) {
			// This stops the remaining updates, but RESULT_OK is still set below.
			e.printStackTrace();
		}
		setResult(Activity.RESULT_OK);
	}

	/**
	 * Binds folder names and checkboxes from the current cursor and owns the query handler that
	 * feeds it.
	 */
	class ShareFolderListAdapter extends SimpleCursorAdapter {

		/**
		 * Column indices into the current cursor; they are recomputed on each cursor change.
		 */
		private int mNameIdx;
		private int mShareIdx;
		private ShareContentFolderActivity mActivity = null;
		private ShareFolderQueryHandler mQueryHandler = null;
		private LayoutInflater mInflater = null;

		public ShareFolderListAdapter(Context context,
				ShareContentFolderActivity activity, int layout, Cursor cursor,
				String[] from, int[] to) {
			super(context, layout, cursor, from, to);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mQueryHandler = new ShareFolderQueryHandler(
					context.getContentResolver());
			// The cursor is null when setupView constructs the adapter, so mActivity, which is not
			// yet set, is not read here.
			getColumnIndices(cursor);
		}

		public ShareFolderQueryHandler getQueryHandler() {
			return mQueryHandler;
		}

		public void setActivity(ShareContentFolderActivity activity) {
			mActivity = activity;
		}

		/**
		 * A missing column or an unknown media type leaves the previous indices in place, because
		 * the exception is swallowed.
		 */
		private void getColumnIndices(Cursor cursor) {
			try {
				if (cursor != null) {
					switch (mActivity.mMediaType) {
					case MediaSyncService.TYPE_IMAGE:
						mNameIdx = cursor
								.getColumnIndexOrThrow("bucket_display_name");
						mShareIdx = cursor
								.getColumnIndexOrThrow("bucket_share");
						break;
					case MediaSyncService.TYPE_AUDIO:
						mNameIdx = cursor
								.getColumnIndexOrThrow("album_display_name");
						mShareIdx = cursor
								.getColumnIndexOrThrow("bucket_share");
						break;
					case MediaSyncService.TYPE_VIDEO:
						mNameIdx = cursor
								.getColumnIndexOrThrow("bucket_display_name");
						mShareIdx = cursor
								.getColumnIndexOrThrow("bucket_share");
						break;
					default:
						break;
					}
				}
			} catch (IllegalArgumentException e) {
			}
		}

		@Override
		public void changeCursor(Cursor cursor) {
			// Passing the same cursor again is ignored, so the user's checks are not reset by it.
			if (cursor != mActivity.mShareCursor) {
				mActivity.mShareCursor = cursor;
				// CursorAdapter.changeCursor closes the previous cursor.
				super.changeCursor(cursor);
				getColumnIndices(cursor);
				if (cursor == null || cursor.getCount() <= 0) {
					mCheckedItems = null;
				} else {
					mCheckedItems = new boolean[cursor.getCount()];
					long sharevalue = 0;
					boolean bSelectAll = true;
					// Rebuilds the checks from stored shares. For example, bucket_share values 1,
					// 0, 1 give [true, false, true] with select-all false; cursor and mShareCursor
					// are the same object here.
					cursor.moveToFirst();
					do {
						sharevalue = cursor.getLong(mShareIdx);
						if (0 == sharevalue) {
							bSelectAll = false;
							mCheckedItems[cursor.getPosition()] = false;
						} else {
							mCheckedItems[cursor.getPosition()] = true;
						}
					} while (mShareCursor.moveToNext());
					mAllFoldersSelection.setItemChecked(0, bSelectAll);
				}
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = mInflater.inflate(
					android.R.layout.simple_list_item_multiple_choice, parent,
					false);
			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			CheckedTextView tv = (CheckedTextView) view
					.findViewById(android.R.id.text1);
			String name = cursor.getString(mNameIdx);
			tv.setSingleLine();
			tv.setEllipsize(TextUtils.TruncateAt.END);
			tv.setText(name);
			// Reapplies the saved state by position so recycled rows do not keep another row's
			// checkbox.
			if (mCheckedItems != null) {
				int iid = cursor.getPosition();
				boolean enable = mCheckedItems[iid];
				mFolderList.setItemChecked(cursor.getPosition(), enable);
			}
		}

		/**
		 * Runs the folder queries on the AsyncQueryHandler worker and delivers the results to init
		 * on the handler's thread.
		 */
		class ShareFolderQueryHandler extends AsyncQueryHandler {

			ShareFolderQueryHandler(ContentResolver res) {
				super(res);
			}

			public Cursor doQuery(Uri uri, String[] projection,
					String selection, String[] selectionArgs, String sortOrder,
					boolean async) {
				Cursor cursor = null;
				// The first async pass is limited to 100 rows; the cookie keeps the unlimited
				// arguments for the follow-up query.
				if (async) {
					// Load the first 100 rows quickly; the full query follows in onQueryComplete
					Uri limituri = uri.buildUpon()
							.appendQueryParameter("limit", "100").build();
					QueryArgs args = new QueryArgs();
					args.uri = uri;
					args.projection = projection;
					args.selection = selection;
					args.selectionArgs = selectionArgs;
					args.sortOrder = sortOrder;

					// Token 0 marks the limited pass.
					startQuery(0, args, limituri, projection, selection,
							selectionArgs, sortOrder);
				} else {
					// Synchronous path: the cursor is returned directly, and a null resolver gives
					// null.
					ContentResolver resolver = mActivity.getContentResolver();
					if (resolver == null) {
						return null;
					}
					cursor = resolver.query(uri, projection, selection,
							selectionArgs, sortOrder);
				}
				return cursor;
			}

			@Override
			protected void onQueryComplete(int token, Object cookie,
					Cursor cursor) {
				// A non-null cookie means this is the limited first pass.
				mActivity.init(cursor, cookie != null);

				// The full query runs only when the first pass filled the limit. For example, 40
				// rows end here, while 100 rows start token 1 with a null cookie, so it does not
				// chain again.
				if (token == 0 && cookie != null && cursor != null
						&& cursor.getCount() >= 100) {
					QueryArgs args = (QueryArgs) cookie;
					startQuery(1, null, args.uri, args.projection,
							args.selection, args.selectionArgs, args.sortOrder);
				}

			}

			class QueryArgs {
				public Uri uri;
				public String[] projection;
				public String selection;
				public String[] selectionArgs;
				public String sortOrder;
			}
		}
	}

	/**
	 * Copies the clicked row's ListView state into mCheckedItems. Unchecking clears select-all;
	 * checking sets it only when every row is now checked.
	 */
	AdapterView.OnItemClickListener mFolderListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			if (mShareCursor == null || mShareCursor.getCount() == 0) {
				return;
			}
			boolean enable = mFolderList.isItemChecked(arg2);
			mCheckedItems[arg2] = enable;
			if (!enable) {
				if (mAllFoldersSelection.isItemChecked(0)) {
					mAllFoldersSelection.setItemChecked(0, false);
				}
			} else {
				boolean bSelectAll = getSelectAllCursor();
				if (bSelectAll) {
					mAllFoldersSelection.setItemChecked(0, true);
				}
			}
		}
	};

	/**
	 * Bound to the looper of the thread that constructs the activity, so messages from the save
	 * thread run there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DLG_SHOW_PROGRESS:
				// The first showDialog call builds the dialog through onCreateDialog; later calls
				// reuse it.
				showDialog(DLG_SHOW_PROGRESS);
				break;
			case DLG_HIDE_PROGRESS:
				if (mDialog != null) {
					mDialog.dismiss();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	public BroadcastReceiver mDbChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("mk.app.service.DLNAInterface.change_folder_share".equals(action)) {
				int type = intent.getIntExtra("mk.app.service.DLNAInterface.VALUE_MEDIA_TYPE",
						0);
				// TYPE_MEDIA_ALL reloads every media type. Otherwise only broadcasts for this screen's
				// type reload. A missing extra reads as 0.
				if (mMediaType == type || type == MediaSyncService.TYPE_MEDIA_ALL) {
					Log.v(TAG,
							"mDbChangeReceiver::onReceive(), type: " 
									+ type);
					// The reload replaces the cursor, and changeCursor rebuilds mCheckedItems from
					// the stored shares, so checks that were not saved are lost.
					getDlnaCursor(mShareFolderListAdapter.getQueryHandler(),
							null, true);
				}
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DLG_SHOW_PROGRESS:
			mDialog = new ProgressDialog(this);
			mDialog.setMessage(getString(R.string.dlna_save_progress));
			mDialog.setIndeterminate(true);
			mDialog.setCancelable(true);
			mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					switch (keyCode) {
					// Returning false lets the cancelable dialog still handle Back and close while
					// the save thread continues.
					case KeyEvent.KEYCODE_BACK:
						mIsStop = true;
						break;
					default:
						break;
					}
					return false;
				}
			});
			return mDialog;
		default:
			break;
		}
		return null;
	}
}
