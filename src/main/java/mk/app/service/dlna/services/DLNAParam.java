/*
 * Gathers the shared constants of the DLNA service: root container names for video, audio and
 * images, the separators and SQL fragments used to build IDs and selections, UPnP, DC and DLNA tag
 * names, MIME and profile strings, thumbnail paths and MediaStore projections. As interface fields
 * they are all implicitly public and static. The string and int literals are compile-time
 * constants that callers inline. The Uri, the arrays and JpegSMDirectory are evaluated once, when
 * the interface is initialized.
 */
package mk.app.service.dlna.services;

import android.net.Uri;
import android.provider.MediaStore;

import mk.app.service.dlna.util.PrefConf;

public interface DLNAParam {
	int PS3 = 1;
	int XBOX = 2;

	String ROOT_VIDEO = "Video";
	String ROOT_VIDEO_FOLDER = "Folder";
	String ROOT_VIDEO_ALBUMS = "Albums";
	String ROOT_VIDEO_ARTISTS = "Artists";

	String ROOT_AUDIO = "Audio";
	/**
	 * Holds the same text as ROOT_VIDEO_ALBUMS, just as ROOT_AUDIO_ARTISTS matches
	 * ROOT_VIDEO_ARTISTS and the two Folder names match, so the string alone does not tell which
	 * media root it belongs to.
	 */
	String ROOT_AUDIO_ALBUMS = "Albums";
	String ROOT_AUDIO_ARTISTS = "Artists";
	String ROOT_AUDIO_GENRE = "Genre";

	String ROOT_IMAGES = "Images";
	String ROOT_IMAGES_FOLDER = "Folder";
	String ROOT_IMAGES_TIMELINE = "Timeline";

	String SEPARATOR_ARG = "@";
	String SEPARATOR_FOLDER = "/";
	String SEPARATOR_ITEM = "$";
	String SEPARATOR_ITEM_SM = "SM";
	String ROOT = "0";

	String SLASH = "/";
	/**
	 * Evaluates to "/thumb/".
	 */
	String TOKEN_THUMBNAIL = SLASH + "thumb" + SLASH;
	int VIDEO_SUB_FOLDER_NUM = 4;

	int AUDIO_SUB_ALBUMS_NUM = 4;

	int IMAGES_SUB_FOLDER_NUM = 3;

	String QUOTE = "\'";

	String LIKE = " like ";

	String AND = " AND ";
	String OR = " OR ";
	String WILDCARD = "%";
	String WILDCARD_ANY = "*";
	/**
	 * Evaluates to " like ? ", so two of them joined by OR give "_data like ?  OR _data like ? ".
	 * Each placeholder is bound to a value wrapped in WILDCARD on both sides, such as "%" + path +
	 * "%".
	 */
	String LIKE_ARGUMENT = LIKE + "? ";
	String RESTRICTED_DEFAULT = "1";
	String ALL_FILES = "all";

	String UPnP_ARTIST = "upnp:artist";
	String UPnP_GENRE = "upnp:genre";
	String UPnP_ALBUM = "upnp:album";
	String UPnP_ALBUM_ART = "upnp:albumArtURI";
	String UPnP_CLASS = "upnp:class";

	String DC_TITLE = "dc:title";
	String DC_DATE = "dc:date";

	String DLNA_PROFILE_ID = "dlna:profileID";
	String XMLNS_DLNA = "xmlns:dlna";
	String URN_DLNA_METADATA = "urn:schemas-dlna-org:metadata-1-0/";

	/**
	 * Holds strings that are matched against MIME types. The bare "video", "audio" and "image"
	 * values work as substrings, so a containment test on "image/jpeg" finds "image". The fields
	 * are static but not final.
	 */
	class MimeType {
		public static String video = "video";
		public static String audio = "audio";
		public static String image = "image";
		public static String image_png = "image/png";
		public static String image_jpeg = "image/jpeg";
		public static String video_mp4 = "video/mp4";
		public static String three_gpp = "3gpp";
		public static String mp4 = "mp4";
		public static String mpeg = "mpeg";
	}

	class ProfileName {
		public static String jpeg_medium = "JPEG_MED";
		public static String jpeg_small = "JPEG_SM";
		public static String avc_mp4_bl_cif15_aac_520 = "AVC_MP4_BL_CIF15_AAC_520";
		public static String mpeg_ps_ntsc = "MPEG_PS_NTSC";
		public static String jpeg_large = "JPEG_LRG";
		public static String mp3 = "MP3";
		public static String aac_iso_320 = "AAC_ISO_320";
		public static String zeor_D_zero = "00D00000000000000000000000000000";
	}

	Uri VIDEO_STORAGE_URI = Uri
			.parse("content://media/external/video/media");
	/*
	 * here limited jpeg thunmail's size less than 10K
	 */
	int BYTES_PER_MINTHUMB = 10240;
	/**
	 * As an interface field, this is one 10240-byte array for the whole process, sized by
	 * BYTES_PER_MINTHUMB, and every reader sees the same buffer.
	 */
	byte[] sVideoThumbData = new byte[BYTES_PER_MINTHUMB];// hold the video
															// thunmail's data

	String ImageDirectory = "Image" + SLASH;
	String VideoDirectory = "Video" + SLASH;
	String AudioDirectory = "Audio" + SLASH;

	String JpegThumbFileStart = "ThumbJpeg";
	String JpegThumbFileEnd = ".jpg";

	/**
	 * Resolved at interface initialization by asking PrefConf for the app context, so that context
	 * must be available before any non-constant field of this interface is first read. The value
	 * is the app's data directory plus a trailing slash.
	 */
	String JpegSMDirectory = PrefConf.getContext().getApplicationInfo().dataDir+ SLASH;
	String JpegSMFileStart = ".SmallJpeg";
	String JpegSMFileEnd = ".jpg";

	/**
	 * A SimpleDateFormat-style pattern with a quoted literal T between date and time, second
	 * precision and no time zone.
	 */
	String DateFormat = "yyyy-MM-dd'T'HH:mm:ss";
	String decodeStreamSyncFlag = "decodeStreamSyncFlag";

	/**
	 * used in query image
	 */
	String[] IMAGES_PROJECTION = new String[] {
			MediaStore.Images.Media._ID,
			MediaStore.Images.Media.DATA, 
			MediaStore.Images.Media.SIZE,
			MediaStore.Images.Media.DISPLAY_NAME,
			MediaStore.Images.Media.DATE_ADDED,
			MediaStore.Images.Media.DATE_MODIFIED,
			MediaStore.Images.Media.MIME_TYPE,
			"bucket_share",
			MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
			"timeline_display_name" };

	/**
	 * used in query video
	 */
	String[] VIDEO_PROJECTION = new String[] {
			MediaStore.Video.Media._ID,
			MediaStore.Video.Media.DATA, 
			MediaStore.Video.Media.SIZE,
			MediaStore.Video.Media.DURATION,
			MediaStore.Video.Media.DISPLAY_NAME,
			MediaStore.Video.Media.DATE_ADDED,
			MediaStore.Video.Media.DATE_MODIFIED,
			MediaStore.Video.Media.MIME_TYPE,
			"bucket_share",
			MediaStore.Video.Media.BUCKET_DISPLAY_NAME };

	/**
	 * used in query audio
	 */
	String[] AUDIO_PROJECTION = new String[] { 
			MediaStore.Audio.Media._ID,
			MediaStore.Audio.Media.DATA, 
			MediaStore.Audio.Media.SIZE,
			MediaStore.Audio.Media.DURATION,
			MediaStore.Audio.Media.DISPLAY_NAME,
			MediaStore.Audio.Media.DATE_ADDED,
			MediaStore.Audio.Media.DATE_MODIFIED,
			MediaStore.Audio.Media.MIME_TYPE,
			"bucket_share",
			"artist_display_name",
			MediaStore.Audio.Media.ALBUM_ID,
			"album_display_name",
			"genres_display_name"
            };
	
	/**
	 * Lists the columns read for a folder (bucket) row: its id, display name and share flag.
	 */
	String[] BUCKET_PROJECTION = new String[] {
			"_id",
			"bucket_display_name",
			"bucket_share",
	};
	
	/**
	 * Same shape for an album row: id, album display name and share flag.
	 */
	String[] ALBUM_PROJECTION = new String[] {
			"_id",
			"album_display_name",
			"bucket_share",
	};

	int MINI_THUMB_DATA_FILE_VERSION = 3;
}
