/*
 * Tests ShareContentFolderActivity against rows inserted straight into DlnaStore. The images fill
 * two buckets: "100" Camera with two shared rows and "200" Private with one unshared row. The
 * music is two shared songs, each on its own album. open starts the screen with an
 * extra_command_type (1 shows photo folders, 2 albums), polls until the list has rows, then
 * creates the row views so rows() can read text and checked state. Writes are detected by counting
 * ContentResolver notifications on the images Uri and rows with bucket_share=1.
 */
package mk.app.service.dlna.setting;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

import mk.app.service.dlna.Harness;
import mk.app.service.dlna.provider.DlnaStore;
import mk.app.service.dlna.services.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The folder screen of a media type: folders (albums for music) with their share state. */
@RunWith(RobolectricTestRunner.class)
public class ShareContentFolderActivityTest {
    /**
     * One resolver serves the inserts in setUp, the share counts, and the notification records
     * that imageUpdates reads.
     */
    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Camera gets two shared images and Private one unshared, so the shared count starts at 2
        // and only Private differs under select all.
        addImage(1, "100", "Camera", 1);
        addImage(2, "100", "Camera", 1);
        addImage(3, "200", "Private", 0);
        for (int i = 1; i <= 2; i++) {
            ContentValues song = new ContentValues();
            song.put("_data", "/sdcard/Music/" + i + ".mp3");
            song.put("album_id", i);
            song.put("album_display_name", i == 1 ? "First Album" : "Second Album");
            song.put("bucket_share", 1);
            resolver.insert(DlnaStore.AudioDlnaColumns.CONTENT_URI, song);
        }
    }

    private void addImage(long id, String bucket, String name, int share) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("_data", "/sdcard/" + name + "/" + id + ".jpg");
        // Each image gets its own date: ids 1, 2 and 3 give 1000, 2000 and 3000.
        values.put("date_modified", 1000L * id);
        values.put("bucket_id", bucket);
        values.put("bucket_display_name", name);
        values.put("bucket_share", share);
        resolver.insert(DlnaStore.ImagesDlnaColumns.CONTENT_URI, values);
    }

    private ShareContentFolderActivity open(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareContentFolderActivity.class);
        intent.putExtra("extra_command_type", type);
        ShareContentFolderActivity activity = Robolectric.buildActivity(ShareContentFolderActivity.class, intent).setup().get();
        // The list is polled until its adapter has rows; populateItems then creates the child
        // views that getChildAt reads in rows().
        waitUntil(() -> activity.getListView().getAdapter().getCount() > 0);
        shadowOf(activity.getListView()).populateItems();
        return activity;
    }

    private static void waitUntil(java.util.function.BooleanSupplier condition) {
        // Up to 200 rounds of idling the main looper and sleeping 25 ms, about 5 seconds plus idle
        // time, followed by one last check before failing with "timed out". An interrupt becomes
        // an IllegalStateException.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Harness.idleMain();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        if (!condition.getAsBoolean()) {
            fail("timed out");
        }
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckedTextView row = (CheckedTextView) list.getChildAt(i);
            // Each row becomes its text plus " [x]" or " [ ]" from the list's checked state at
            // that position, for example "Camera [x]".
            rows.add(row.getText() + (list.isItemChecked(i) ? " [x]" : " [ ]"));
        }
        return rows;
    }

    private static double luminance(int color) {
        // Weighted RGB luminance scaled to 0..1: white gives 1.0, black 0.0.
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
    }

    private int imageUpdates() {
        int updates = 0;
        for (ShadowContentResolver.NotifiedUri notified : shadowOf(resolver).getNotifiedUris()) {
            // Only notifications on exactly the images content Uri are counted; a notification on
            // a child Uri of it does not match equals.
            updates += notified.uri.equals(DlnaStore.ImagesDlnaColumns.CONTENT_URI) ? 1 : 0;
        }
        return updates;
    }

    @Test
    public void listsFoldersAndAlbumsWithTheirShareState() {
        ShareContentFolderActivity photos = open(1);
        assertEquals("Shared photo folders",
                ((TextView) photos.findViewById(R.id.tvDlnaShareVideoFolderTitle)).getText().toString());
        assertEquals(List.of("Camera [x]", "Private [ ]"), rows(photos.getListView()));
        // Select all starts unchecked because Private is not shared; for music both albums are
        // shared, so it starts checked.
        assertFalse(((ListView) photos.findViewById(R.id.lvSelectAllFolder)).isItemChecked(0));
        // the rows' text stands out from the screen's background
        TypedArray screen = photos.getTheme().obtainStyledAttributes(new int[] { android.R.attr.colorBackground });
        int background = screen.getColor(0, 0);
        screen.recycle();
        int text = ((CheckedTextView) photos.getListView().getChildAt(0)).getCurrentTextColor();
        // Text and background luminance must differ by more than 0.4 on the 0..1 scale.
        assertTrue(Math.abs(luminance(text) - luminance(background)) > 0.4);

        ShareContentFolderActivity music = open(2);
        assertEquals(List.of("First Album [x]", "Second Album [x]"), rows(music.getListView()));
        assertTrue(((ListView) music.findViewById(R.id.lvSelectAllFolder)).isItemChecked(0));
    }

    @Test
    public void selectAllThenOkWritesOnlyTheChangedFolders() {
        ShareContentFolderActivity activity = open(1);
        ListView all = activity.findViewById(R.id.lvSelectAllFolder);
        shadowOf(all).populateItems();
        // Clicking select all checks Private as well. OK then finishes with RESULT_OK and raises
        // the shared count from 2 to 3, with exactly one images notification, matching the single
        // folder whose state changed.
        shadowOf(all).performItemClick(0);
        assertEquals(List.of("Camera [x]", "Private [x]"), rows(activity.getListView()));

        int before = imageUpdates();
        activity.findViewById(R.id.ButtonOk).performClick();
        // Finishing after OK is waited for rather than checked at once.
        waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(3, countShared());
        assertEquals(1, imageUpdates() - before);
    }

    @Test
    public void cancelWritesNothing() {
        ShareContentFolderActivity activity = open(1);
        // Clicking row 0 unchecks Camera on screen only. Cancel finishes at once with
        // RESULT_CANCELED, the shared count stays at 2, and no images notification is added.
        shadowOf(activity.getListView()).performItemClick(0);
        assertEquals(List.of("Camera [ ]", "Private [ ]"), rows(activity.getListView()));
        int before = imageUpdates();
        activity.findViewById(R.id.ButtonCancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(2, countShared());
        assertEquals(before, imageUpdates());
    }

    private int countShared() {
        // Counts the image rows with bucket_share=1 straight from the provider; the cursor is
        // closed by try-with-resources.
        try (android.database.Cursor c = resolver.query(DlnaStore.ImagesDlnaColumns.CONTENT_URI, null,
                "bucket_share=1", null, null)) {
            return c.getCount();
        }
    }
}
