/*
 * Drives the DLNA content provider through an Android ContentResolver. It inserts image rows into
 * two folders and audio rows into two albums, then checks per-row and folder queries, the derived
 * month column, the limit parameter, updates, MIME types and deletes. The two tests share only the
 * resolver field. Within the first test the order of steps matters, because each update and delete
 * count depends on the rows that earlier steps left behind.
 */
package mk.app.service.dlna.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** The content provider API on media, folder and album URIs. */
@RunWith(RobolectricTestRunner.class)
public class DlnaContentProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Builds one shared image row (bucket_share 1). The bucket id and the bucket name are both the
     * given folder string, and the file path and display name are built from the id.
     */
    private static ContentValues image(long id, String bucket, long modified) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("_data", "/sdcard/" + bucket + "/" + id + ".jpg");
        values.put("_display_name", id + ".jpg");
        values.put("mime_type", "image/jpeg");
        values.put("date_modified", modified);
        values.put("bucket_id", bucket);
        values.put("bucket_display_name", bucket);
        values.put("bucket_share", 1);
        return values;
    }

    @Test
    public void queriesInsertsUpdatesAndDeletesMediaFoldersAndAlbums() {
        // Inserting with an explicit _id hands back the content URI with that id appended, so row
        // 5 keeps the id it was given.
        Uri first = resolver.insert(DlnaStore.ImagesDlnaColumns.CONTENT_URI, image(5, "100", 0));
        assertEquals(ContentUris.withAppendedId(DlnaStore.ImagesDlnaColumns.CONTENT_URI, 5), first);
        // The modified time is in seconds. Thirty years of 365 days end seven leap days short of
        // 2000, on 25 December 1999, and 40 more days land on 3 February 2000, which the timeline
        // column shows as 2000-02.
        resolver.insert(DlnaStore.ImagesDlnaColumns.CONTENT_URI, image(6, "100", 86400L * 365 * 30 + 86400 * 40));
        resolver.insert(DlnaStore.ImagesDlnaColumns.CONTENT_URI, image(7, "200", 0));

        // A modified time of 0 yields the store's unknown marker as the timeline name, not a month
        // in 1970.
        try (Cursor c = resolver.query(first, new String[] { "timeline_display_name" }, null, null, null)) {
            c.moveToFirst();
            assertEquals(DlnaStore.UNKNOWN, c.getString(0));
        }
        try (Cursor c = resolver.query(ContentUris.withAppendedId(DlnaStore.ImagesDlnaColumns.CONTENT_URI, 6),
                new String[] { "timeline_display_name" }, null, null, null)) {
            c.moveToFirst();
            assertEquals("2000-02", c.getString(0));
        }
        // Folders are grouped by bucket, so buckets 100 and 200 give two rows although there are
        // three images.
        try (Cursor folders = resolver.query(DlnaStore.ImagesDlnaColumns.BUCKET_URI, null, null, null, null)) {
            assertEquals(2, folders.getCount());
        }
        // The limit query parameter caps the row count, here to 1 of the 3 rows.
        Uri limited = DlnaStore.ImagesDlnaColumns.CONTENT_URI.buildUpon().appendQueryParameter("limit", "1").build();
        try (Cursor c = resolver.query(limited, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }

        ContentValues unshare = new ContentValues();
        unshare.put("bucket_share", 0);
        // Rows 5 and 6 sit in bucket 100, so the update counts two.
        assertEquals(2, resolver.update(DlnaStore.ImagesDlnaColumns.CONTENT_URI, unshare, "bucket_id=?", new String[] { "100" }));
        // Row 5 was unshared just above, so the selection bucket_share=1 matches nothing on its
        // URI and the count is 0.
        assertEquals(0, resolver.update(first, unshare, "bucket_share=?", new String[] { "1" }));
        try {
            resolver.update(DlnaStore.ImagesDlnaColumns.BUCKET_URI, unshare, null, null);
            fail("a folder URI takes no update");
        } catch (UnsupportedOperationException expected) {
        }

        assertEquals("image/jpeg", resolver.getType(first));
        assertEquals(DlnaStore.ImagesDlnaColumns.CONTENT_TYPE, resolver.getType(DlnaStore.ImagesDlnaColumns.BUCKET_URI));
        assertEquals(DlnaStore.AudioDlnaColumns.CONTENT_TYPE, resolver.getType(DlnaStore.AudioDlnaColumns.BUCKET_URI));
        assertEquals(DlnaStore.VideoDlnaColumns.CONTENT_TYPE, resolver.getType(DlnaStore.VideoDlnaColumns.CONTENT_URI));
        try {
            // No video row with id 9 exists, and the type lookup throws rather than returning a
            // type.
            resolver.getType(ContentUris.withAppendedId(DlnaStore.VideoDlnaColumns.CONTENT_URI, 9));
            fail("no type for a missing row");
        } catch (IllegalStateException expected) {
        }

        assertEquals(1, resolver.delete(first, null, null));
        // After row 5 is gone, rows 6 and 7 remain for the table-wide delete.
        assertEquals(2, resolver.delete(DlnaStore.ImagesDlnaColumns.CONTENT_URI, null, null));
    }

    @Test
    public void groupsAudioByAlbum() {
        // Songs 1 and 2 go to album 1 named A, and song 3 goes to album 2 named B.
        for (int i = 1; i <= 3; i++) {
            ContentValues song = new ContentValues();
            song.put("_data", "/sdcard/Music/" + i + ".mp3");
            song.put("album_id", i == 3 ? 2 : 1);
            song.put("album_display_name", i == 3 ? "B" : "A");
            song.put("bucket_share", 1);
            resolver.insert(DlnaStore.AudioDlnaColumns.CONTENT_URI, song);
        }
        // The album URI yields one row per album, so three songs give two rows.
        try (Cursor albums = resolver.query(DlnaStore.AudioDlnaColumns.BUCKET_URI, null, null, null, "album_id")) {
            assertEquals(2, albums.getCount());
        }
        try {
            resolver.insert(DlnaStore.AudioDlnaColumns.BUCKET_URI, new ContentValues());
            fail("an album URI takes no insert");
        } catch (UnsupportedOperationException expected) {
        }
    }
}
