/*
 * Runs the media sync service over real files written into a temporary folder and checks that the
 * app's image, audio and video tables follow them. Files are created, changed or deleted, and a
 * sync is then set off by a service start, a media store change notification or a scanner-finished
 * broadcast. The test polls the provider until the tables match. Before each new trigger it waits
 * until the service's last task of that type is idle, since a request made while one runs is
 * dropped. The boot test checks that the boot receiver asks for a silent sync.
 */
package mk.app.service.dlna.provider;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.List;

import mk.app.service.dlna.Harness;
import mk.app.service.dlna.util.MediaSyncTask;
import mk.app.service.dlna.util.SystemStateReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MediaSyncService copies the system media store (the stand-in over real files) into the app's database. */
@RunWith(RobolectricTestRunner.class)
public class MediaSyncTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Harness harness;

    @Before
    public void setUp() throws IOException {
        harness = new Harness(tmp.newFolder("media"));
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    /**
     * The host is pumped right after the start so the command reaches the service before the
     * caller begins to wait, the same order the boot test follows by hand.
     */
    private void startSync(Intent command) {
        harness.app.startService(command);
        harness.host.pump();
    }

    /**
     * Looks up an image row by display name and returns its stored size, or -1 when no row has
     * that name. The later steps use -1 as proof that a row is gone.
     */
    private long sizeOf(String name) {
        try (Cursor c = harness.app.getContentResolver().query(DlnaStore.ImagesDlnaColumns.CONTENT_URI,
                new String[] { "_size" }, "_display_name=?", new String[] { name }, null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /** A sync asked for while the last one of its type still runs is dropped: wait for it to end. */
    private void waitForIdle(String task) {
        harness.waitFor(() -> {
            // The task is read from the service's private field whose name is passed in, such as
            // mImageSyncTask. A null field means no sync of that type has been made yet.
            MediaSyncTask last = (MediaSyncTask) Harness.field(harness.host.get(MediaSyncService.class), task);
            return last == null || !(last.isRunning() || last.isStatusRunning());
        }, task + " to end");
    }

    @Test
    public void insertsNewUpdatesChangedAndDeletesRemovedMediaWithProgress() throws IOException {
        File a = Harness.writeJpeg(new File(harness.media, "Camera/a.jpg"), 40, 30);
        Harness.writeJpeg(new File(harness.media, "Camera/b.jpg"), 40, 30);
        File c = Harness.writeJpeg(new File(harness.media, "Camera/c.jpg"), 40, 30);
        Harness.writeMp3(new File(harness.media, "Music/song.mp3"), "Song", "Album", "Artist", "Pop");
        Harness.writeBytes(new File(harness.media, "Movies/clip.mp4"), 3000, 1);

        startSync(new Intent(harness.app, MediaSyncService.class));
        // The audio row must carry the album, artist and genre tags written into the MP3, and the
        // clip must land in a bucket named after its Movies folder.
        harness.waitFor(() -> harness.count(DlnaStore.ImagesDlnaColumns.CONTENT_URI, null) == 3
                && harness.count(DlnaStore.AudioDlnaColumns.CONTENT_URI, "album_display_name='Album'"
                        + " AND artist_display_name='Artist' AND genres_display_name='Pop'") == 1
                && harness.count(DlnaStore.VideoDlnaColumns.CONTENT_URI, "bucket_display_name='Movies'") == 1,
                "the first sync");
        boolean rowProgress = false;
        // The or-assignment keeps the flag true once any recorded broadcast is an image progress
        // report counting the three pictures, whatever came after it.
        for (Intent progress : shadowOf(harness.app).getBroadcastIntents()) {
            rowProgress |= MediaSyncTask.ACTION_PROGRESS.equals(progress.getAction())
                    && progress.getIntExtra(MediaSyncTask.EXTRA_COMMAND_TYPE, 0) == MediaSyncTask.TYPE_IMAGE_DLNA
                    && progress.getIntExtra(MediaSyncTask.EXTRA_PROGRESS_FILES, 0) == 3;
        }
        assertTrue("no progress broadcast", rowProgress);

        // a changed and a removed picture, noticed through the media store's change notification
        waitForIdle("mImageSyncTask");
        Harness.writeJpeg(a, 200, 150);
        // Pushing the modified time 5 seconds ahead keeps the rewritten file's time apart from the
        // one stored for it, even if the rewrite fell within the same second as the first write.
        a.setLastModified(a.lastModified() + 5000);
        assertTrue(c.delete());
        harness.app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        // The wait ends once c's row is gone, leaving 2, and a's stored size equals the rewritten
        // file's new length.
        harness.waitFor(() -> harness.count(DlnaStore.ImagesDlnaColumns.CONTENT_URI, null) == 2
                && sizeOf("a.jpg") == a.length(), "the changed and removed pictures");

        // a new picture, noticed when the media scanner finishes
        waitForIdle("mImageSyncTask");
        Harness.writeJpeg(new File(harness.media, "Camera/d.jpg"), 40, 30);
        harness.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(harness.media)));
        harness.waitFor(() -> sizeOf("d.jpg") > 0, "the new picture");
        // a, b and the new d make three rows.
        assertEquals(3, harness.count(DlnaStore.ImagesDlnaColumns.CONTENT_URI, null));

        // a start command for one type, once the syncs that the scanner started are over
        harness.waitFor(() -> harness.finishedSyncs(MediaSyncTask.TYPE_VIDEO_DLNA) == 2, "the scanner's video sync");
        waitForIdle("mVideoSyncTask");
        Harness.writeBytes(new File(harness.media, "Movies/other.mp4"), 100, 2);
        Intent command = new Intent(harness.app, MediaSyncService.class);
        // Only the video type is asked for, so the new clip becomes the second video row.
        command.putExtra(MediaSyncService.EXTRA_COMMAND_TYPE, MediaSyncService.TYPE_VIDEO);
        startSync(command);
        harness.waitFor(() -> harness.count(DlnaStore.VideoDlnaColumns.CONTENT_URI, null) == 2, "the video sync");

        // a removed picture whose row sits behind more new pictures than the table has rows
        waitForIdle("mImageSyncTask");
        File b = new File(harness.media, "Camera/b.jpg");
        assertTrue(b.delete());
        for (String name : new String[] { "e.jpg", "f.jpg", "g.jpg" }) {
            Harness.writeJpeg(new File(harness.media, "Camera/" + name), 40, 30);
        }
        harness.app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        harness.waitFor(() -> sizeOf("g.jpg") > 0 && sizeOf("b.jpg") < 0, "the removed picture's row to go");
        // Three rows, less b, plus e, f and g leave five.
        assertEquals(5, harness.count(DlnaStore.ImagesDlnaColumns.CONTENT_URI, null));

        // the threads that started the syncs have ended
        waitForIdle("mImageSyncTask");
        harness.waitFor(() -> {
            // Polls every live thread's stack. Any frame from a nested or anonymous class of the
            // service means a sync thread is still running.
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement frame : stack) {
                    if (frame.getClassName().startsWith(MediaSyncService.class.getName() + "$")) {
                        return false;
                    }
                }
            }
            return true;
        }, "the sync threads to end");
    }

    @Test
    public void bootStartsASilentSync() throws IOException {
        Harness.writeJpeg(new File(harness.media, "Camera/a.jpg"), 40, 30);
        // The receiver is called directly, so the service start it makes is recorded, and the last
        // recorded start is the one checked.
        new SystemStateReceiver().onReceive(harness.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<Intent> started = shadowOf(harness.app).getAllStartedServices();
        Intent sync = started.get(started.size() - 1);
        assertEquals(MediaSyncService.class.getName(), sync.getComponent().getClassName());
        assertTrue(sync.getBooleanExtra(MediaSyncService.EXTRA_SILENT_SYNC, false));
        // The sync runs only after the host is pumped, which the wait for one image row then
        // shows.
        harness.host.pump();
        harness.waitFor(() -> harness.count(DlnaStore.ImagesDlnaColumns.CONTENT_URI, null) == 1, "the boot sync");
    }
}
