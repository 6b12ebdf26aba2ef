/*
 * Copies the device's external audio media into the DLNA audio table by running the shared sync
 * with the _id, _size and date_modified columns on both sides. The sync is framed by a start
 * broadcast of 0 percent and an end broadcast of 100 percent with -1 files. Each row written to
 * the DLNA table is built by getValues, which adds a share flag looked up by album and a genre
 * string.
 */
package mk.app.service.dlna.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import mk.app.service.dlna.provider.DlnaStore;
import mk.app.service.util.Util;

public class AudioMediaSyncTask extends MediaSyncTask {

	public AudioMediaSyncTask(Context context) {
		super(context);
		setSyncMedia(MediaSyncTask.TYPE_AUDIO_DLNA);
	}

	@Override
	protected Object doInBackground(Object... objects) {
        setRunning(true);
        
        broadcastProgress(getSyncMediaType(), 0, 0);

        syncAudioDB(true);

        broadcastProgress(getSyncMediaType(), 100, -1);
        
        setRunning(false);

		return null;
	}

    private void syncAudioDB(boolean isCheckUpdate) {
        syncMediaDB(
                isCheckUpdate,
                "syncAudioDB()",
                TYPE_AUDIO_SYSTEM,
                TYPE_AUDIO_DLNA,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                DlnaStore.AudioDlnaColumns.CONTENT_URI,
                "_id",
                "_size",
                "date_modified",
                "_id",
                "_size",
                "date_modified");
    }
    
	@Override
	public ContentValues getValues(Cursor cursor) {
    	if (null != cursor) {
    		try {
    		    // A missing album_id column throws IllegalArgumentException, which is caught so
    		    // the method returns null and insertDLNA then inserts nothing.
    		    int bucket_id_idx = cursor.getColumnIndexOrThrow("album_id");
    		    int bucket_share = getDLNAShared(
    		    		mContext, String.valueOf(cursor.getLong(bucket_id_idx)));
    		    String genre = getGenresInfo(cursor);
    		    return cvAdapter.getValueAudio(cursor,
    		    		String.valueOf(bucket_share),
    		    		genre);
    		}catch (IllegalArgumentException e) {
    		    e.printStackTrace();
    		}
    	}
		return null;
	}

	@Override
	public Uri insertDLNA(Cursor cursor) {
    	Uri ret = null;
		if (null != cursor) {
			ContentValues retA = getValues(cursor);
			if (null != retA) {
            	ret = mContext.getContentResolver().insert(
            			DlnaStore.AudioDlnaColumns.CONTENT_URI,
            			retA);
			}
		}
		return ret;
	}

	@Override
	public int getDLNAShared(Context context, String bucket_id) {
        // The album id is inserted unquoted into the selection, so it comes from the numeric
        // album_id read in getValues.
        String where = "album_id" + "=" + bucket_id;
        Cursor cur = context.getContentResolver().query(
        		DlnaStore.AudioDlnaColumns.BUCKET_URI,
        		null,
                where,
                null,
                null);
        int ret = 0;
        boolean isAvailable = Util.isAvailable(cur);
        if (!isAvailable) {
        	if (cur != null)
        		cur.close();
        	// With no usable bucket row the audio share preference decides: for example, an album
        	// absent from the bucket table with audio sharing on yields 1.
        	if (PrefConf.getAudioShare())
        		ret = 1;
        	else
        		ret = 0;
        } else {
        	cur.moveToFirst();
			int index = cur.getColumnIndexOrThrow(
					"bucket_share");
			ret = cur.getInt(index);
			cur.close();
        }
		return ret;
	}

}
