package mk.app.service.dlna.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import mk.app.service.dlna.provider.DlnaStore;
import mk.app.service.dlna.provider.MediaSyncService;
import mk.app.service.dlna.util.AppUtil;
import mk.app.service.util.Util;

/**
 * Dlna resource manage, include query all content,resource share.etc
 * 
 */
public class DLNAResourceManage extends ContextWrapper {
	private static final String TAG = "DLNAResourceManage";
	private static final boolean DBG = false;

	/**
	 * Cursor to hold all DLNA folder's data
	 */
	private Cursor mCursor = null;

	/**
	 * used in query image
	 */
	private static final String[] IMAGES_PROJECTION = new String[] {
			MediaStore.Images.Media._ID,
			MediaStore.Images.Media.DATA,
			MediaStore.Images.Media.DISPLAY_NAME,
			"bucket_share",
			MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
	};

	/**
	 * used in query video
	 */
	private static final String[] VIDEO_PROJECTION = new String[] {
			MediaStore.Video.Media._ID,
			MediaStore.Video.Media.DATA,
			MediaStore.Video.Media.DISPLAY_NAME,
			"bucket_share",
			MediaStore.Video.Media.BUCKET_DISPLAY_NAME };

	/**
	 * used in query audio
	 */
	private static final String[] AUDIO_PROJECTION = new String[] {
			MediaStore.Audio.Media._ID,
			MediaStore.Audio.Media.DATA,
			MediaStore.Audio.Media.DISPLAY_NAME,
			"bucket_share",
			"album_display_name"

	};

	/**
	 * hold the content's index in the projections
	 */
	private final int INDEX_ID = indexOf(AUDIO_PROJECTION,
			MediaStore.Audio.Media._ID);
	/**
	 * Every index is looked up in AUDIO_PROJECTION. The first four columns sit at the same
	 * positions in all three projections, so these indices fit image and video cursors too.
	 */
	private final int INDEX_DATA = indexOf(AUDIO_PROJECTION,
			MediaStore.Audio.Media.DATA);
	private final int INDEX_SHARE = indexOf(AUDIO_PROJECTION,
			"bucket_share");
	private final int INDEX_DISPLAY_NAME = indexOf(AUDIO_PROJECTION,
			MediaStore.Audio.Media.DISPLAY_NAME);
	private final int INDEX_ALBUM = indexOf(AUDIO_PROJECTION,
			"album_display_name");

	/**
	 * Resolves to 4, the same slot that holds album_display_name in the audio projection.
	 */
	private final int INDEX_BUCKET = indexOf(IMAGES_PROJECTION,
			MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

	private DLNAResource mResource = new DLNAResource();

	/**
	 * Constructor
	 */
	public DLNAResourceManage(Context base) {
		super(base);
	}

	/**
	 * Returns null if srcUri or mimeType is null, the service is not running, no path can be
	 * resolved, or the MIME type is not an image, audio or video type. Returns "can not find" when
	 * no stored row matches, and otherwise the built item XML.
	 */
	public String getItemXMLFromLocal(String srcUri, String mimeType) {
		String rst = null;
		if (srcUri == null) {
			Log.e(TAG,"getItemXMLFromLocal()srcUri null, return");
			return rst;
		}
		if (!DLNAService.isServiceHasStart()) {
			Log.e(TAG,"getItemXMLFromLocal()Service is not running, return");
			return rst;
		}
		if (null == mimeType) {
			Log.e(TAG,"getItemXMLFromLocal()mimeType null, return");
			return rst;
		}

		int offset = srcUri.indexOf("file://");
		String realPath;
		if (offset >= 0) {// file path
			realPath = srcUri.substring(offset + "file://".length(),
					srcUri.length());
		} else {// content path
			realPath = AppUtil.getRealPathFromURI(getApplicationContext(), Uri.parse(srcUri), mimeType);
		}
		Log.v(TAG,"srcUri:" + srcUri + " ,real Path:" + realPath);
		if (null == realPath) {
			Log.w(TAG,"getItemXMLFromLocal(), can't get path with mimeType:"
					+ mimeType);
			return rst;
		}

		String mediaType = null;
		Uri uri = null;
		// Checked in order image, audio, video by substring, so the first media word found in the
		// MIME type wins.
		if (mimeType.indexOf(DLNAParam.MimeType.image) >= 0) {
			mediaType = DLNAParam.ROOT_IMAGES;
			uri = DlnaStore.ImagesDlnaColumns.CONTENT_URI;
		} else if (mimeType.indexOf(DLNAParam.MimeType.audio) >= 0) {
			mediaType = DLNAParam.ROOT_AUDIO;
			uri = DlnaStore.AudioDlnaColumns.CONTENT_URI;
		} else if (mimeType.indexOf(DLNAParam.MimeType.video) >= 0) {
			mediaType = DLNAParam.ROOT_VIDEO;
			uri = DlnaStore.VideoDlnaColumns.CONTENT_URI;
		} else {
			Log.w(TAG,"cant recognize mimeType " + mimeType);
			return rst;
		}

		Cursor cursor;
		rst = "can not find";
		// A row matches if its DATA column contains either the original URI or the resolved path.
		String[] sArgument = new String[] {
				DLNAParam.WILDCARD + srcUri + DLNAParam.WILDCARD,
				DLNAParam.WILDCARD + realPath + DLNAParam.WILDCARD };

		String sSelection = MediaStore.Video.Media.DATA + DLNAParam.LIKE_ARGUMENT // file:///
				+ DLNAParam.OR + MediaStore.Video.Media.DATA + DLNAParam.LIKE_ARGUMENT; // /mnt
		cursor = DLNAService.get().getContentResolver()
				.query(uri, null, 
						sSelection, sArgument, null);
		// The matched row is only used as proof of existence; the item is built from realPath and
		// mediaType.
		if (Util.isAvailable(cursor)) {
			Log.d(TAG,cursor.getCount() + " matched");
			rst = mResource.buildItemByLocalPath(realPath, mediaType);
			Log.d(TAG,"built item:" + rst);
		}
		if (cursor != null) {
			cursor.close();
		}
		return rst;
	}

	/**
	 * get the content's path one by one
	 */
	void showDebug() {
		// Walks every row, then leaves the cursor back on the first row for later readers.
		Log.v(TAG,"showDebug");
		if (mCursor != null) {
			int counts = mCursor.getCount();
			String val;
			mCursor.moveToFirst();
			for (int i = 0; i < counts; i++) {
				val = mCursor.getString(INDEX_DATA);
				Log.v(TAG,val);
				mCursor.moveToNext();
			}
			mCursor.moveToFirst();
		}
	}

	/**
	 * Clearing the field makes a second call a no-op.
	 */
	void releaseCursor() {
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
	}

	/**
	 * get specified String's index from a String[] array, or -1 if absent.
	 */
	private static int indexOf(String[] array, String item) {
		// An item of null gives -1; a null element in the array would throw on equals.
		for (int i = 0; i < array.length; i++) {
			if (array[i].equals(item)) {
				return i;
			}
		}
		return -1;
	}

	
	/**
	 * change the specified folder's share state
	 * @param mediatype 1 images, 2 audio, 3 video
	 * @param folderid specified folder id
	 * @param ishare share state to be changed to
	 * @return share state changed 
	 */
	public int setFolderShare(int mediatype, int folderid, int ishare) {
		// Returns -1 for out-of-range arguments or when the service is not running. Otherwise it
		// returns ishare exactly as passed, while the stored value is collapsed to 0 or 1, e.g.
		// ishare 5 stores 1 and returns 5.
		int iRst = -1;
		if (mediatype <= 0 || mediatype > 3
				|| folderid <= 0 || ishare <= -1) {
			return iRst;
		}

		if (DLNAService.isServiceHasStart()) {
			iRst = ishare;
			ContentValues values = new ContentValues();
			switch (mediatype) {
			case MediaSyncService.TYPE_IMAGE:
				values.put("bucket_share",
						(ishare == 0 ? 0 : 1));
				DLNAService
						.get()
						.getContentResolver()
						.update(DlnaStore.ImagesDlnaColumns.CONTENT_URI,
								values,
								MediaStore.Images.ImageColumns.BUCKET_ID + "="
										+ folderid, null);
				break;
			case MediaSyncService.TYPE_AUDIO:
				values.put("bucket_share",
						(ishare == 0 ? 0 : 1));
				DLNAService
						.get()
						.getContentResolver()
						.update(DlnaStore.AudioDlnaColumns.CONTENT_URI,
								values,
								MediaStore.Audio.AudioColumns.ALBUM_ID + "="
										+ folderid, null);
				break;
			case MediaSyncService.TYPE_VIDEO:
				values.put("bucket_share",
						(ishare == 0 ? 0 : 1));
				DLNAService
						.get()
						.getContentResolver()
						.update(DlnaStore.VideoDlnaColumns.CONTENT_URI,
								values,
								MediaStore.Video.VideoColumns.BUCKET_ID + "="
										+ folderid, null);
				break;
			default:
				iRst = -1;
			}
		}
		return iRst;
	}

	/**
	 * get the specified folder's share state
	 * @param mediatype 1 images, 2 audio, 3 video
	 * @param folderid specified folder id
	 * @return  folder share status
	 */
	public int getFolderShare(int mediatype, int folderid) {
		// Returns -1 if the service is not running, mediatype is not 1 to 3 or no row matches.
		// Otherwise it returns the first matching row's share flag, collapsed to 0 or 1.
		int iRst = -1;
		String where = (mediatype == MediaSyncService.TYPE_AUDIO ? MediaStore.Audio.AudioColumns.ALBUM_ID
				: MediaStore.Images.ImageColumns.BUCKET_ID) + "=?";
		String[] wherearg = new String[] { String.valueOf(folderid) };
		if (!DLNAService.isServiceHasStart())
			return iRst;
		Cursor c = null;
		switch (mediatype) {
		case MediaSyncService.TYPE_IMAGE:
			c = DLNAService
					.get()
					.getContentResolver()
					.query(DlnaStore.ImagesDlnaColumns.BUCKET_URI, 
							null, where, wherearg,	null);
			break;
		case MediaSyncService.TYPE_AUDIO:
			c = DLNAService
					.get()
					.getContentResolver()
					.query(DlnaStore.AudioDlnaColumns.BUCKET_URI,
							null, where, wherearg, null);
			break;
		case MediaSyncService.TYPE_VIDEO:
			c = DLNAService
					.get()
					.getContentResolver()
					.query(DlnaStore.VideoDlnaColumns.BUCKET_URI,
							null, where, wherearg, null);
			break;
		}
		if (null != c) {
			int idx = c.getColumnIndex("bucket_share");
			if (c.moveToFirst()) {
				iRst = c.getInt(idx);
				iRst = iRst == 0 ? 0 : 1;
			}
			c.close();
		}
		return iRst;
	}
}
