/*
 * Copies video entries from the system MediaStore into the DLNA video table as a background task,
 * passing the video URIs and columns to the inherited syncMediaDB. Around the sync it broadcasts
 * progress 0 and then 100 for the video type. Each inserted row carries a share flag for its
 * bucket, taken from the DLNA bucket table or, when no bucket row is found, from the global
 * video-share preference.
 */
package mk.app.service.dlna.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import mk.app.service.dlna.provider.DlnaStore;
import mk.app.service.util.Util;

public class VideoMediaSyncTask extends MediaSyncTask {

	public VideoMediaSyncTask(Context ctx) {
		super(ctx);
		// The media type must be set here because doInBackground broadcasts progress with
		// getSyncMediaType.
		setSyncMedia(TYPE_VIDEO_DLNA);
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		setRunning(true);
		broadcastProgress(getSyncMediaType(), 0, 0);
		syncVideoDB(true);
		broadcastProgress(getSyncMediaType(), 100, -1);
		setRunning(false);
		return null;
	}

	private void syncVideoDB(boolean bUpdate) {
		syncMediaDB(bUpdate, // update
				"syncVideoDB()",
				TYPE_VIDEO_SYSTEM,
				TYPE_VIDEO_DLNA,
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				DlnaStore.VideoDlnaColumns.CONTENT_URI,
				MediaStore.Video.Media._ID,
				MediaStore.Video.Media.SIZE,
				MediaStore.Video.Media.DATE_MODIFIED,

				MediaStore.Video.Media._ID, MediaStore.Video.Media.SIZE,
				MediaStore.Video.Media.DATE_MODIFIED);
	}

	@Override
	public ContentValues getValues(Cursor cursor) {
		// Stays null for a null cursor or a cursor without a BUCKET_ID column, and insertDLNA then
		// inserts nothing and returns null.
		ContentValues cv = null;
		if (null != cursor) {
			try {
				int iBUCKETID = cursor
						.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_ID);
				String bucketID = cursor.getString(iBUCKETID);

				String bucketShare = String.valueOf(getDLNAShared(mContext,
						bucketID));
				cv = cvAdapter.getValueVideo(cursor, bucketShare);

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		return cv;
	}

	@Override
	public Uri insertDLNA(Cursor cursor) {
		Uri uri = null;
		if (cursor != null) {
			ContentValues retV = getValues(cursor);
			if (retV != null)
				uri = mContext.getContentResolver().insert(
						DlnaStore.VideoDlnaColumns.CONTENT_URI, retV);
		}
		return uri;
	}

	@Override
	public int getDLNAShared(Context context, String bucket_id) {
		Cursor cursor;
		int ret;
		// select bucket_share where bucket = 'id' from bucket
		String selection = MediaStore.Video.VideoColumns.BUCKET_ID + "=" + bucket_id;
		cursor = context.getContentResolver().query(
				DlnaStore.VideoDlnaColumns.BUCKET_URI, null, selection, null,
				null);

		boolean isCursorReady = Util.isAvailable(cursor);
		if (!isCursorReady) {
			if (cursor != null)
				cursor.close();
			// Fallback when no bucket row is available: with video sharing enabled in PrefConf
			// this returns 1, which getValues passes on as the string "1".
			ret = PrefConf.getVideoShare() == true ? 1 : 0;
		} else {
			// Only the first matching row's bucket_share counts.
			cursor.moveToFirst();
			ret = cursor
					.getInt(cursor
							.getColumnIndexOrThrow("bucket_share"));
			cursor.close();
		}
		return ret;
	}

}
