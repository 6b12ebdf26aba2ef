/*
 * Host stand-in for Android's system media store (authority "media"), which Robolectric lacks:
 * the images, audio and video tables and the audio genres are built from the real files under
 * one folder at each query, and the query runs on them in an in-memory SQLite database.
 * Ids are given by path and stay the same across queries; rows come in _id order.
 */
package androidhost;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.CursorWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Each query builds a new in-memory database through build(), runs the selection on one table and
 * closes that database when the returned cursor closes, so the static sIds and sAlbumIds maps are
 * what keep ids the same between builds.
 */
public class MediaStoreStandIn extends ContentProvider {
    public static final String AUTHORITY = "media";

    private static final String[][] MIME_TYPES = {
            { "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" }, { "png", "image/png" }, { "gif", "image/gif" },
            { "bmp", "image/bmp" }, { "webp", "image/webp" },
            { "mp3", "audio/mpeg" }, { "m4a", "audio/mp4" }, { "aac", "audio/aac" }, { "ogg", "audio/ogg" },
            { "wav", "audio/x-wav" }, { "flac", "audio/flac" },
            { "mp4", "video/mp4" }, { "3gp", "video/3gpp" }, { "mkv", "video/x-matroska" },
            { "webm", "video/webm" }, { "avi", "video/avi" }, { "mpg", "video/mpeg" }, { "mpeg", "video/mpeg" } };

    private static File sRoot;
    private static final Map<String, Long> sIds = new HashMap<>();
    private static final Map<String, Long> sAlbumIds = new HashMap<>();

    /** Serves the files under root as the media store of the running Robolectric application. */
    public static MediaStoreStandIn install(File root) {
        sRoot = root;
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 3) {
            return null;
        }
        String table = segments.get(1);
        if (!Arrays.asList("images", "audio", "video").contains(table)) {
            return null;
        }
        final SQLiteDatabase db = build();
        String where = selection;
        if (table.equals("audio") && segments.size() == 5 && segments.get(4).equals("genres")) {
            table = "genres";
            where = and("audio_id=" + Long.parseLong(segments.get(3)), selection);
        } else if (segments.size() == 4) {
            where = and("_id=" + Long.parseLong(segments.get(3)), selection);
        }
        Cursor c = db.query(table, projection, where, selectionArgs, null, null, sortOrder == null ? "_id" : sortOrder);
        return new CursorWrapper(c) {
            @Override
            public void close() {
                super.close();
                db.close();
            }
        };
    }

    private static String and(String clause, String selection) {
        return selection == null || selection.isEmpty() ? clause : clause + " AND (" + selection + ")";
    }

    /** The tables as they stand in the folder now. */
    private static synchronized SQLiteDatabase build() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        String common = "_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER, _display_name TEXT, title TEXT,"
                + " mime_type TEXT, date_added INTEGER, date_modified INTEGER, bucket_id TEXT,"
                + " bucket_display_name TEXT, album TEXT, album_id INTEGER, artist TEXT, duration INTEGER";
        for (String table : new String[] { "images", "audio", "video" }) {
            db.execSQL("CREATE TABLE " + table + " (" + common + ")");
        }
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER, name TEXT)");
        List<File> files = new ArrayList<>();
        collect(sRoot, files);
        for (File file : files) {
            String mime = mimeType(file);
            if (mime == null) {
                continue;
            }
            String table = mime.startsWith("image/") ? "images" : mime.startsWith("audio/") ? "audio" : "video";
            Map<String, String> tags = table.equals("images") ? new HashMap<>() : id3Tags(file);
            File folder = file.getParentFile();
            String album = tags.containsKey("TALB") ? tags.get("TALB") : folder.getName();
            ContentValues row = new ContentValues();
            row.put("_id", idOf(sIds, file.getAbsolutePath()));
            row.put("_data", file.getAbsolutePath());
            row.put("_size", file.length());
            row.put("_display_name", file.getName());
            row.put("title", tags.containsKey("TIT2") ? tags.get("TIT2") : baseName(file));
            row.put("mime_type", mime);
            // date_added takes the file's modification time here, whereas Android's media store
            // records the time the item was added to the store.
            row.put("date_added", file.lastModified() / 1000);
            row.put("date_modified", file.lastModified() / 1000);
            row.put("bucket_id", String.valueOf(folder.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode() & 0x7fffffff));
            row.put("bucket_display_name", folder.getName());
            if (!table.equals("images")) {
                row.put("album", album);
                row.put("album_id", idOf(sAlbumIds, album));
                row.put("artist", tags.containsKey("TPE1") ? tags.get("TPE1") : MediaStore.UNKNOWN_STRING);
                // Duration comes only from an ID3 TLEN frame, so audio without one and every video
                // get 0, unlike Android's media store, which reads the duration from the media
                // itself.
                row.put("duration", tags.containsKey("TLEN") ? Long.parseLong(tags.get("TLEN").trim()) : 0);
            }
            long id = db.insert(table, null, row);
            if (tags.containsKey("TCON")) {
                ContentValues genre = new ContentValues();
                genre.put("audio_id", id);
                genre.put("name", tags.get("TCON"));
                db.insert("genres", null, genre);
            }
        }
        return db;
    }

    private static long idOf(Map<String, Long> ids, String key) {
        Long id = ids.get(key);
        if (id == null) {
            id = (long) ids.size() + 1;
            ids.put(key, id);
        }
        return id;
    }

    private static void collect(File folder, List<File> files) {
        File[] entries = folder == null ? null : folder.listFiles();
        if (entries == null) {
            return;
        }
        Arrays.sort(entries);
        for (File entry : entries) {
            if (entry.isDirectory()) {
                collect(entry, files);
            } else {
                files.add(entry);
            }
        }
    }

    private static String baseName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String mimeType(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        String extension = name.substring(name.lastIndexOf('.') + 1);
        for (String[] type : MIME_TYPES) {
            if (type[0].equals(extension)) {
                return type[1];
            }
        }
        return null;
    }

    /**
     * The text frames of an ID3v2.3 or v2.4 tag at the start of the file (title, album, artist,
     * genre, length); none for a file without one.
     */
    static Map<String, String> id3Tags(File file) {
        Map<String, String> tags = new HashMap<>();
        try (InputStream in = new FileInputStream(file)) {
            byte[] header = in.readNBytes(10);
            if (header.length < 10 || header[0] != 'I' || header[1] != 'D' || header[2] != '3'
                    || (header[3] != 3 && header[3] != 4)) {
                return tags;
            }
            byte[] tag = in.readNBytes(syncSafe(header, 6));
            int pos = 0;
            while (pos + 10 <= tag.length && tag[pos] != 0) {
                String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
                int size = header[3] == 4 ? syncSafe(tag, pos + 4)
                        : ((tag[pos + 4] & 0xff) << 24) | ((tag[pos + 5] & 0xff) << 16)
                                | ((tag[pos + 6] & 0xff) << 8) | (tag[pos + 7] & 0xff);
                pos += 10;
                if (size <= 0 || pos + size > tag.length) {
                    break;
                }
                if (id.startsWith("T")) {
                    tags.put(id, text(tag, pos, size));
                }
                pos += size;
            }
        } catch (IOException e) {
            // no tags
        }
        return tags;
    }

    private static int syncSafe(byte[] b, int at) {
        return ((b[at] & 0x7f) << 21) | ((b[at + 1] & 0x7f) << 14) | ((b[at + 2] & 0x7f) << 7) | (b[at + 3] & 0x7f);
    }

    private static String text(byte[] frame, int at, int size) {
        int encoding = frame[at];
        String text;
        if (encoding == 1) {
            text = new String(frame, at + 1, size - 1, StandardCharsets.UTF_16);
        } else if (encoding == 2) {
            text = new String(frame, at + 1, size - 1, StandardCharsets.UTF_16BE);
        } else if (encoding == 3) {
            text = new String(frame, at + 1, size - 1, StandardCharsets.UTF_8);
        } else {
            text = new String(frame, at + 1, size - 1, StandardCharsets.ISO_8859_1);
        }
        int end = text.indexOf('\0');
        return end >= 0 ? text.substring(0, end) : text;
    }

    /** The row's file, opened read-only as the media store opens it for a reader. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[] { "_data" }, null, null, null)) {
            if (c == null || !c.moveToFirst()) {
                throw new FileNotFoundException("no media row " + uri);
            }
            // The mode argument is ignored and the file always opens read-only, unlike Android's
            // media store, which opens in the requested mode for callers allowed to write.
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub, unlike Android's media store, which reports a MIME type for
        // its URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Android's media store accepts inserts, deletes and updates; this stub throws for each of
        // them.
        throw new UnsupportedOperationException("the media store is read from its folder");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the media store is read from its folder");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the media store is read from its folder");
    }
}
