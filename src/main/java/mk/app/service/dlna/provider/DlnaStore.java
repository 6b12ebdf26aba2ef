/*
 * Defines the names shared by DlnaContentProvider and its callers: the authority, table names,
 * column names and content URIs. The base columns reuse MediaStore column names, and each media
 * interface adds its own columns, MIME dir type and URIs. getContentUri joins the authority to a
 * path that the provider's UriMatcher recognises.
 */
package mk.app.service.dlna.provider;

import android.net.Uri;
import android.provider.MediaStore;

public class DlnaStore {
	
	public static final int BUCKET_UNSHARE = 0;
	/**
	 * The provider stores this in the timeline column when an image's DATE_MODIFIED is 0.
	 */
	public static final String UNKNOWN = "unknown";	
	
	public interface DataBase {
		String IMAGES_TABLE = "images";
		String AUDIO_TABLE = "audio";
		String VIDEO_TABLE = "video";
		String AUDIO_ALBUM_VIEW = "audio_album";
		String IMAGES_FOLDER_VIEW = "images_folder";
		String VIDEO_FOLDER_VIEW = "video_folder";
	}
	
	/**
	 * This must equal the authority passed to UriMatcher.addURI in the provider, or no URI built
	 * here will match.
	 */
	public static final String AUTHORITY = "mk.app.service.dlna.provider.DlnaContentProvider";
	public static final String CONTENT_AUTHORITY_SLASH = "content://" + AUTHORITY;
	
	public interface BaseDlnaColumns {
		public static final String _ID = "_id";
		/**
		 * These come from MediaStore, so the columns have the same names as the platform media
		 * columns, e.g. "_data".
		 */
		public static final String DATA = MediaStore.MediaColumns.DATA;
		public static final String DISPLAY_NAME = MediaStore.MediaColumns.DISPLAY_NAME;
		public static final String MIME_TYPE = MediaStore.MediaColumns.MIME_TYPE;
		public static final String SIZE = MediaStore.MediaColumns.SIZE;
		public static final String DATE_ADDED = MediaStore.MediaColumns.DATE_ADDED;
		public static final String DATE_MODIFIED = MediaStore.MediaColumns.DATE_MODIFIED;
		public static final String BUCKET_SHARE = "bucket_share";
	}
	
	public static interface ImagesDlnaColumns extends BaseDlnaColumns {
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/images";
		public static final String TIMELINE_DISPLAY_NAME = "timeline_display_name";
		public static final String BUCKET_ID = "bucket_id"; 
		public static final String BUCKET_DISPLAY_NAME = "bucket_display_name";	
		public static final Uri CONTENT_URI = getContentUri("/images/media");
		public static final Uri BUCKET_URI = getContentUri("/images/folder");
	}
	
	public static interface AudioDlnaColumns extends BaseDlnaColumns {
		public static final String DURATION = "duration";		
		public static final String ALBUM_ID = "album_id";
		public static final String ALBUM_DISPLAY_NAME = "album_display_name";
		public static final String GENRES_DISPLAY_NAME = "genres_display_name";
		public static final String ARTIST_DISPLAY_NAME = "artist_display_name";
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/audio";
		public static final Uri CONTENT_URI = getContentUri("/audio/media");
		/**
		 * For audio the grouped URI is the album path, which the provider groups by album_id
		 * rather than by folder.
		 */
		public static final Uri BUCKET_URI = getContentUri("/audio/album");
	}

	public static interface VideoDlnaColumns extends BaseDlnaColumns {
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/video";
		public static final String DURATION = "duration";			
		public static final String BUCKET_ID = "bucket_id"; 
		public static final String BUCKET_DISPLAY_NAME = "bucket_display_name";		
		public static final String ALBUM_DISPLAY_NAME = "album_display_name";		
		public static final String ARTIST_DISPLAY_NAME = "artist_display_name";
		public static final Uri CONTENT_URI = getContentUri("/video/media");
		public static final Uri BUCKET_URI = getContentUri("/video/folder");
	}	

	/**
	 * CONTENT_AUTHORITY_SLASH has no trailing slash, so mediatype must start with "/". It is a
	 * compile-time constant, so the interface URI fields can call this during class
	 * initialisation.
	 */
	public static Uri getContentUri(String mediatype){
		return Uri.parse(CONTENT_AUTHORITY_SLASH + mediatype);			
	}
}
