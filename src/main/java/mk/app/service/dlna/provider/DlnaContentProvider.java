/*
 * Serves image, audio and video rows from one SQLite database through Android's ContentProvider
 * interface. The UriMatcher turns each content URI into a code. query builds a SQLiteQueryBuilder
 * from that code, while delete and update pass it to getTableAndWhere, which fills one static
 * out-parameter that callers lock until its table and where are used. insert adds a year-month
 * timeline column to image rows. DatabaseHelper creates the three tables on first open and adds
 * duration columns when moving from version 1 to 2.
 */
package mk.app.service.dlna.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

public class DlnaContentProvider extends ContentProvider {
	
	private static String TAG = "DlnaContentProvider";
	private static final boolean DBG = false || mk.app.service.dlna.config.AppDefine.DEBUG_MODE;
	
	private static final String DATABASE_NAME = "dlnacontent.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, and onUpgrade has
	 * a migration only for version 1 to 2.
	 */
	private static final int DATABASE_VERSION = 2;
	/**
	 * Codes are grouped by hundreds: 1xx images, 2xx video, 3xx audio. Within each group, x00 is
	 * the whole table, x01 is one row by id and x02 is the grouped folder or album listing.
	 */
	private static final int IMAGES_MEDIA = 100;
	private static final int IMAGES_MEDIA_ID = 101;
	private static final int IMAGES_FOLDER = 102;
	private static final int VIDEO_MEDIA = 200;
	private static final int VIDEO_MEDIA_ID = 201;
	private static final int VIDEO_FOLDER = 202;
	private static final int AUDIO_MEDIA = 300;
	private static final int AUDIO_MEDIA_ID = 301;
	private static final int AUDIO_ALBUM = 302;

	private DatabaseHelper mDbHelper = null;
	private SQLiteDatabase mSqliteDb = null;	
	
	private static final UriMatcher URI_MATCHER;
	static {
		// "#" matches one numeric segment, so "images/media/5" gives IMAGES_MEDIA_ID, and
		// getPathSegments().get(2) is "5". Any other path gives NO_MATCH, which every public
		// method turns into an exception.
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI(DlnaStore.AUTHORITY, "images/media", IMAGES_MEDIA);
		URI_MATCHER.addURI(DlnaStore.AUTHORITY, "images/media/#", IMAGES_MEDIA_ID);
		URI_MATCHER.addURI(DlnaStore.AUTHORITY, "images/folder", IMAGES_FOLDER);
		URI_MATCHER.addURI(DlnaStore.AUTHORITY, "video/media", VIDEO_MEDIA);
		URI_MATCHER.addURI(DlnaStore.AUTHORITY, "video/media/#", VIDEO_MEDIA_ID);
		URI_MATCHER.addURI(DlnaStore.AUTHORITY, "video/folder", VIDEO_FOLDER);
		URI_MATCHER.addURI(DlnaStore.AUTHORITY, "audio/media", AUDIO_MEDIA);
		URI_MATCHER.addURI(DlnaStore.AUTHORITY, "audio/media/#", AUDIO_MEDIA_ID);
		URI_MATCHER.addURI(DlnaStore.AUTHORITY, "audio/album", AUDIO_ALBUM);
	}
	
	/**
	 * getType reads the MIME type with getString(1), so MIME_TYPE must stay second in this array.
	 */
	private static final String[] MIME_TYPE_PROJECTION = new String[] {
        DlnaStore.BaseDlnaColumns._ID,
        DlnaStore.BaseDlnaColumns.MIME_TYPE,
    };

	/**
	 * Out-parameter for getTableAndWhere. The single static instance is shared by every call on
	 * every thread, so it must be filled and read inside one synchronized block on it.
	 */
	private static final class GetTableAndWhereOutParameter {
		public String table;
		public String where;
	}
	static final GetTableAndWhereOutParameter sGetTableAndWhereParam = new GetTableAndWhereOutParameter();
	
	@Override
	public int delete(Uri uri, String userWhere, String[] whereArgs) {
		int count;
		int match = URI_MATCHER.match(uri);
		// getTableAndWhere throws for unmatched URIs and for the folder and album codes, so those
		// cannot be deleted. For "images/media/7" with userWhere "size > ?", rows matching "_id =
		// 7 AND (size > ?)" are deleted, and whereArgs bind the "?". Observers are notified even
		// when no rows are deleted.
		SQLiteDatabase db = mDbHelper.getWritableDatabase();

        synchronized (sGetTableAndWhereParam) {
			getTableAndWhere(uri, match, userWhere, sGetTableAndWhereParam);
			count = db.delete(sGetTableAndWhereParam.table, sGetTableAndWhereParam.where, whereArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			return count;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// A null set is replaced by an empty one so the copy constructors below succeed.
		if (null == initialValues) {
			initialValues = new ContentValues();
			Log.w(TAG, "insert(), initialValues == null ");
		}
		
		ContentValues values;
		Uri newUri = null;
		long rowId;
		int match = URI_MATCHER.match(uri);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
        
		switch (match) {
		case AUDIO_MEDIA: {
			values = new ContentValues(initialValues);
			// db.insert returns -1 on failure, so only a positive id builds a URI such as
			// .../audio/media/12. The null-column hack names DATA, which is NOT NULL, so an empty
			// values set fails instead of adding a blank row.
			rowId = db.insert(DlnaStore.DataBase.AUDIO_TABLE, DlnaStore.AudioDlnaColumns.DATA, values);
			if (rowId > 0) {
				newUri = ContentUris.withAppendedId(DlnaStore.AudioDlnaColumns.CONTENT_URI, rowId);
			}
			break;
		}
		case IMAGES_MEDIA: {
			values = new ContentValues(initialValues);	
			// Image inserts must include DATE_MODIFIED: getAsLong returns null when it is missing,
			// and unboxing that into a long throws NullPointerException.
			long date_modified = values.getAsLong(DlnaStore.ImagesDlnaColumns.DATE_MODIFIED);
			computeTimeLineValues(date_modified, values);
			rowId = db.insert(DlnaStore.DataBase.IMAGES_TABLE, DlnaStore.ImagesDlnaColumns.DATA, values);
			if (rowId > 0) {
				newUri = ContentUris.withAppendedId(DlnaStore.ImagesDlnaColumns.CONTENT_URI, rowId);
			}
			break;
		}
		case VIDEO_MEDIA: {
			values = new ContentValues(initialValues);
			rowId = db.insert(DlnaStore.DataBase.VIDEO_TABLE, DlnaStore.VideoDlnaColumns.DATA, values);
			if (rowId > 0) {
				newUri = ContentUris.withAppendedId(DlnaStore.VideoDlnaColumns.CONTENT_URI, rowId);
			}
			break;
		}
		default:
			throw new UnsupportedOperationException("Invalid URI " + uri);
		}

		if (newUri != null) {
			// The collection URI passed in is notified, not the new row URI, and nothing is
			// notified when the insert failed.
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return newUri;
	}

	@Override
	public boolean onCreate() {
		try {
			mDbHelper = new DatabaseHelper(getContext(), DATABASE_NAME);
			mSqliteDb = mDbHelper.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projectionIn, String selection, String[] selectionArgs, String sort) {
		Cursor c = null;
		// Returns null, not an exception, when there is no resolver or no URI.
		if (getContext().getContentResolver() == null || uri == null) {
			return c;
		}
		int match = URI_MATCHER.match(uri);
		String groupBy = null;
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// An optional "limit" parameter becomes the LIMIT clause, e.g.
		// ".../images/media?limit=20". Any value of "distinct" turns on SELECT DISTINCT for the
		// codes that check it.
		String limit = uri.getQueryParameter("limit");

		switch (match) {
		case AUDIO_MEDIA_ID:
			qb.setTables(DlnaStore.DataBase.AUDIO_TABLE);
			// The id from path segment 2 is fixed into the WHERE, and SQLiteQueryBuilder ANDs the
			// caller's selection with it.
			qb.appendWhere(DlnaStore.AudioDlnaColumns._ID + "=" + uri.getPathSegments().get(2));
			break;
		case AUDIO_MEDIA:
			qb.setTables(DlnaStore.DataBase.AUDIO_TABLE);
			if (uri.getQueryParameter("distinct") != null) {
				qb.setDistinct(true);
			}
			break;
		case AUDIO_ALBUM:
			qb.setTables(DlnaStore.DataBase.AUDIO_TABLE);
			// Grouping by album id returns one row per album. For columns that are not aggregated,
			// SQLite picks which row's values appear.
			groupBy = DlnaStore.AudioDlnaColumns.ALBUM_ID;
			break;					
		case IMAGES_MEDIA_ID:
			qb.setTables(DlnaStore.DataBase.IMAGES_TABLE);
			if (uri.getQueryParameter("distinct") != null) {
				qb.setDistinct(true);
			}
			qb.appendWhere(DlnaStore.ImagesDlnaColumns._ID + " = " + uri.getPathSegments().get(2));
			break;		
		case IMAGES_MEDIA:
			qb.setTables(DlnaStore.DataBase.IMAGES_TABLE);
			if (uri.getQueryParameter("distinct") != null) {
				qb.setDistinct(true);
			}
			break;
		case IMAGES_FOLDER:
			qb.setTables(DlnaStore.DataBase.IMAGES_TABLE);
			if (uri.getQueryParameter("distinct") != null) {
				qb.setDistinct(true);
			}
			// Same grouping idea: one row per bucket_id, so the result lists folders instead of
			// files.
			groupBy = DlnaStore.ImagesDlnaColumns.BUCKET_ID;			
			break;		
		case VIDEO_MEDIA_ID:
			qb.setTables(DlnaStore.DataBase.VIDEO_TABLE);
			qb.appendWhere(DlnaStore.VideoDlnaColumns._ID + "=" + uri.getPathSegments().get(2));
			break;		
		case VIDEO_MEDIA:
			qb.setTables(DlnaStore.DataBase.VIDEO_TABLE);
			if (uri.getQueryParameter("distinct") != null) {
				qb.setDistinct(true);
			}
			break;
		case VIDEO_FOLDER:
			qb.setTables(DlnaStore.DataBase.VIDEO_TABLE);
			groupBy = DlnaStore.VideoDlnaColumns.BUCKET_ID;
			break;			
		default:
			throw new IllegalStateException("Unknown URL: " + uri.toString());
		}

		// No HAVING clause is used. groupBy is set only for the album and folder codes.
		c = qb.query(db, projectionIn, selection, selectionArgs, groupBy, null, sort, limit);
		if (null != c) {
			// The cursor observes this URI, so the notifyChange calls in insert, update and delete
			// let open cursors see the change.
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues initialValues, String userWhere, String[] whereArgs) {
		int count = 0;
		int match = URI_MATCHER.match(uri);
		ContentValues values;
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		
		synchronized (sGetTableAndWhereParam) {
			// Folder and album URIs throw here, and NO_MATCH does too, before the switch below is
			// reached.
			getTableAndWhere(uri, match, userWhere, sGetTableAndWhereParam);
	
			switch (match) {
			case IMAGES_MEDIA:
			case IMAGES_MEDIA_ID: {
				// Image updates recompute the timeline from DATE_MODIFIED. When the values lack
				// it, the NullPointerException from unboxing is caught, so the update still runs
				// without touching the timeline column.
				values = new ContentValues(initialValues);
				try {
					long date_modified = values.getAsLong(DlnaStore.ImagesDlnaColumns.DATE_MODIFIED);
					computeTimeLineValues(date_modified, values);
				} catch (NullPointerException ex) {
					ex.printStackTrace();
				}
				
				count = db.update(sGetTableAndWhereParam.table, values, sGetTableAndWhereParam.where, whereArgs);
				break;
			}
			case AUDIO_MEDIA:
			case AUDIO_MEDIA_ID: {
				values = new ContentValues(initialValues);
				count = db.update(sGetTableAndWhereParam.table, values, sGetTableAndWhereParam.where, whereArgs);
				break;
			}
			case VIDEO_MEDIA:
			case VIDEO_MEDIA_ID: {
				values = new ContentValues(initialValues);
				count = db.update(sGetTableAndWhereParam.table, values, sGetTableAndWhereParam.where, whereArgs);
				break;
			}
			}
			
		}
		
		// Observers are told only when rows changed and the connection is not inside an open
		// transaction.
		if (count > 0 && !db.inTransaction()) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return count;	
	}

	@Override
	public String getType(Uri url) {
		int match = URI_MATCHER.match(url);
		String mimeType = null;
		Cursor c = null;
		switch (match) {
		case AUDIO_MEDIA:
		case AUDIO_ALBUM:
			return DlnaStore.AudioDlnaColumns.CONTENT_TYPE;
		case AUDIO_MEDIA_ID:
			try {
				c = query(url, MIME_TYPE_PROJECTION, null, null, null);
				if (c != null && c.getCount() == 1) {
					c.moveToFirst();
					mimeType = c.getString(1);
					// The cursor is released here before returning; the finally block still closes
					// it on every path.
					c.deactivate();
					return mimeType;
				}
			} finally {
				if (c != null) {
					c.close();
					c = null;
				}
			}
			break;
		case IMAGES_MEDIA:
		case IMAGES_FOLDER:
			return DlnaStore.ImagesDlnaColumns.CONTENT_TYPE;
		case IMAGES_MEDIA_ID:
			try {
				c = query(url, MIME_TYPE_PROJECTION, null, null, null);
				if (c != null && c.getCount() == 1) {
					c.moveToFirst();
					mimeType = c.getString(1);
					c.deactivate();
					return mimeType;
				}
			} finally {
				if (c != null) {
					c.close();
					c = null;
				}
			}
			break;
		case VIDEO_MEDIA:
		case VIDEO_FOLDER:
			return DlnaStore.VideoDlnaColumns.CONTENT_TYPE;
		case VIDEO_MEDIA_ID:
			try {
				c = query(url, MIME_TYPE_PROJECTION, null, null, null);
				if (c != null && c.getCount() == 1) {
					c.moveToFirst();
					mimeType = c.getString(1);
					c.deactivate();
					return mimeType;
				}
			} finally {
				if (c != null) {
					c.close();
					c = null;
				}
			}
			break;
		}
		
		throw new IllegalStateException("Unknown URL");
	}	
	
	/**
	 * The table comes from the match code. Id URIs also get "_id = N"; the images form has spaces,
	 * the others do not. Codes without an id leave where null, so the user clause alone decides
	 * which rows are hit.
	 */
	private void getTableAndWhere(Uri uri, int match, String userWhere, GetTableAndWhereOutParameter out) {
		String where = null;
		switch (match) {
		case IMAGES_MEDIA: {
			out.table = DlnaStore.DataBase.IMAGES_TABLE;
			break;
		}
		case IMAGES_MEDIA_ID: {
			out.table = DlnaStore.DataBase.IMAGES_TABLE;			
			where = DlnaStore.BaseDlnaColumns._ID + " = " + uri.getPathSegments().get(2);
			break;
		}
		case VIDEO_MEDIA: {
			out.table = DlnaStore.DataBase.VIDEO_TABLE;
			break;
		}
		case VIDEO_MEDIA_ID: {
			out.table = DlnaStore.DataBase.VIDEO_TABLE;
			where = DlnaStore.BaseDlnaColumns._ID + "=" + uri.getPathSegments().get(2);	
			break;
		}
		case AUDIO_MEDIA: {
			out.table = DlnaStore.DataBase.AUDIO_TABLE;
			break;
		}
		case AUDIO_MEDIA_ID: {
			out.table = DlnaStore.DataBase.AUDIO_TABLE;			
			where = DlnaStore.BaseDlnaColumns._ID + "=" + uri.getPathSegments().get(2);
			break;
		}
		default:
			throw new UnsupportedOperationException("Unknown or unsupported URL: " + uri.toString());
		}
		
		// Add in the user requested WHERE clause, if needed
		if (!TextUtils.isEmpty(userWhere)) {
			if (!TextUtils.isEmpty(where)) {
				// Parentheses keep an OR in the caller's clause inside the id filter: "_id=4 AND
				// (a=1 OR b=2)" still touches only row 4.
				out.where = where + " AND (" + userWhere + ")";
			} else {
				out.where = userWhere;
			}
		} else {
			// With no user clause the result is the id condition alone, or null for whole-table
			// codes. A null where makes delete and update act on every row of the table.
			out.where = where;
		}
	}
	
	/**
	 * dateModified is in seconds and is scaled to milliseconds for Date. The year and month are
	 * taken in the default time zone. Example: 86400 gives 86400000 ms, early 2 January 1970 UTC,
	 * so the timeline is "1970-01". A value of 0 stores DlnaStore.UNKNOWN instead.
	 */
	private void computeTimeLineValues(long dateModified, ContentValues values){	
		if (0 == dateModified) {
			values.put(DlnaStore.ImagesDlnaColumns.TIMELINE_DISPLAY_NAME, DlnaStore.UNKNOWN);
		} else {
			Date date = new Date(dateModified*1000);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			// Calendar months start at 0, hence the +1. %02d zero-pads the month, so March becomes
			// "03"; %4d pads the year to width four with spaces.
			String timeline = String.format("%1$4d-%2$02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1);
			values.put(DlnaStore.ImagesDlnaColumns.TIMELINE_DISPLAY_NAME, timeline);
		}
	}
	
	/**
	 * IF NOT EXISTS lets this run against a database that already has the tables. The audio and
	 * video tables include duration from the start, so a fresh version-2 database needs no
	 * migration.
	 */
	private static void CreateDatabase(SQLiteDatabase db, int preVersion, int newVersion) {
    	db.execSQL("CREATE TABLE IF NOT EXISTS "  +
				   DlnaStore.DataBase.IMAGES_TABLE + " (" +
				    DlnaStore.ImagesDlnaColumns._ID + " INTEGER PRIMARY KEY," +
				    DlnaStore.ImagesDlnaColumns.DATA + " TEXT NOT NULL," +
				    DlnaStore.ImagesDlnaColumns.DISPLAY_NAME + " TEXT," +
				    DlnaStore.ImagesDlnaColumns.SIZE + " LONG," +
				    DlnaStore.ImagesDlnaColumns.MIME_TYPE + " TEXT," +
                    DlnaStore.ImagesDlnaColumns.DATE_ADDED + " LONG," +
                    DlnaStore.ImagesDlnaColumns.DATE_MODIFIED + " LONG," +
                    DlnaStore.ImagesDlnaColumns.BUCKET_SHARE + " INTEGER," +
                    DlnaStore.ImagesDlnaColumns.TIMELINE_DISPLAY_NAME + " TEXT," +
                    DlnaStore.ImagesDlnaColumns.BUCKET_ID + " TEXT," +
                    DlnaStore.ImagesDlnaColumns.BUCKET_DISPLAY_NAME + " TEXT" + ");");
    	db.execSQL("CREATE TABLE IF NOT EXISTS "  +
				   DlnaStore.DataBase.AUDIO_TABLE + " (" +
				    DlnaStore.AudioDlnaColumns._ID + " INTEGER PRIMARY KEY," +
				    DlnaStore.AudioDlnaColumns.DATA + " TEXT NOT NULL," +
				    DlnaStore.AudioDlnaColumns.DISPLAY_NAME + " TEXT," +
				    DlnaStore.AudioDlnaColumns.SIZE + " LONG," +
				    DlnaStore.AudioDlnaColumns.DURATION + " LONG," +
				    DlnaStore.AudioDlnaColumns.MIME_TYPE + " TEXT," +
                    DlnaStore.AudioDlnaColumns.DATE_ADDED + " LONG," +
                    DlnaStore.AudioDlnaColumns.DATE_MODIFIED + " LONG," +
                    DlnaStore.AudioDlnaColumns.BUCKET_SHARE + " INTEGER," +
                    DlnaStore.AudioDlnaColumns.ALBUM_ID + " INTEGER," +
                    DlnaStore.AudioDlnaColumns.ALBUM_DISPLAY_NAME + " TEXT," +
                    DlnaStore.AudioDlnaColumns.GENRES_DISPLAY_NAME + " TEXT," +
                    DlnaStore.AudioDlnaColumns.ARTIST_DISPLAY_NAME + " TEXT" + ");");
    	db.execSQL("CREATE TABLE IF NOT EXISTS " +
				   DlnaStore.DataBase.VIDEO_TABLE + " (" +
				    DlnaStore.VideoDlnaColumns._ID + " INTEGER PRIMARY KEY," +
				    DlnaStore.VideoDlnaColumns.DATA + " TEXT NOT NULL," +
				    DlnaStore.VideoDlnaColumns.DISPLAY_NAME + " TEXT," +
				    DlnaStore.VideoDlnaColumns.SIZE + " INTEGER," +
				    DlnaStore.VideoDlnaColumns.DURATION + " INTEGER," +
				    DlnaStore.VideoDlnaColumns.MIME_TYPE + " TEXT," +
                    DlnaStore.VideoDlnaColumns.DATE_ADDED + " INTEGER," +
                    DlnaStore.VideoDlnaColumns.DATE_MODIFIED + " INTEGER," +
                    DlnaStore.VideoDlnaColumns.BUCKET_SHARE + " INTEGER," +
                    DlnaStore.VideoDlnaColumns.BUCKET_ID + " TEXT," +
                    DlnaStore.VideoDlnaColumns.BUCKET_DISPLAY_NAME + " TEXT," +
                    DlnaStore.VideoDlnaColumns.ALBUM_DISPLAY_NAME + " TEXT," +
                    DlnaStore.VideoDlnaColumns.ARTIST_DISPLAY_NAME + " TEXT" + ");");
    }

	private static class DatabaseHelper extends SQLiteOpenHelper {
		final Context mContext;
		
		public DatabaseHelper(Context context, String name) {
			super(context, name, null, DATABASE_VERSION);
			mContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			CreateDatabase(db, 0, DATABASE_VERSION);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			String[] columns = {"sql"};
            String[] whereArgs = {"audio", "table"};
            Cursor cursor = db.query("sqlite_master", columns, "tbl_name = ? and type = ?", whereArgs, null, null, null);
            if (cursor != null) {
            	cursor.moveToFirst();
            }
            
            int column_index = cursor.getColumnIndexOrThrow("sql");
            // This is a plain substring test on the whole SQL text, so any occurrence of
            // "duration" in the statement counts as already migrated.
            if (cursor.getString(column_index).contains("duration")) {     		
            	cursor.close();
            } else if (oldVersion == 1 && newVersion == 2) {	
            	cursor.close();
            	try {
            		db.execSQL("ALTER TABLE audio ADD  duration  long");
            		db.execSQL("ALTER TABLE video ADD  duration  long");
            	} catch (Exception e) {
            		Log.e(TAG, ("There is a database upgrade problem, please clear your userdata."));
            	}
            }
		}
	}
}
