package mk.app.service.dlna.services;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mk.app.service.dlna.provider.DlnaStore;
import mk.app.service.dlna.services.ContentDirectoryService.SearchCriteria.Syntax;
import mk.app.service.dlna.util.PrefConf;
import mk.app.service.util.Util;

/**
 * The content directory: the shared rows of the app's media database as a tree of containers
 * and items, their DIDL-Lite for Browse and Search, and the streams and thumbnails of the items.
 *
 * Object ids: "0" is the root; "Video@0", "Audio@0" and "Images@0" the type roots; under them
 * the sub-containers ("Video@0/Folder", "Audio@0/Albums", "Images@0/all", ...), and under
 * those the groups found in the database ("Images@0/Folder/<bucket id>", "Audio@0/Artists/<name>",
 * with the key URI-encoded). An item id is its parent container id, '$' and the row id; '$SM'
 * after it marks an image's small JPEG resource.
 */
public class DLNAResource {
	private static final String TAG = "DLNAResource";

	private static final String AV_FLAGS = "01500000000000000000000000000000";
	private static final String CLASS_CONTAINER = "object.container.storageFolder";
	private static final String CLASS_PHOTO = "object.item.imageItem.photo";
	private static final String CLASS_MUSIC = "object.item.audioItem.musicTrack";
	private static final String CLASS_VIDEO = "object.item.videoItem";
	private static final String RES_PATH = "/res/";
	/** Request's thumbnail branch skips these two characters after "/res/". */
	private static final String THUMB_MARK = DLNAParam.SEPARATOR_ITEM_SM;
	private static final int SM_WIDTH = 640;
	private static final int SM_HEIGHT = 480;
	private static final int THUMB_SIZE = 160;

	private ControlFlags mFlags = new ControlFlags();
	private boolean mDirectChildren = false;
	private int mNumberReturned = 0;
	private int mTotalCount = 0;

	private long mLength = 0;
	private String mMimeType = null;
	private String mProfileName = null;
	private String mItemFlags = null;
	private String mPath = null;
	private Row mItem = null;
	private Bitmap mBitmapTmp = null;
	/** The rows read for the current request, by media type. */
	private final Map<String, List<Row>> mRows = new LinkedHashMap<String, List<Row>>();

	/** One shared row of the image, audio or video table. */
	private static class Row {
		String type;
		long id;
		String path;
		String name;
		String mime;
		long size;
		long date;
		long duration;
		String bucketId;
		String bucketName;
		String albumId;
		String album;
		String artist;
		String genre;
		String timeline;
	}

	/** A container or an item of the tree. */
	private static class Node {
		String id;
		String parentId;
		String title;
		int childCount;
		Row row;
	}

	public String decodeURL(String url) {
		return Uri.decode(url);
	}

	/**
	 * Remembers the object and paging of a Browse. For an item (an id with '$') it also finds the
	 * row and sets its length, MIME type, DLNA profile, flags and path.
	 */
	public void lookup(String objectId, boolean directChildren, int start, int count) throws IOException {
		mFlags = new ControlFlags(objectId, true, start, count);
		mDirectChildren = directChildren;
		mRows.clear();
		mItem = null;
		mLength = 0;
		mMimeType = null;
		mProfileName = null;
		mItemFlags = null;
		mPath = null;
		if (objectId == null || objectId.indexOf(DLNAParam.SEPARATOR_ITEM) < 0) {
			return;
		}
		String[] parts = objectId.split("\\" + DLNAParam.SEPARATOR_ITEM);
		Row row = findRow(typeOf(parts[0]), parts.length > 1 ? parts[1] : null);
		if (row == null) {
			return;
		}
		mItem = row;
		mMimeType = row.mime;
		mProfileName = profileOf(row.mime);
		mItemFlags = flagsOf(row.type);
		mPath = row.path;
		if (parts.length > 2 && parts[2].equals(DLNAParam.SEPARATOR_ITEM_SM)) {
			mPath = makeSmallJpeg(row);
			mMimeType = DLNAParam.MimeType.image_jpeg;
			mProfileName = DLNAParam.ProfileName.jpeg_small;
		}
		mLength = mPath == null ? 0 : new File(mPath).length();
	}

	/**
	 * The escaped DIDL-Lite body of the last lookup: the object itself, or a page of its children.
	 * Returns null for an unknown object.
	 */
	public String getContainerAndItems(int mediaRenderer, String filter) {
		String objectId = mFlags.getObjectId();
		List<Node> nodes = new ArrayList<Node>();
		if (objectId.indexOf(DLNAParam.SEPARATOR_ITEM) >= 0) {
			if (mItem == null || mDirectChildren) {
				return null;
			}
			nodes.add(itemNode(objectId.substring(0, objectId.indexOf(DLNAParam.SEPARATOR_ITEM)), mItem));
		} else {
			Node self = containerNode(objectId);
			if (self == null) {
				return null;
			}
			if (mDirectChildren) {
				nodes = children(objectId);
			} else {
				nodes.add(self);
			}
		}
		return page(nodes);
	}

	public int getNumberReturned() {
		return mNumberReturned;
	}

	public int getTotalCount() {
		return mTotalCount;
	}

	/**
	 * The items below a container that meet the UPnP search criteria, a page of them as escaped
	 * DIDL-Lite. Returns null for an unknown container or criteria it can't read.
	 */
	public String searchByName_Alpha(String containerId, String criteria, int mediaRenderer,
			String filter, int start, int count) {
		mFlags = new ControlFlags(containerId, false, start, count);
		mRows.clear();
		if (containerNode(containerId) == null) {
			return null;
		}
		List<Node> found = new ArrayList<Node>();
		try {
			for (Node item : itemsBelow(containerId)) {
				if (new Criteria(criteria).matches(item.row)) {
					found.add(item);
				}
			}
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "can't read search criteria " + criteria + ": " + e.getMessage());
			return null;
		}
		return page(found);
	}

	public long getLength() {
		return mLength;
	}

	public String getMimeType() {
		return mMimeType;
	}

	public String getProfileName() {
		return mProfileName;
	}

	public String getFlags() {
		return mItemFlags;
	}

	/**
	 * The bytes of the looked-up item from low through high; the whole file for 0, 0 and from low
	 * to the end when high is below low. Null when there is no item.
	 */
	public InputStream getInputStream(long low, long high, int mediaRenderer) throws IOException {
		if (mPath == null) {
			return null;
		}
		InputStream in = new FileInputStream(mPath);
		long skipped = 0;
		while (skipped < low) {
			long n = in.skip(low - skipped);
			if (n <= 0) {
				break;
			}
			skipped += n;
		}
		return high >= low && high > 0 ? new LimitedInputStream(in, high - low + 1) : in;
	}

	/**
	 * A small JPEG for the looked-up item: the picture scaled down for an image, a frame of a
	 * video or the art embedded in an audio file where the platform gives one; null otherwise.
	 * albumId is the container part of the thumbnail URL; the art is made from the item itself.
	 */
	public InputStream makeAlbumArt(String albumId) {
		if (mItem == null) {
			return null;
		}
		Log.d(TAG, "makeAlbumArt " + albumId + " for " + mItem.path);
		Bitmap source = null;
		if (mItem.type.equals(DLNAParam.ROOT_IMAGES)) {
			source = Util.decodeSampledBitmapFromUri(mItem.path, DLNAService.get(), THUMB_SIZE, THUMB_SIZE);
		} else {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(mItem.path);
				if (mItem.type.equals(DLNAParam.ROOT_VIDEO)) {
					source = retriever.getFrameAtTime();
				} else {
					byte[] art = retriever.getEmbeddedPicture();
					if (art != null) {
						source = BitmapFactory.decodeByteArray(art, 0, art.length);
					}
				}
			} catch (RuntimeException e) {
				Log.w(TAG, "no art for " + mItem.path + ": " + e);
			} finally {
				try {
					retriever.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (source == null) {
			return null;
		}
		mBitmapTmp = scale(source, THUMB_SIZE, THUMB_SIZE);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		mBitmapTmp.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
		return new ByteArrayInputStream(jpeg.toByteArray());
	}

	public void recycleBitmapTmp() {
		if (mBitmapTmp != null) {
			mBitmapTmp.recycle();
			mBitmapTmp = null;
		}
	}

	public void ReleaseResource() {
		recycleBitmapTmp();
		mItem = null;
		mPath = null;
	}

	/**
	 * The DIDL-Lite document of the shared row whose file is path, with its res URL; null when no
	 * shared row of that type has the file.
	 */
	public String buildItemByLocalPath(String path, String mediaType) {
		mRows.clear();
		for (Row row : loadRows(mediaType)) {
			if (row.path != null && row.path.equals(path)) {
				String parent = rootId(mediaType) + DLNAParam.SEPARATOR_FOLDER + DLNAParam.ALL_FILES;
				return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
						+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
						+ " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
						+ didl(itemNode(parent, row)) + "</DIDL-Lite>";
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- the tree

	private static String rootId(String type) {
		return type + DLNAParam.SEPARATOR_ARG + DLNAParam.ROOT;
	}

	private static String[] typesInOrder() {
		return new String[] { DLNAParam.ROOT_VIDEO, DLNAParam.ROOT_AUDIO, DLNAParam.ROOT_IMAGES };
	}

	private static boolean isShared(String type) {
		if (type.equals(DLNAParam.ROOT_VIDEO)) {
			return PrefConf.getVideoShare();
		} else if (type.equals(DLNAParam.ROOT_AUDIO)) {
			return PrefConf.getAudioShare();
		}
		return PrefConf.getImageShare();
	}

	/** The media type of an object id, from its type root; null when it has none. */
	private static String typeOf(String objectId) {
		for (String type : typesInOrder()) {
			String root = rootId(type);
			if (objectId.equals(root) || objectId.startsWith(root + DLNAParam.SEPARATOR_FOLDER)) {
				return type;
			}
		}
		return null;
	}

	private static String[] subContainers(String type) {
		if (type.equals(DLNAParam.ROOT_VIDEO)) {
			return new String[] { DLNAParam.ROOT_VIDEO_FOLDER, DLNAParam.ROOT_VIDEO_ALBUMS,
					DLNAParam.ROOT_VIDEO_ARTISTS, DLNAParam.ALL_FILES };
		} else if (type.equals(DLNAParam.ROOT_AUDIO)) {
			return new String[] { DLNAParam.ROOT_AUDIO_ALBUMS, DLNAParam.ROOT_AUDIO_ARTISTS,
					DLNAParam.ROOT_AUDIO_GENRE, DLNAParam.ALL_FILES };
		}
		return new String[] { DLNAParam.ROOT_IMAGES_FOLDER, DLNAParam.ROOT_IMAGES_TIMELINE, DLNAParam.ALL_FILES };
	}

	/** The group key of a row in a sub-container: [key, title]. */
	private static String[] groupOf(Row row, String sub) {
		String key;
		String title;
		if (sub.equals(DLNAParam.ROOT_VIDEO_FOLDER)) {
			key = row.bucketId;
			title = row.bucketName;
		} else if (sub.equals(DLNAParam.ROOT_AUDIO_ALBUMS) && row.type.equals(DLNAParam.ROOT_AUDIO)) {
			key = row.albumId;
			title = row.album;
		} else if (sub.equals(DLNAParam.ROOT_VIDEO_ALBUMS)) {
			key = title = row.album;
		} else if (sub.equals(DLNAParam.ROOT_VIDEO_ARTISTS)) {
			key = title = row.artist;
		} else if (sub.equals(DLNAParam.ROOT_AUDIO_GENRE)) {
			key = title = row.genre;
		} else {
			key = title = row.timeline;
		}
		if (key == null || key.length() == 0) {
			key = DlnaStore.UNKNOWN;
		}
		if (title == null || title.length() == 0) {
			title = DlnaStore.UNKNOWN;
		}
		return new String[] { key, title };
	}

	/** The groups of a sub-container in the order first met, each with its rows. */
	private Map<String, List<Row>> groups(String type, String sub, Map<String, String> titles) {
		Map<String, List<Row>> groups = new LinkedHashMap<String, List<Row>>();
		for (Row row : loadRows(type)) {
			String[] group = groupOf(row, sub);
			if (!groups.containsKey(group[0])) {
				groups.put(group[0], new ArrayList<Row>());
				titles.put(group[0], group[1]);
			}
			groups.get(group[0]).add(row);
		}
		return groups;
	}

	/** The container with that id, with its child count; null when there is none. */
	private Node containerNode(String id) {
		if (id == null) {
			return null;
		}
		Node node = new Node();
		node.id = id;
		if (id.equals(DLNAParam.ROOT)) {
			node.parentId = "-1";
			node.title = PrefConf.getDeviceName();
			node.childCount = children(id).size();
			return node;
		}
		String type = typeOf(id);
		if (type == null || !isShared(type)) {
			return null;
		}
		String[] parts = id.split(DLNAParam.SEPARATOR_FOLDER);
		if (parts.length == 1) {
			node.parentId = DLNAParam.ROOT;
			node.title = type;
			node.childCount = subContainers(type).length;
			return node;
		}
		String sub = parts[1];
		boolean known = false;
		for (String s : subContainers(type)) {
			known |= s.equals(sub);
		}
		if (!known || parts.length > 3) {
			return null;
		}
		List<Node> kids = children(id);
		if (parts.length == 3 && kids.isEmpty()) {
			return null;
		}
		node.parentId = parts.length == 2 ? rootId(type) : parts[0] + DLNAParam.SEPARATOR_FOLDER + sub;
		node.title = parts.length == 2 ? sub : titleOfGroup(type, sub, Uri.decode(parts[2]));
		node.childCount = kids.size();
		return node;
	}

	private String titleOfGroup(String type, String sub, String key) {
		Map<String, String> titles = new LinkedHashMap<String, String>();
		groups(type, sub, titles);
		return titles.get(key);
	}

	/** The children of a container id that containerNode accepts. */
	private List<Node> children(String id) {
		List<Node> kids = new ArrayList<Node>();
		if (id.equals(DLNAParam.ROOT)) {
			for (String type : typesInOrder()) {
				if (isShared(type)) {
					Node node = new Node();
					node.id = rootId(type);
					node.parentId = id;
					node.title = type;
					node.childCount = subContainers(type).length;
					kids.add(node);
				}
			}
			return kids;
		}
		String type = typeOf(id);
		String[] parts = id.split(DLNAParam.SEPARATOR_FOLDER);
		if (parts.length == 1) {
			for (String sub : subContainers(type)) {
				Node node = new Node();
				node.id = id + DLNAParam.SEPARATOR_FOLDER + sub;
				node.parentId = id;
				node.title = sub;
				node.childCount = children(node.id).size();
				kids.add(node);
			}
			return kids;
		}
		String sub = parts[1];
		if (sub.equals(DLNAParam.ALL_FILES)) {
			for (Row row : loadRows(type)) {
				kids.add(itemNode(id, row));
			}
			return kids;
		}
		Map<String, String> titles = new LinkedHashMap<String, String>();
		Map<String, List<Row>> groups = groups(type, sub, titles);
		if (parts.length == 2) {
			for (Map.Entry<String, List<Row>> group : groups.entrySet()) {
				Node node = new Node();
				node.id = id + DLNAParam.SEPARATOR_FOLDER + Uri.encode(group.getKey());
				node.parentId = id;
				node.title = titles.get(group.getKey());
				node.childCount = group.getValue().size();
				kids.add(node);
			}
			return kids;
		}
		List<Row> rows = groups.get(Uri.decode(parts[2]));
		if (rows != null) {
			for (Row row : rows) {
				kids.add(itemNode(id, row));
			}
		}
		return kids;
	}

	/** The items below a container: all of its types for the root and type roots. */
	private List<Node> itemsBelow(String id) {
		List<Node> items = new ArrayList<Node>();
		String[] parts = id.split(DLNAParam.SEPARATOR_FOLDER);
		if (parts.length == 3 || (parts.length == 2 && parts[1].equals(DLNAParam.ALL_FILES))) {
			return children(id);
		}
		for (String type : typesInOrder()) {
			if (isShared(type) && (id.equals(DLNAParam.ROOT) || type.equals(typeOf(id)))) {
				items.addAll(children(rootId(type) + DLNAParam.SEPARATOR_FOLDER + DLNAParam.ALL_FILES));
			}
		}
		return items;
	}

	private static Node itemNode(String parentId, Row row) {
		Node node = new Node();
		node.id = parentId + DLNAParam.SEPARATOR_ITEM + row.id;
		node.parentId = parentId;
		node.title = row.name;
		node.row = row;
		return node;
	}

	/** Sets NumberReturned and TotalMatches and returns the escaped DIDL of the page. */
	private String page(List<Node> nodes) {
		int start = Math.max(0, mFlags.getStartIndex());
		int end = mFlags.getArgCount() > 0 ? Math.min(nodes.size(), start + mFlags.getArgCount()) : nodes.size();
		StringBuilder didl = new StringBuilder();
		for (int i = start; i < end; i++) {
			didl.append(didl(nodes.get(i)));
		}
		mTotalCount = nodes.size();
		mNumberReturned = Math.max(0, end - start);
		return escape(didl.toString());
	}

	// ---------------------------------------------------------------- DIDL-Lite

	private String didl(Node node) {
		StringBuilder xml = new StringBuilder();
		if (node.row == null) {
			xml.append("<container id=\"").append(escape(node.id)).append("\" parentID=\"")
					.append(escape(node.parentId)).append("\" restricted=\"").append(DLNAParam.RESTRICTED_DEFAULT)
					.append("\" childCount=\"").append(node.childCount).append("\">");
			xml.append(element(DLNAParam.DC_TITLE, node.title));
			xml.append(element(DLNAParam.UPnP_CLASS, CLASS_CONTAINER));
			xml.append("</container>");
			return xml.toString();
		}
		Row row = node.row;
		String base = DLNAService.get().getServer().getURL();
		// lookup finds an item by its type and row id alone: the URLs name it under its type's "all"
		// container, so no text of the media (a "thumb" in an artist) lands in them
		String urlId = rootId(row.type) + DLNAParam.SEPARATOR_FOLDER + DLNAParam.ALL_FILES + DLNAParam.SEPARATOR_ITEM + row.id;
		xml.append("<item id=\"").append(escape(node.id)).append("\" parentID=\"").append(escape(node.parentId))
				.append("\" restricted=\"").append(DLNAParam.RESTRICTED_DEFAULT).append("\">");
		xml.append(element(DLNAParam.DC_TITLE, row.name));
		xml.append(element(DLNAParam.UPnP_CLASS, classOf(row.type)));
		xml.append(element(DLNAParam.DC_DATE,
				new SimpleDateFormat(DLNAParam.DateFormat, Locale.US).format(new Date(row.date * 1000))));
		if (row.artist != null) {
			xml.append(element(DLNAParam.UPnP_ARTIST, row.artist));
		}
		if (row.album != null) {
			xml.append(element(DLNAParam.UPnP_ALBUM, row.album));
		}
		if (row.genre != null && row.genre.length() > 0) {
			xml.append(element(DLNAParam.UPnP_GENRE, row.genre));
		}
		xml.append("<res protocolInfo=\"").append(escape(protocolInfo(row.mime, profileOf(row.mime), flagsOf(row.type))))
				.append("\" size=\"").append(row.size).append("\"");
		if (!row.type.equals(DLNAParam.ROOT_IMAGES)) {
			xml.append(" duration=\"").append(duration(row.duration)).append("\"");
		}
		xml.append(">").append(escape(base + RES_PATH + urlId)).append("</res>");
		if (row.type.equals(DLNAParam.ROOT_IMAGES)) {
			xml.append("<res protocolInfo=\"").append(escape(protocolInfo(DLNAParam.MimeType.image_jpeg,
					DLNAParam.ProfileName.jpeg_small, flagsOf(row.type)))).append("\">")
					.append(escape(base + RES_PATH + urlId + DLNAParam.SEPARATOR_ITEM + DLNAParam.SEPARATOR_ITEM_SM))
					.append("</res>");
		}
		xml.append("<").append(DLNAParam.UPnP_ALBUM_ART).append(" ").append(DLNAParam.XMLNS_DLNA).append("=\"")
				.append(DLNAParam.URN_DLNA_METADATA).append("\" ").append(DLNAParam.DLNA_PROFILE_ID).append("=\"")
				.append(DLNAParam.ProfileName.jpeg_small).append("\">")
				.append(escape(base + DLNAParam.TOKEN_THUMBNAIL + RES_PATH.substring(1) + THUMB_MARK + urlId))
				.append("</").append(DLNAParam.UPnP_ALBUM_ART).append(">");
		xml.append("</item>");
		return xml.toString();
	}

	private static String element(String name, String text) {
		return "<" + name + ">" + escape(text) + "</" + name + ">";
	}

	static String escape(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String protocolInfo(String mime, String profile, String flags) {
		String pn = profile == null ? "" : "DLNA.ORG_PN=" + profile + ";";
		return "http-get:*:" + mime + ":" + pn + "DLNA.ORG_OP=01;DLNA.ORG_FLAGS=" + flags;
	}

	private static String duration(long millis) {
		return String.format(Locale.US, "%d:%02d:%02d.%03d", millis / 3600000, (millis / 60000) % 60,
				(millis / 1000) % 60, millis % 1000);
	}

	private static String classOf(String type) {
		if (type.equals(DLNAParam.ROOT_IMAGES)) {
			return CLASS_PHOTO;
		} else if (type.equals(DLNAParam.ROOT_AUDIO)) {
			return CLASS_MUSIC;
		}
		return CLASS_VIDEO;
	}

	private static String flagsOf(String type) {
		return type.equals(DLNAParam.ROOT_IMAGES) ? DLNAParam.ProfileName.zeor_D_zero : AV_FLAGS;
	}

	/** The DLNA profile of a MIME type; null where DLNA names none. */
	private static String profileOf(String mime) {
		if (mime == null) {
			return null;
		}
		if (mime.equals(DLNAParam.MimeType.image_jpeg)) {
			return DLNAParam.ProfileName.jpeg_large;
		} else if (mime.indexOf(DLNAParam.MimeType.audio) >= 0 && mime.indexOf(DLNAParam.MimeType.mpeg) >= 0) {
			return DLNAParam.ProfileName.mp3;
		} else if (mime.indexOf(DLNAParam.MimeType.audio) >= 0
				&& (mime.indexOf(DLNAParam.MimeType.mp4) >= 0 || mime.indexOf(DLNAParam.MimeType.three_gpp) >= 0)) {
			return DLNAParam.ProfileName.aac_iso_320;
		} else if (mime.indexOf(DLNAParam.MimeType.video) >= 0 && mime.indexOf(DLNAParam.MimeType.mpeg) >= 0) {
			return DLNAParam.ProfileName.mpeg_ps_ntsc;
		} else if (mime.indexOf(DLNAParam.MimeType.video) >= 0
				&& (mime.indexOf(DLNAParam.MimeType.mp4) >= 0 || mime.indexOf(DLNAParam.MimeType.three_gpp) >= 0)) {
			return DLNAParam.ProfileName.avc_mp4_bl_cif15_aac_520;
		}
		return null;
	}

	// ---------------------------------------------------------------- the database

	private static Uri contentUri(String type) {
		if (type.equals(DLNAParam.ROOT_VIDEO)) {
			return DlnaStore.VideoDlnaColumns.CONTENT_URI;
		} else if (type.equals(DLNAParam.ROOT_AUDIO)) {
			return DlnaStore.AudioDlnaColumns.CONTENT_URI;
		}
		return DlnaStore.ImagesDlnaColumns.CONTENT_URI;
	}

	/**
	 * The shared rows of a type in _id order: none while the type's share setting is off. Read
	 * once per Browse, Search or item lookup.
	 */
	private List<Row> loadRows(String type) {
		List<Row> rows = new ArrayList<Row>();
		if (type == null || !isShared(type)) {
			return rows;
		}
		if (mRows.containsKey(type)) {
			return mRows.get(type);
		}
		mRows.put(type, rows);
		ContentResolver resolver = DLNAService.get().getContentResolver();
		Cursor c = resolver.query(contentUri(type), null, DlnaStore.BaseDlnaColumns.BUCKET_SHARE + "<>?",
				new String[] { String.valueOf(DlnaStore.BUCKET_UNSHARE) }, DlnaStore.BaseDlnaColumns._ID);
		if (c == null) {
			return rows;
		}
		try {
			while (c.moveToNext()) {
				Row row = new Row();
				row.type = type;
				row.id = c.getLong(c.getColumnIndexOrThrow(DlnaStore.BaseDlnaColumns._ID));
				row.path = text(c, DlnaStore.BaseDlnaColumns.DATA);
				row.name = text(c, DlnaStore.BaseDlnaColumns.DISPLAY_NAME);
				row.mime = text(c, DlnaStore.BaseDlnaColumns.MIME_TYPE);
				row.size = number(c, DlnaStore.BaseDlnaColumns.SIZE);
				row.date = number(c, DlnaStore.BaseDlnaColumns.DATE_MODIFIED);
				row.duration = number(c, DlnaStore.AudioDlnaColumns.DURATION);
				row.bucketId = text(c, DlnaStore.ImagesDlnaColumns.BUCKET_ID);
				row.bucketName = text(c, DlnaStore.ImagesDlnaColumns.BUCKET_DISPLAY_NAME);
				row.albumId = text(c, DlnaStore.AudioDlnaColumns.ALBUM_ID);
				row.album = text(c, DlnaStore.AudioDlnaColumns.ALBUM_DISPLAY_NAME);
				row.artist = text(c, DlnaStore.AudioDlnaColumns.ARTIST_DISPLAY_NAME);
				row.genre = text(c, DlnaStore.AudioDlnaColumns.GENRES_DISPLAY_NAME);
				row.timeline = text(c, DlnaStore.ImagesDlnaColumns.TIMELINE_DISPLAY_NAME);
				rows.add(row);
			}
		} finally {
			c.close();
		}
		return rows;
	}

	private static String text(Cursor c, String column) {
		int index = c.getColumnIndex(column);
		return index < 0 ? null : c.getString(index);
	}

	private static long number(Cursor c, String column) {
		int index = c.getColumnIndex(column);
		return index < 0 ? 0 : c.getLong(index);
	}

	private Row findRow(String type, String rowId) {
		for (Row row : loadRows(type)) {
			if (String.valueOf(row.id).equals(rowId)) {
				return row;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- pictures

	/** The JPEG_SM copy of an image row, made once in the app's data folder; null on failure. */
	private String makeSmallJpeg(Row row) {
		File small = new File(DLNAParam.JpegSMDirectory + DLNAParam.JpegSMFileStart + row.id + DLNAParam.JpegSMFileEnd);
		if (small.exists() && small.lastModified() >= new File(row.path).lastModified()) {
			return small.getPath();
		}
		Bitmap source = Util.decodeSampledBitmapFromUri(row.path, DLNAService.get(), SM_WIDTH, SM_HEIGHT);
		if (source == null) {
			return null;
		}
		Bitmap scaled = scale(source, SM_WIDTH, SM_HEIGHT);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(small);
			scaled.compress(Bitmap.CompressFormat.JPEG, 85, out);
			return small.getPath();
		} catch (IOException e) {
			Log.w(TAG, "can't write " + small + ": " + e);
			return null;
		} finally {
			scaled.recycle();
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** The bitmap scaled to fit within width x height, keeping its aspect. */
	private static Bitmap scale(Bitmap source, int width, int height) {
		float factor = Math.min(1f, Math.min((float) width / source.getWidth(), (float) height / source.getHeight()));
		if (factor >= 1f) {
			return source;
		}
		return Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * factor)),
				Math.max(1, Math.round(source.getHeight() * factor)), true);
	}

	/** Reads at most a given number of bytes of a stream. */
	private static class LimitedInputStream extends FilterInputStream {
		private long mRemaining;

		LimitedInputStream(InputStream in, long limit) {
			super(in);
			mRemaining = limit;
		}

		@Override
		public int read() throws IOException {
			if (mRemaining <= 0) {
				return -1;
			}
			int b = super.read();
			if (b >= 0) {
				mRemaining--;
			}
			return b;
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			if (mRemaining <= 0) {
				return -1;
			}
			int n = super.read(buffer, offset, (int) Math.min(length, mRemaining));
			if (n > 0) {
				mRemaining -= n;
			}
			return n;
		}

		@Override
		public int available() throws IOException {
			return (int) Math.min(mRemaining, super.available());
		}
	}

	// ---------------------------------------------------------------- search criteria

	/**
	 * A UPnP search expression over an item's class, title, artist, album and genre: relations
	 * with =, !=, contains, doesNotContain, derivedfrom and exists, joined by and / or and grouped
	 * in parentheses; "*" matches everything.
	 */
	private static class Criteria {
		private final List<String> mTokens = new ArrayList<String>();
		private int mPos;
		private Row mRow;

		Criteria(String criteria) {
			// the criteria come XML-escaped in the SOAP body
			String text = criteria == null ? Syntax.ASTERISK : criteria.trim().replace("&quot;", Syntax.dQuote)
					.replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
			int i = 0;
			while (i < text.length()) {
				char c = text.charAt(i);
				if (Character.isWhitespace(c)) {
					i++;
				} else if (c == '(' || c == ')') {
					mTokens.add(String.valueOf(c));
					i++;
				} else if (c == '"') {
					StringBuilder value = new StringBuilder(Syntax.dQuote);
					i++;
					while (i < text.length() && text.charAt(i) != '"') {
						if (text.charAt(i) == '\\' && i + 1 < text.length()) {
							i++;
						}
						value.append(text.charAt(i++));
					}
					if (i >= text.length()) {
						throw new IllegalArgumentException("unterminated value");
					}
					i++;
					mTokens.add(value.toString());
				} else {
					int start = i;
					while (i < text.length() && !Character.isWhitespace(text.charAt(i))
							&& "()\"".indexOf(text.charAt(i)) < 0) {
						i++;
					}
					mTokens.add(text.substring(start, i));
				}
			}
		}

		boolean matches(Row row) {
			mRow = row;
			mPos = 0;
			if (mTokens.size() == 1 && mTokens.get(0).equals(Syntax.ASTERISK)) {
				return true;
			}
			boolean result = orExpression();
			if (mPos != mTokens.size()) {
				throw new IllegalArgumentException("unexpected " + mTokens.get(mPos));
			}
			return result;
		}

		private String next() {
			if (mPos >= mTokens.size()) {
				throw new IllegalArgumentException("incomplete");
			}
			return mTokens.get(mPos++);
		}

		private boolean peek(String word) {
			return mPos < mTokens.size() && mTokens.get(mPos).equalsIgnoreCase(word);
		}

		private boolean orExpression() {
			boolean result = andExpression();
			while (peek(Syntax.or)) {
				mPos++;
				result |= andExpression();
			}
			return result;
		}

		private boolean andExpression() {
			boolean result = relation();
			while (peek(Syntax.and)) {
				mPos++;
				result &= relation();
			}
			return result;
		}

		private boolean relation() {
			if (peek(Syntax.parenthesesLeft)) {
				mPos++;
				boolean result = orExpression();
				if (!next().equals(Syntax.parenthesesRight)) {
					throw new IllegalArgumentException("missing )");
				}
				return result;
			}
			String property = next();
			String operator = next();
			String operand = next();
			String actual = property(property);
			if (operator.equalsIgnoreCase(Syntax.exists)) {
				return (actual != null) == operand.equalsIgnoreCase(Syntax.TRUE);
			}
			if (!operand.startsWith(Syntax.dQuote)) {
				throw new IllegalArgumentException("value expected after " + operator);
			}
			String value = operand.substring(1).toLowerCase(Locale.US);
			String have = actual == null ? null : actual.toLowerCase(Locale.US);
			if (operator.equals(Syntax.relOp_EQUAL)) {
				return value.equals(have);
			} else if (operator.equals(Syntax.relOp_NOT_EQUAL)) {
				return !value.equals(have);
			} else if (operator.equalsIgnoreCase(Syntax.contains)) {
				return have != null && have.contains(value);
			} else if (operator.equalsIgnoreCase(Syntax.doesNotContain)) {
				return have == null || !have.contains(value);
			} else if (operator.equalsIgnoreCase(Syntax.derivedfrom)) {
				return have != null && have.startsWith(value);
			}
			throw new IllegalArgumentException("unsupported operator " + operator);
		}

		private String property(String name) {
			if (name.equals(DLNAParam.UPnP_CLASS)) {
				return classOf(mRow.type);
			} else if (name.equals(DLNAParam.DC_TITLE)) {
				return mRow.name;
			} else if (name.equals(DLNAParam.UPnP_ARTIST)) {
				return mRow.artist;
			} else if (name.equals(DLNAParam.UPnP_ALBUM)) {
				return mRow.album;
			} else if (name.equals(DLNAParam.UPnP_GENRE)) {
				return mRow.genre;
			}
			return null;
		}
	}
}
