/*
 * Copies the device's external image media into the DLNA images table through the shared sync,
 * comparing rows by _id, _size and date_modified. It broadcasts 0 percent before the sync and 100
 * percent with -1 files after. Rows are built by getValues from the system cursor plus a share
 * flag that getDLNAShared reads per bucket.
 */
package mk.app.service.dlna.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import mk.app.service.dlna.provider.DlnaStore;
import mk.app.service.util.Util;

public class ImageMediaSyncTask extends MediaSyncTask {

	public ImageMediaSyncTask(Context context) {
		super(context);
		setSyncMedia(MediaSyncTask.TYPE_IMAGE_DLNA);
	}

	@Override
	protected Object doInBackground(Object... objects) {
        setRunning(true);
        
        broadcastProgress(getSyncMediaType(), 0, 0);

        syncImageDB(true);

        broadcastProgress(getSyncMediaType(), 100, -1);
        
        // setRunning(false) follows the final broadcast, so isRunning stays true until the end
        // message is sent.
        setRunning(false);

		return null;
	}

    private void syncImageDB(boolean isCheckUpdate) {
        syncMediaDB(
                isCheckUpdate,
                "syncImageDB()",
                TYPE_IMAGE_SYSTEM,
                TYPE_IMAGE_DLNA,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                DlnaStore.ImagesDlnaColumns.CONTENT_URI,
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
    		    // The bucket id is read as a string and passed on unchanged; a missing bucket_id
    		    // column is caught and yields null, so insertDLNA skips the row.
    		    int bucket_id_idx = cursor.getColumnIndexOrThrow("bucket_id");
    		    int bucket_share = getDLNAShared(
    		    		mContext, cursor.getString(bucket_id_idx));
    		    return cvAdapter.getValueImage(cursor, String.valueOf(bucket_share));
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
			ContentValues retI = getValues(cursor);
			if (null != retI) {
            	ret = mContext.getContentResolver().insert(
            			DlnaStore.ImagesDlnaColumns.CONTENT_URI,
            			retI);
			}
		}
		return ret;
	}

	@Override
	public int getDLNAShared(Context context, String bucket_id) {
        String where = "bucket_id" + "=" + bucket_id;
        Cursor cur = context.getContentResolver().query(
        		DlnaStore.ImagesDlnaColumns.BUCKET_URI,
        		null,
                where,
                null,
                null);
        boolean isAvailable = Util.isAvailable(cur);
        int ret = 0;
        // When no usable bucket row exists the image share preference gives 1 or 0; otherwise the
        // bucket_share of the first matching row wins, so duplicate bucket rows beyond the first
        // are not read.
        if (!isAvailable) {
        	if (cur != null)
        		cur.close();
        	if (PrefConf.getImageShare())
        		ret = 1;
        	else
        		ret = 0;
        }
        else {
        	cur.moveToFirst();
			int index = cur.getColumnIndexOrThrow("bucket_share");
			ret = cur.getInt(index);
			cur.close();
        }
		return ret;
	}

}
