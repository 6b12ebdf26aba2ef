/*
 * Robolectric tests drive MainSettingActivity against a Harness built on a temporary media folder
 * that holds two JPEGs and one MP3. Each test calls launch to build the activity, and most then
 * call shareOn, which clicks the share switch and waits for three things: the server port, the
 * sync having stored 2 image rows and 1 audio row, and the switch being enabled again. Checks read
 * the activity's views, PrefConf, the DlnaStore provider, the broadcasts Robolectric recorded, and
 * raw HTTP answers from the server's port. tearDown stops the harness after every test, so no
 * server or service outlives its test.
 */
package mk.app.service.dlna.setting;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import mk.app.service.dlna.Harness;
import mk.app.service.dlna.MainModel;
import mk.app.service.dlna.provider.DlnaStore;
import mk.app.service.dlna.provider.MediaSyncService;
import mk.app.service.dlna.services.DLNAService;
import mk.app.service.dlna.services.R;
import mk.app.service.dlna.util.PrefConf;
import mk.app.service.dlna.widge.InstructionWindowBuilder;
import mk.app.service.util.SysUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen as the app joins it: the share switch, the type toggles, the dashboard and the menus. */
@RunWith(RobolectricTestRunner.class)
public class MainSettingActivityTest {
    /**
     * A fresh temporary root for every test, so media files and picked icons never carry over from
     * one test to the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Harness harness;
    private ActivityController<MainSettingActivity> controller;
    private MainSettingActivity activity;

    @Before
    public void setUp() throws IOException {
        // The fixture's counts matter: the two Camera JPEGs and the one Music MP3 are exactly the
        // 2 image rows and 1 audio row that shareOn waits for and that the dashboard test reads
        // back.
        harness = new Harness(tmp.newFolder("media"));
        Harness.writeJpeg(new File(harness.media, "Camera/a.jpg"), 64, 48);
        Harness.writeJpeg(new File(harness.media, "Camera/b.jpg"), 64, 48);
        Harness.writeMp3(new File(harness.media, "Music/song.mp3"), "Song", "Album", "Artist", "Pop");
    }

    @After
    public void tearDown() {
        // Stopped after every test, including failed ones, so a running server from one test
        // cannot answer requests made in the next.
        harness.stop();
    }

    private void launch() {
        // setup() takes the activity through create, start, resume and visible; the host is pumped
        // afterwards so work queued during startup has run before any assertion.
        controller = Robolectric.buildActivity(MainSettingActivity.class).setup();
        activity = controller.get();
        harness.host.pump();
    }

    /**
     * The waits run in order: the server's port first, then the synced row counts, then the
     * switch's enabled state. Waiting for the switch means a later click on it is not made while
     * it is still disabled. The returned port is the one raw HTTP requests go to.
     */
    private int shareOn() {
        this.<ToggleButton>view(R.id.btnDlnaOn).performClick();
        int port = harness.waitForServer();
        harness.waitFor(() -> harness.count(DlnaStore.ImagesDlnaColumns.CONTENT_URI, null) == 2
                && harness.count(DlnaStore.AudioDlnaColumns.CONTENT_URI, null) == 1, "the media sync");
        harness.waitFor(() -> view(R.id.btnDlnaOn).isEnabled(), "the share switch");
        return port;
    }

    /**
     * The unchecked cast lets a caller assign findViewById straight to the widget type it expects;
     * a wrong type fails with a ClassCastException at the assignment.
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    /**
     * Recorded broadcasts are scanned from newest to oldest, so after an on and then an off click
     * the off broadcast is the one returned; null means no broadcast with that action was sent.
     */
    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(harness.app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).getAction().equals(action)) {
                return sent.get(i);
            }
        }
        return null;
    }

    @Test
    public void opensWithItsResources() {
        // A fresh launch with no preference set: title, five drawer entries starting with the
        // photo-folder label, switch unchecked and labelled off, and the server content panel
        // hidden.
        launch();
        assertEquals("WiFi Media Server", activity.getActionBar().getTitle());
        ListView drawer = view(R.id.left_drawer);
        assertEquals(5, drawer.getAdapter().getCount());
        assertEquals("Shared photo folders", drawer.getAdapter().getItem(0));
        assertFalse(this.<ToggleButton>view(R.id.btnDlnaOn).isChecked());
        assertEquals(View.GONE, view(R.id.MediaServerContent).getVisibility());
        assertEquals("Sharing off", this.<ToggleButton>view(R.id.btnDlnaOn).getText().toString());
    }

    @Test
    public void theShareSwitchStartsAndStopsTheServer() throws IOException {
        launch();
        int port = shareOn();
        assertTrue(PrefConf.getDlnaShare());
        assertTrue(Harness.http(port, "GET /description/fetch HTTP/1.1\r\n\r\n").contains("<friendlyName>"));
        assertEquals("Media server started", ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(harness.host.get(DLNAService.class)).getLastForegroundNotification());
        // The default passed to getBooleanExtra is false here and true in the off check below, so
        // a missing extra fails the assertion instead of passing on the default.
        assertTrue(lastBroadcast("mk.app.service.DLNAInterface.NOTIFY_SHARE_CONTENTS")
                .getBooleanExtra("mk.app.service.DLNAInterface.VALUE_SHARE_CONTENTS", false));
        assertEquals(View.VISIBLE, view(R.id.MediaServerContent).getVisibility());

        // The second click turns sharing off; the pump lets the stop finish before the preference,
        // the host's service entry and the toast are checked.
        this.<ToggleButton>view(R.id.btnDlnaOn).performClick();
        harness.host.pump();
        assertFalse(PrefConf.getDlnaShare());
        assertNull(harness.host.get(DLNAService.class));
        assertEquals("Media server stopped", ShadowToast.getTextOfLatestToast());
        assertFalse(lastBroadcast("mk.app.service.DLNAInterface.NOTIFY_SHARE_CONTENTS")
                .getBooleanExtra("mk.app.service.DLNAInterface.VALUE_SHARE_CONTENTS", true));
    }

    @Test
    public void aTypeToggleSetsThePreferenceTheDatabaseTheServiceAndBroadcasts() throws IOException {
        launch();
        int port = shareOn();
        ToggleButton photos = view(R.id.btnPhotoOnOff);
        // With sharing on, the photo toggle starts checked, so the first click switches photos off
        // and the second switches them back on.
        assertTrue(photos.isChecked());
        photos.performClick();
        harness.host.pump();

        assertFalse(PrefConf.getImageShare());
        // Both image rows are counted under the selection bucket_share=0, so the toggle rewrites
        // every image row and not just the preference.
        assertEquals(2, harness.count(DlnaStore.ImagesDlnaColumns.CONTENT_URI, "bucket_share=0"));
        // Browsing the root container "0" for its direct children, entries 0 to 10, must no longer
        // list the image container once photos are off.
        assertFalse(Harness.browse(port, "0", "BrowseDirectChildren", 0, 10).contains("Images@0"));
        assertFalse(lastBroadcast("mk.app.service.DLNAInterface.NOTIFY_IMAGE_CONTENTS")
                .getBooleanExtra("mk.app.service.DLNAInterface.VALUE_IMAGE_CONTENTS", true));

        photos.performClick();
        harness.host.pump();
        assertTrue(PrefConf.getImageShare());
        // Switching back rewrites the same two rows to bucket_share=1.
        assertEquals(2, harness.count(DlnaStore.ImagesDlnaColumns.CONTENT_URI, "bucket_share=1"));
    }

    @Test
    public void renamingTheDeviceReachesTheServerAndABlankNameFallsBack() throws IOException {
        launch();
        int port = shareOn();
        rename("Kitchen");
        assertEquals("Kitchen", PrefConf.getDeviceName());
        assertEquals("Kitchen", this.<TextView>view(R.id.tvDLNAfriendlyname).getText().toString());
        assertTrue(Harness.http(port, "GET /description/fetch HTTP/1.1\r\n\r\n").contains("<friendlyName>Kitchen</friendlyName>"));
        assertEquals("Kitchen", lastBroadcast("mk.app.service.DLNAInterface.NOTIFY_DEVICE_NAME")
                .getStringExtra("mk.app.service.DLNAInterface.VALUE_DEVICE_NAME"));

        // A name of only spaces is stored as the PrefConf default and served as the friendlyName,
        // not as a blank name.
        rename("   ");
        assertEquals(PrefConf.getDefaultDeviceName(), PrefConf.getDeviceName());
        assertTrue(Harness.http(port, "GET /description/fetch HTTP/1.1\r\n\r\n")
                .contains("<friendlyName>" + PrefConf.getDefaultDeviceName() + "</friendlyName>"));
    }

    /**
     * Clicking the name view opens the rename dialog. The text goes into its username_edit field
     * and is confirmed with the positive button, then the host is pumped so the rename reaches the
     * server before the caller checks it.
     */
    private void rename(String name) {
        view(R.id.tvDLNAfriendlyname).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        EditText edit = dialog.findViewById(R.id.username_edit);
        edit.setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        harness.host.pump();
    }

    @Test
    public void aPickedImageBecomesTheIconShownAndServed() throws IOException {
        launch();
        int port = shareOn();
        File picked = Harness.writeJpeg(new File(tmp.getRoot(), "icon.jpg"), 48, 48);
        Intent result = new Intent().setData(Uri.fromFile(picked));

        this.<ImageView>view(R.id.device_icon).performClick();
        // Clicking the icon must start an ACTION_PICK for a result; the same request intent is
        // passed back to receiveResult below as the answer to it.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);

        assertTrue(this.<ImageView>view(R.id.device_icon).getDrawable() instanceof BitmapDrawable);
        byte[] answer = Harness.httpBytes(port, "GET /icon/android_phone.png HTTP/1.1\r\n\r\n");
        byte[] expected = Files.readAllBytes(picked.toPath());
        // Only the tail of the response is compared: the last expected.length bytes must equal the
        // file. For a file of N bytes that is copyOfRange(answer, answer.length - N,
        // answer.length), so the headers in front never need parsing.
        assertArrayEquals(expected, Arrays.copyOfRange(answer, answer.length - expected.length, answer.length));
        assertEquals(Uri.fromFile(picked).toString(), android.preference.PreferenceManager
                .getDefaultSharedPreferences(harness.app).getString("key_pref_device_icon", null));

        // the picker's usual answer: the picture's row in the media store
        File inStore = new File(harness.media, "Camera/a.jpg");
        // The row id of Camera/a.jpg is looked up in the media store by its _data path and
        // appended to the images content Uri, producing the kind of Uri a picker returns.
        Uri row;
        try (Cursor c = harness.app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { "_id" }, "_data=?", new String[] { inStore.getAbsolutePath() }, null)) {
            assertTrue(c.moveToFirst());
            row = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(row));
        assertEquals(row.toString(), android.preference.PreferenceManager
                .getDefaultSharedPreferences(harness.app).getString("key_pref_device_icon", null));
        answer = Harness.httpBytes(port, "GET /icon/android_phone.png HTTP/1.1\r\n\r\n");
        expected = Files.readAllBytes(inStore.toPath());
        assertArrayEquals(expected, Arrays.copyOfRange(answer, answer.length - expected.length, answer.length));
    }

    @Test
    public void theDashboardShowsCountsSyncProgressAndStorage() {
        launch();
        shareOn();
        // The counts are read after a full pause-to-resume cycle that follows the sync shareOn
        // waited for.
        controller.pause().stop().start().resume();
        harness.host.pump();
        assertEquals("2", this.<TextView>view(R.id.amount_image).getText().toString());
        assertEquals("1", this.<TextView>view(R.id.amount_audio).getText().toString());

        // A progress broadcast with command type 3, sync 42 and files 7 must show on the video
        // row, as the assertions below check: the bar is visible at 42, the count reads "7", and
        // the syncing indicator is shown.
        Intent progress = new Intent("MediaSyncTask.action.progress");
        progress.putExtra("extra_command_type", 3);
        progress.putExtra("extra_progress_sync", 42);
        progress.putExtra("extra_progress_files", 7);
        harness.app.sendBroadcast(progress);
        Harness.idleMain();
        ProgressBar video = view(R.id.progress_video);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(42, video.getProgress());
        assertEquals("7", this.<TextView>view(R.id.amount_video).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.synching_indicator).getVisibility());

        View internal = view(R.id.internal_storage_panel);
        assertEquals("Internal storage", ((TextView) internal.findViewById(R.id.storage_label)).getText().toString());
        // The capacity text must parse as a float; text that is not numeric throws
        // NumberFormatException and fails the test.
        float capacity = Float.parseFloat(((TextView) internal.findViewById(R.id.capacity)).getText().toString());
        assertTrue(capacity > 0);
        View external = view(R.id.external_storage_panel);
        assertEquals("SD card", ((TextView) external.findViewById(R.id.storage_label)).getText().toString());
    }

    @Test
    public void theDrawerAndTheMenuStartWhatTheyName() {
        launch();
        ListView drawer = view(R.id.left_drawer);
        // Drawer positions are checked one by one. Item 1 starts the folder screen for a result
        // with command type 2, item 3 opens the system Wi-Fi settings, and item 4 opens the store
        // page of the app's own package.
        shadowOf(drawer).performItemClick(1);
        Intent folders = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ShareContentFolderActivity.class.getName(), folders.getComponent().getClassName());
        assertEquals(2, folders.getIntExtra("extra_command_type", 0));
        shadowOf(drawer).performItemClick(3);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(drawer).performItemClick(4);
        assertEquals("market://details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(activity).clickMenuItem(R.id.menu_changeicon);
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_help));
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://"));

        // With sharing still off, refresh starts no service at all.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        assertNull("refresh needs sharing on", shadowOf(harness.app).peekNextStartedService());
        shareOn();
        // shareOn starts services of its own, so the list is cleared first; peek then sees only
        // the MediaSyncService that refresh started, with command type 7.
        shadowOf(harness.app).clearStartedServices();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        Intent refresh = shadowOf(harness.app).peekNextStartedService();
        assertEquals(MediaSyncService.class.getName(), refresh.getComponent().getClassName());
        assertEquals(7, refresh.getIntExtra("extra_command_type", 0));
    }

    @Test
    public void showsTheWifiPermissionAndTipDialogsAndLaunchesThePlayer() {
        launch();
        // Right after launch the latest dialog is the tip. Its positive button must store false
        // under PREF_KEY_TIP_JFS, which is read with a default of true so the check proves a
        // write, and must open a store page.
        AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Try the new function", shadowOf(tip).getTitle().toString());
        tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idleMain();
        assertFalse(SysUtil.getPrefBoolean(MainSettingActivity.PREF_KEY_TIP_JFS, true, harness.app));
        assertEquals("market://details?id=mk.app.service.search", shadowOf(activity).getNextStartedActivity().getDataString());

        // A denied storage permission result for request code 801 shows a "Permission denied"
        // dialog whose negative button finishes the activity.
        activity.onRequestPermissionsResult(801, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED });
        AlertDialog rejected = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Permission denied", shadowOf(rejected).getTitle().toString());
        rejected.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Harness.idleMain();
        assertTrue(activity.isFinishing());

        // Wi-Fi is reported disconnected and sharing is saved as on before the second launch;
        // together these bring up the "Wi-Fi not connected" dialog.
        ConnectivityManager connectivity = (ConnectivityManager) harness.app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        PrefConf.setDlnaShare(true);
        launch();
        Dialog wifi = ShadowDialog.getLatestDialog();
        assertEquals("Wi-Fi not connected", shadowOf((AlertDialog) wifi).getTitle().toString());

        view(R.id.player_launch_button).performClick();
        assertEquals("market://details?id=mk.app.service.upnp", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void throttlesFullScreenAdsAndLogsAnalyticsEvents() {
        // The throttle is open at first and closed right after notifyShownFullScreenAd. Backdating
        // the stored time by 601000 ms, 601 seconds, must open it again.
        assertTrue(MainModel.isShowFullScreenAd(harness.app));
        MainModel.notifyShownFullScreenAd(harness.app);
        assertFalse(MainModel.isShowFullScreenAd(harness.app));
        SysUtil.setPrefLong("pref_last_ads_display", System.currentTimeMillis() - 601000L, harness.app);
        assertTrue(MainModel.isShowFullScreenAd(harness.app));

        // The log is cleared before launch so only this launch and the one photo-toggle click add
        // FirebaseAnalytics entries.
        ShadowLog.clear();
        launch();
        view(R.id.btnPhotoOnOff).performClick();
        StringBuilder events = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            events.append(item.msg).append('\n');
        }
        // The whole event log is the failure message, so a miss shows every event that was logged.
        assertTrue(events.toString(), events.toString().contains("event app_open"));
        assertTrue(events.toString().contains("user property language="));
        assertTrue(events.toString().contains("event use_function") && events.toString().contains("function_name=Photo"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void showsTheInstructionGuideWithItsMessage() {
        launch();
        // showInstructionGuide returns the popup already showing, with the given message, and
        // hideInstructionGuide dismisses that same window.
        PopupWindow guide = activity.showInstructionGuide(R.layout.instruction_panel, "Tap the icon to change it",
                view(R.id.device_icon));
        assertTrue(guide.isShowing());
        assertEquals("Tap the icon to change it",
                ((TextView) guide.getContentView().findViewById(R.id.instruction_message)).getText().toString());
        activity.hideInstructionGuide();
        assertFalse(guide.isShowing());

        // a window sized -1 takes its content's measured size, in pixels at the screen's density
        InstructionWindowBuilder builder = new InstructionWindowBuilder(activity, R.layout.instruction_panel);
        builder.setAnchor(view(R.id.device_icon), 1028);
        builder.setWindowDimension(-1, -1);
        PopupWindow measured = builder.create();
        // measure(0, 0) passes an UNSPECIFIED spec of size 0 for both sides, so the content takes
        // its own wanted size, which must equal the window size built from -1.
        measured.getContentView().measure(0, 0);
        assertEquals(measured.getContentView().getMeasuredWidth(), measured.getWidth());
        assertEquals(measured.getContentView().getMeasuredHeight(), measured.getHeight());
        // Dismissed so the popup window does not outlive the test.
        measured.dismiss();
    }
}
