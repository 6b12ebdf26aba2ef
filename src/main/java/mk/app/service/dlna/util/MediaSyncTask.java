package mk.app.service.dlna.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import mk.app.service.dlna.adapter.ContentValuesAdapter;
import mk.app.service.dlna.provider.DlnaStore;
import mk.app.service.util.StringHelper;
import mk.app.service.util.Util;

/**
 * Base class for the per-media sync tasks. Subclasses set their DLNA type and supply row values,
 * share lookup and insert. This class merges the system table into the DLNA table.
 */
public abstract class MediaSyncTask extends AsyncTask {
	static private String TAG = MediaSyncTask.class.getSimpleName();
	static private final boolean DBG = false;
	
    /**
     * These codes index uri_ and columns_ directly. Only 1 to 6 are valid, and 0 has no entry.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_IMAGE_DLNA = 1;
    public static final int TYPE_AUDIO_DLNA = 2;
    public static final int TYPE_VIDEO_DLNA = 3;
    public static final int TYPE_IMAGE_SYSTEM = 4;
    public static final int TYPE_AUDIO_SYSTEM = 5;
    public static final int TYPE_VIDEO_SYSTEM = 6;

    public static final String ACTION_PROGRESS = "MediaSyncTask.action.progress";
    public static final String EXTRA_COMMAND_TYPE = "extra_command_type";
    public static final String EXTRA_PROGRESS_SYNC = "extra_progress_sync";
    public static final String EXTRA_PROGRESS_FILES = "extra_progress_files";
    
    /**
     * Static lookup tables shared by all instances and filled once by the first constructor. They
     * have 7 slots (TYPE_VIDEO_SYSTEM + 1) so each code is its own index, and slot 0 stays null.
     */
    private static Uri[] uri_ = null;
    private static String[] columns_ = null;

    

	protected Context mContext = null;
	
	/**
	 * Checked between rows by the sync loops. Only terminate sets it and nothing clears it, so a
	 * terminated task stays stopped.
	 */
	private volatile boolean mIsStop = false;
	private boolean mIsRunning = false;
	/**
	 * Off by default. It gates only the per-row progress inside the sync loops.
	 */
	private boolean mIsBroadcast = false;
	private int mSyncMediaType = TYPE_UNKNOWN;
	
    protected ContentValuesAdapter cvAdapter = new ContentValuesAdapter();
    public static final String ARTIST_UNKNOWN = "<unknown>";
	
	public MediaSyncTask(Context context) {
        mContext = context;
        init();
        // Preferences must be ready before getDLNAShared reads PrefConf during a sync.
        PrefConf.initPreferences(mContext);
	}

	private void init() {
        if (null == uri_) {
	        uri_ = new Uri[TYPE_VIDEO_SYSTEM+1];
	        uri_[TYPE_IMAGE_DLNA] = DlnaStore.ImagesDlnaColumns.CONTENT_URI;
	        uri_[TYPE_AUDIO_DLNA] = DlnaStore.AudioDlnaColumns.CONTENT_URI;
			uri_[TYPE_VIDEO_DLNA] = DlnaStore.VideoDlnaColumns.CONTENT_URI;
	        uri_[TYPE_IMAGE_SYSTEM] = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	        uri_[TYPE_AUDIO_SYSTEM] = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			uri_[TYPE_VIDEO_SYSTEM] = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        if (null == columns_) {
			columns_ = new String[TYPE_VIDEO_SYSTEM+1];
			columns_[TYPE_IMAGE_DLNA] = "_id";
			columns_[TYPE_AUDIO_DLNA] = "_id";
			columns_[TYPE_VIDEO_DLNA] = "_id";
			columns_[TYPE_IMAGE_SYSTEM] = "_id";
			columns_[TYPE_AUDIO_SYSTEM] = "_id";
			columns_[TYPE_VIDEO_SYSTEM] = "_id";
        }
	}

	public void setSyncMedia(int type) {
		mSyncMediaType = type;
	}

	public int getSyncMediaType() {
		return mSyncMediaType;
	}

	public void setBroadcastProgress(boolean isBroadcast) {
		mIsBroadcast = isBroadcast;
	}
	
	public boolean isBroadcastProgress() {
		return mIsBroadcast;
	}
	
	protected void setRunning(boolean isRun) {
		mIsRunning = isRun;
	}
	
	public boolean isRunning() {
		return mIsRunning;
	}

	/**
	 * Reflects AsyncTask's own status, while isRunning reflects the flag that doInBackground sets.
	 */
	public boolean isStatusRunning() {
		return (getStatus() == Status.RUNNING);
	}
	
	public void terminate() {
		mIsStop = true;
	}
	
	public boolean isTerminated() {
		return mIsStop;
	}
	
    /**
     * this method is a abstract method, user must override this method.
     * 
     * this method is for getting content values in the override method.
     * 
     * @param cursor	From Where to Get content values
     * @return ContentValues	content values of cursor
     */
    public abstract ContentValues getValues(Cursor cursor);

	/**
     * this method is a abstract method, user must override this method.
     * 
     * this method is for getting bucket share in the override method.
     * 
     * @param context	Context of the system
     * @param bucket_id	which bucket id that user want to query
     * @return int	0:FALSE  | 1:TRUE 
     */
    public abstract int getDLNAShared(Context context, String bucket_id);
        
	/**
     * this method is a abstract method, user must override this method.
     * 
     * this method is for inserting the record at the cursor into the DLNA table.
     * 
     * @param cursor	From Where to Get content values
     * @return Uri	uri of the inserted record, or null
     */
    public abstract Uri insertDLNA(Cursor cursor);
    
    @Override
    protected Object doInBackground(Object... params) {
    	
    	return null;
    }

    /**
     * This method will broadcast the sync progress of media
     * 
     * @param type	media type being synchronized
     * @param progress	progress in percent
     * @param files	number of files processed
     */
    protected void broadcastProgress(int type, int progress, int files) {
        // Progress is a percentage from 0 to 100. Files is a cursor position, or -1 for the final
        // broadcast.
        Intent intentProgress = new Intent(ACTION_PROGRESS);
        intentProgress.putExtra(EXTRA_COMMAND_TYPE, type);
        intentProgress.putExtra(EXTRA_PROGRESS_SYNC, progress);
        intentProgress.putExtra(EXTRA_PROGRESS_FILES, files);
        mContext.sendBroadcast(intentProgress);
    }
    
    /**
     *this method is for sync between DB and System's Gallery DB.
     * 
     * Both cursors are walked side by side and compared by their id columns:
     * records of the system table missing in the DLNA table are inserted,
     * DLNA records left after the system cursor ends are removed when the system
     * no longer has them, and matching records are updated when their size or
     * modification date differ.
     * 
     * @param isCheckUpdate	whether to compare matching records and update changed ones
     * @param tag	prefix of the log messages
     * @param SYS_TYPE_MEDIA	system media type
     * @param DLNA_TYPE_MEDIA	DLNA media type
     * @param SYS_CONTENT_URI	system media table
     * @param DLNA_CONTENT_URI	DLNA media table
     * @param SYS_COLUMN_ID		id column of the system table
     * @param SYS_COLUMN_SIZE	size column of the system table
     * @param SYS_COLUMN_DATE_MODIFIED	modification date column of the system table
     * @param DLNA_COLUMN_ID	id column of the DLNA table
     * @param DLNA_COLUMN_SIZE	size column of the DLNA table
     * @param DLNA_COLUMN_DATE_MODIFIED	modification date column of the DLNA table
     */
    protected void syncMediaDB(boolean isCheckUpdate, 
    						   String tag,
    		                   int SYS_TYPE_MEDIA,
    		                   int DLNA_TYPE_MEDIA,
    		                   Uri SYS_CONTENT_URI,
    		                   Uri DLNA_CONTENT_URI,
    		                   String SYS_COLUMN_ID,
    		                   String SYS_COLUMN_SIZE,
    		                   String SYS_COLUMN_DATE_MODIFIED,
    		                   String DLNA_COLUMN_ID,
    		                   String DLNA_COLUMN_SIZE,
    		                   String DLNA_COLUMN_DATE_MODIFIED) {
		Log.i(TAG, tag + ", isCheckUpdate: "+ isCheckUpdate 
    					   + ", DLNA_TYPE_MEDIA:" + DLNA_TYPE_MEDIA);

    	Cursor sysCursor = null;
    	Cursor dlnaCursor = null;
    	try {
    		sysCursor = mContext.getContentResolver().query(SYS_CONTENT_URI, null, null, null, null);
    		dlnaCursor = mContext.getContentResolver().query(DLNA_CONTENT_URI, null, null, null, null);
		} catch (Exception e) {
    		Log.e(TAG, "ContentResolver can't create cursor");
			e.printStackTrace();
		}

    	// If either cursor could not be opened, nothing in the DLNA table is changed.
    	if ((null == sysCursor) || (null == dlnaCursor)) {
    		Log.w(TAG, "Can Not open Media Cursor, abort.");
    		return;
    	}

		// An empty system store clears the whole DLNA table.
		if (sysCursor.getCount() == 0) {
			mContext.getContentResolver().delete(DLNA_CONTENT_URI, null, null);
			Log.w(TAG, tag+" No media in Storage to Sync, return");
			sysCursor.close();
			dlnaCursor.close();
			return;
		}

		// An empty DLNA table skips the merge and inserts every system row.
		if (dlnaCursor.getCount() == 0) {
			Log.i(TAG, tag + " DLNA media table empty, insert all.");
			addToDLNATable(tag, sysCursor);
			sysCursor.close();
			dlnaCursor.close();
			return;
		}
		
        sysCursor.moveToFirst();
        dlnaCursor.moveToFirst();

        int sysNum = sysCursor.getCount();
        int sysRemainingToSyncNumber = sysNum;
        // Each pass advances at least one cursor, so the loop is capped at the sum of the two
        // counts. For example, 5 system rows and 3 DLNA rows allow at most 8 passes.
        int maxSyncNumber = sysNum + dlnaCursor.getCount();
		Log.i(TAG, tag + " System Cursor.count:"+sysNum+", Media Cursor.count:"+dlnaCursor.getCount());
		Log.d(TAG, tag + " Synchronizing System with DLNA media, Max Sync Amount:"+maxSyncNumber);
		
		int expiredNumber = 0;
		
		int sysIdIndex = sysCursor.getColumnIndexOrThrow(SYS_COLUMN_ID);
		int dlnaIdIndex = dlnaCursor.getColumnIndexOrThrow(DLNA_COLUMN_ID);

		// The walk stops on terminate, when both cursors are exhausted, or when the pass cap
		// reaches 0.
		while (!isTerminated() && (!sysCursor.isAfterLast() || !dlnaCursor.isAfterLast()) && maxSyncNumber > 0) {
			maxSyncNumber--;
			/**
			 * Current record IDs, -1 once a cursor is past its end
			 */
			long sysID = (!sysCursor.isAfterLast())? sysCursor.getLong(sysIdIndex): -1;
			// A -1 id is rejected by isMediaInDB, deleteDlna and updateDlna, since they accept
			// only ids of 0 or more.
			long dlnaID = (!dlnaCursor.isAfterLast())? dlnaCursor.getLong(dlnaIdIndex): -1;

			// both media reaches the end, so end this method
			if ((-1 == sysID) && (-1 == dlnaID)) {
				Log.d(TAG, "Both record ID reaches End, abort");
				break;
			}
			
			Log.v(TAG, tag+" System RecID: "+sysID +", DLNA RecID: "+dlnaID);
			Log.v(TAG, tag + " System Cursor.pos:" + sysCursor.getPosition()
						   +" v.s DLNA Cursor.pos:" + dlnaCursor.getPosition());
			Log.v(TAG, tag +", System remaining to sync " + sysRemainingToSyncNumber);
			
			// Equal ids advance both cursors, whether or not an update was written.
			if (sysID == dlnaID){
				/**
				 * Scene 1: If the recordID in two DB is the same, next
				 * if the recordID is the same, continue to check the next cursor
				 * if want to update, simply update it.
				 */
				if (isCheckUpdate) {
					boolean isDifferent = isRecordDiffersFrom(
												sysCursor,
												dlnaCursor,
												SYS_COLUMN_SIZE,
												SYS_COLUMN_DATE_MODIFIED,
												DLNA_COLUMN_SIZE,
												DLNA_COLUMN_DATE_MODIFIED);
					if (isDifferent) {
						Log.d(TAG, tag + " isDifferent, update "+sysID);
						ContentValues values = getValues(sysCursor);
						if (null != values) {
							updateDlna(DLNA_TYPE_MEDIA, sysID, values);
						}
					}
				}
				sysCursor.moveToNext();
				dlnaCursor.moveToNext();
				sysRemainingToSyncNumber--;
			} else if (sysID != -1){
				/**
				 * Scene 2: If the recordID in two Db is different,
				 * insert the system record when the DLNA table doesn't have it,
				 * then continue with the next system record
				 */
				if(!isMediaInDB(DLNA_TYPE_MEDIA, sysID))
					insertDLNA(sysCursor);
				// The system cursor advances even when the insert returns null, so a failed row is
				// not retried in this run.
				sysCursor.moveToNext();
				sysRemainingToSyncNumber--;
			} else {
				/**
				 * Scene 3.1: DLNA db still has expired record not sync to sysDB.
				 */
				if ((dlnaCursor.getCount() > 0)) {
					Log.d(TAG, tag + " DLNA has a media that System no longer has it, remove");
					// A DLNA row is deleted only if the system store no longer has its id. The
					// DLNA cursor advances either way.
					if (!isMediaInDB(SYS_TYPE_MEDIA, dlnaID)) {
						deleteDlna(DLNA_TYPE_MEDIA, dlnaID);
						expiredNumber++;
					}
					dlnaCursor.moveToNext();
					Log.v(TAG, tag + " DLNA media has expired records "+expiredNumber);
				/**
				 * Scene 3.2: Now both db should be synced.
				 */
				}else{
					Log.d(TAG, tag + " System and DLNA has no more media to sync, end");
					break;
				}
			}//end if(sysID==dlnaID)
			// Percent comes from the system cursor position. For example, position 3 of 12 gives
			// 25, and once the system cursor is past its end it reaches 100.
			if (true == isBroadcastProgress()) {
				int sysCursorPos = sysCursor.getPosition();
				float percent = ((float)sysCursorPos / sysNum) * 100;
				broadcastProgress(getSyncMediaType(), (int)percent, sysCursorPos);
			}
			
		}
        sysCursor.close();
		dlnaCursor.close();
		Log.i(TAG, tag + ", Finish");
    }

	/**
	 * The do-while inserts before testing, so the cursor must hold at least one row. The caller
	 * ensures this by checking the count first. Position plus 1 drives progress, so row 0 of 4
	 * reports 25.
	 */
	private void addToDLNATable(String tag, Cursor sysCursor) {

		Log.d(TAG, tag + " addToDLNATable()");
		
		sysCursor.moveToFirst();

		int sysNum = sysCursor.getCount();
		
		int i=0;
		do {
			insertDLNA(sysCursor);
			if (true == isBroadcastProgress()) {
				int sysCursorPos = sysCursor.getPosition() + 1;
				float percent = ((float)sysCursorPos / sysNum) * 100;
				broadcastProgress(getSyncMediaType(), (int)percent, sysCursorPos);
			}
			Log.v(TAG, tag+" insert "+(++i));
		} while(!isTerminated() && sysCursor.moveToNext());
	}

    /**
     * Determines whether the system record differs from the DLNA record
     * by size or modification date.
     *
     * @return true if the record should be updated in the DLNA table, false otherwise
     */
    private boolean isRecordDiffersFrom(Cursor sysCursor, 
    							 	    Cursor dlnaCursor,
    							 	    String SYS_COLUMN_SIZE,
    							 	    String SYS_COLUMN_DATE_MODIFIED,
    							 	    String DLNA_COLUMN_SIZE,
    							 	    String DLNA_COLUMN_DATE_MODIFIED) {
        long sysSize = sysCursor.getLong(
        					sysCursor.getColumnIndexOrThrow(SYS_COLUMN_SIZE));
        long sysDate = sysCursor.getLong(
        					sysCursor.getColumnIndexOrThrow(SYS_COLUMN_DATE_MODIFIED));
        long dlnaSize = dlnaCursor.getLong(
    					dlnaCursor.getColumnIndexOrThrow(DLNA_COLUMN_SIZE));
        long dlnaDate = dlnaCursor.getLong(
        					dlnaCursor.getColumnIndexOrThrow(DLNA_COLUMN_DATE_MODIFIED));
        // Either a size change or a date change counts. Both are read as long.
        return sysSize != dlnaSize || sysDate != dlnaDate;
    }

    /**
     * Looks up the genres of one audio id under its /genres path and uses only the first genre
     * row. Returns an empty string when there is no genre or on any exception. A one-character
     * genre on a wma MIME type becomes "unknown".
     */
    protected String getGenresInfo(Cursor cursor) {
        String genresInfo = "";
        boolean isCursorAvailable = Util.isAvailable(cursor);
        if (isCursorAvailable) {
            Cursor cur = null;
            try {
                int index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                int mime_type_idx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE);
                String mime_type = cursor.getString(mime_type_idx);
                long audio_ID = cursor.getLong(index);
                String media_path = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                                       .toString()+ "/" + audio_ID + "/genres";
                Uri uri = Uri.parse(media_path);
                cur = mContext.getContentResolver().query(uri, null, null, null, null);
                
                if(Util.isAvailable(cur)){
                    cur.moveToFirst();
                    index = cur.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME);
                    String genres = cur.getString(index);
                    
                    if (StringHelper.isAvailable(genres)){
                        if (genres.length() == 1 && mime_type.contains("wma"))
                            genresInfo = "unknown";
                        else
                            genresInfo = genres;
                    }
                }
            }catch(IllegalArgumentException e){
                e.printStackTrace();
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                if (cur != null) {
                    cur.close();
                }
            }
        }
        return genresInfo;
    }
	
	private boolean isMediaTypeValid(int type) {
		return (TYPE_IMAGE_DLNA <= type && TYPE_VIDEO_SYSTEM >= type);
	}

	private boolean isMediaInDB(int mediaType, long mediaId) {
        boolean isMedia = false;
	    // Negative ids and types outside 1 to 6 skip the query and yield false.
	    if ((0 <= mediaId) && isMediaTypeValid(mediaType)) {
	        Cursor cur = mContext.getContentResolver().query(
	        		uri_[mediaType],
	        		null,
	        		columns_[mediaType] + "=" + mediaId, 
	                null,
	                null);
	        if (null != cur) {
		        if (cur.getCount() > 0) {
		        	isMedia = true;
		        }
		        cur.close();
	        }
	    }
	    return isMedia;
	}

	private int deleteDlna(int mediaType, long mediaId) {
		int ret = -1;
		// Returns -1 when the id or type is rejected, otherwise the number of deleted rows.
		if ((0 <= mediaId) && isMediaTypeValid(mediaType)) {
			ret = mContext.getContentResolver().delete(
					uri_[mediaType],
					columns_[mediaType] + "=" + mediaId,
					null);
		}
		return ret;
	}
	
	private int updateDlna(int mediaType, long mediaId, ContentValues values) {
		int ret = -1;
		// Returns -1 when the id or type is rejected, otherwise the number of updated rows.
		if ((0 <= mediaId) && isMediaTypeValid(mediaType)) {
			ret = mContext.getContentResolver().update(
					uri_[mediaType],
					values,
					columns_[mediaType] + "=" + mediaId, 
					null);
		}
		return ret;
	}
}
