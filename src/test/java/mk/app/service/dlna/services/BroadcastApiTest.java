/*
 * Exercises the broadcast API that other apps use, and the DLNA service's binder, against a
 * harness holding one photo. Each request is an intent whose action and extra keys carry the API
 * prefix. The service answers with a NOTIFY_ broadcast, which the tests read back and compare with
 * the preferences, the database, the server's device description or the service state. Most tests
 * first turn sharing on, which starts the server and a media sync, so the photo's row exists
 * before folder and URL requests. The binder test routes its calls through a proxy so the
 * arguments pass through parcels as in a call from another process.
 */
package mk.app.service.dlna.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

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
import mk.app.service.dlna.provider.DlnaStore;
import mk.app.service.dlna.provider.MediaSyncService;
import mk.app.service.dlna.util.PrefConf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The broadcast API other apps use (mk.app.service.DLNAInterface.*) and the IDLNAService binder. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastApiTest {
    /**
     * Prefix shared by every API action and every extra key.
     */
    private static final String API = "mk.app.service.DLNAInterface.";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Harness harness;
    private File photo;

    @Before
    public void setUp() throws IOException {
        harness = new Harness(tmp.newFolder("media"));
        // The single photo every test relies on, inside a Camera folder.
        photo = Harness.writeJpeg(new File(harness.media, "Camera/photo.jpg"), 64, 48);
        // Sets up the preference store before any test reads or writes settings through PrefConf's
        // static methods.
        PrefConf.initPreferences(harness.app);
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    /**
     * Sends one API request and returns the service's last NOTIFY_ answer, or null if there was
     * none. Extras come as alternating key and value pairs, with keys given without the prefix.
     * Boolean and Integer values are put with their own types, and any other value is cast to
     * String, so a value of another type would throw ClassCastException.
     */
    private Intent send(String action, Object... extras) {
        Intent intent = new Intent(API + action);
        for (int i = 0; i < extras.length; i += 2) {
            String key = API + extras[i];
            Object value = extras[i + 1];
            if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
            } else if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
            } else {
                intent.putExtra(key, (String) value);
            }
        }
        // Recorded broadcasts are cleared first, so the answer read back belongs to this request
        // and not to an earlier one.
        shadowOf(harness.app).clearBroadcastIntents();
        harness.app.sendBroadcast(intent);
        harness.host.pump();
        return lastBroadcast();
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(harness.app).getBroadcastIntents();
        // Walks back from the newest broadcast, skipping the request itself and any other action
        // without the NOTIFY_ prefix.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).getAction().startsWith(API + "NOTIFY_")) {
                return sent.get(i);
            }
        }
        return null;
    }

    /**
     * Turns sharing on, then waits until the server is up and the sync has put the one photo into
     * the images table.
     */
    private void startSharing() {
        send("SET_SHARE_CONTENTS", "VALUE_SHARE_CONTENTS", true);
        harness.waitForServer();
        harness.waitFor(() -> harness.count(DlnaStore.ImagesDlnaColumns.CONTENT_URI, null) == 1, "the media sync");
    }

    @Test
    public void setShareContentsStartsAndStopsTheServer() {
        startSharing();
        assertTrue(PrefConf.getDlnaShare());
        assertTrue(DLNAService.isServiceHasStart());

        // The instance is kept so its private start flag can still be read after the host drops
        // it.
        DLNAService started = harness.host.get(DLNAService.class);
        send("SET_SHARE_CONTENTS", "VALUE_SHARE_CONTENTS", false);
        assertFalse(PrefConf.getDlnaShare());
        assertEquals(null, harness.host.get(DLNAService.class));

        Intent state = send("GET_SHARE_CONTENTS");
        assertEquals(API + "NOTIFY_SHARE_CONTENTS", state.getAction());
        // The default of true makes a missing extra fail the check, so the answer must carry an
        // explicit false.
        assertFalse(state.getBooleanExtra(API + "VALUE_SHARE_CONTENTS", true));

        // the stopped service is not reported as started: it is started again
        harness.waitFor(() -> !(Boolean) Harness.field(started, "mStart"), "the server to stop");
        assertFalse(DLNAService.isServiceHasStart());
        harness.waitForServer();
    }

    @Test
    public void setsAndGetsEachTypesContents() {
        startSharing();
        // Each pair joins an action infix with the preference key that stores its setting.
        String[][] types = { { "VIDEO", "media_permission_video" }, { "IMAGE", "media_permission_pictures" },
                { "AUDIO", "media_permission_music" } };
        for (String[] type : types) {
            Intent set = send("SET_" + type[0] + "_CONTENTS", "VALUE_" + type[0] + "_CONTENTS", false);
            assertEquals(API + "NOTIFY_" + type[0] + "_CONTENTS", set.getAction());
            assertFalse(set.getBooleanExtra(API + "VALUE_" + type[0] + "_CONTENTS", true));
            Intent get = send("GET_" + type[0] + "_CONTENTS");
            assertFalse(type[0], get.getBooleanExtra(API + "VALUE_" + type[0] + "_CONTENTS", true));
            // The stored preference is read with a default of true, so only an explicit false
            // passes.
            assertFalse(harness.app.getSharedPreferences(PrefConf.Defs.PREFS_NAME, 0).getBoolean(type[1], true));
        }
        assertFalse(PrefConf.getVideoShare() || PrefConf.getImageShare() || PrefConf.getAudioShare());

        Intent on = send("SET_IMAGE_CONTENTS", "VALUE_IMAGE_CONTENTS", true);
        assertTrue(on.getBooleanExtra(API + "VALUE_IMAGE_CONTENTS", false));
        assertTrue(PrefConf.getImageShare());
        // without the extra the setting stays as it is
        assertTrue(send("SET_IMAGE_CONTENTS").getBooleanExtra(API + "VALUE_IMAGE_CONTENTS", false));
    }

    @Test
    public void setsThenGetsAFoldersShare() {
        startSharing();
        // The folder id is the hash of the lowercased folder path with the sign bit cleared, so it
        // is never negative; a hash of -5, for example, becomes 2147483643. It has to equal the
        // bucket id that the sync stored for the photo's folder.
        int bucket = photo.getParentFile().getAbsolutePath().toLowerCase().hashCode() & 0x7fffffff;

        // With media type 1 the share change reaches the images table, where the photo's row
        // becomes unshared.
        Intent set = send("SET_FOLDER_SHARE", "VALUE_MEDIA_TYPE", 1, "VALUE_FOLDER_ID", bucket, "VALUE_FOLDER_SHARE", 0);
        assertEquals(API + "NOTIFY_FOLDER_SHARE", set.getAction());
        assertEquals(0, set.getIntExtra(API + "VALUE_FOLDER_SHARE", -1));
        assertEquals(1, harness.count(DlnaStore.ImagesDlnaColumns.CONTENT_URI, "bucket_share=0"));
        assertEquals(0, send("GET_FOLDER_SHARE", "VALUE_MEDIA_TYPE", 1, "VALUE_FOLDER_ID", bucket)
                .getIntExtra(API + "VALUE_FOLDER_SHARE", -1));

        send("SET_FOLDER_SHARE", "VALUE_MEDIA_TYPE", 1, "VALUE_FOLDER_ID", bucket, "VALUE_FOLDER_SHARE", 1);
        assertEquals(1, send("GET_FOLDER_SHARE", "VALUE_MEDIA_TYPE", 1, "VALUE_FOLDER_ID", bucket)
                .getIntExtra(API + "VALUE_FOLDER_SHARE", -1));
        // Media type 4 gets -1, and the default of 5 shows that the -1 was really sent.
        assertEquals(-1, send("GET_FOLDER_SHARE", "VALUE_MEDIA_TYPE", 4, "VALUE_FOLDER_ID", bucket)
                .getIntExtra(API + "VALUE_FOLDER_SHARE", 5));
        // a folder the database has no row of
        assertEquals(-1, send("GET_FOLDER_SHARE", "VALUE_MEDIA_TYPE", 1, "VALUE_FOLDER_ID", bucket + 1)
                .getIntExtra(API + "VALUE_FOLDER_SHARE", 5));
    }

    @Test
    public void setsAndGetsTheDeviceNameThatTheServerCarries() throws IOException {
        startSharing();
        // The port is read from the running server so that the device description can be fetched
        // over HTTP.
        int port = harness.host.get(DLNAService.class).getServer().getPort();
        Intent set = send("SET_DEVICE_NAME", "VALUE_DEVICE_NAME", "Living Room");
        assertEquals("Living Room", set.getStringExtra(API + "VALUE_DEVICE_NAME"));
        // The new name reaches the description later, so the fetch is repeated, and a failed
        // connection counts as not yet.
        harness.waitFor(() -> {
            try {
                return Harness.http(port, "GET /description/fetch HTTP/1.1\r\n\r\n")
                        .contains("<friendlyName>Living Room</friendlyName>");
            } catch (IOException e) {
                return false;
            }
        }, "the new name");
        assertEquals("Living Room", send("GET_DEVICE_NAME").getStringExtra(API + "VALUE_DEVICE_NAME"));
    }

    @Test
    public void getUrlAnswersWithTheItemOfASharedFile() {
        startSharing();
        // The request names the photo by its file URI and gives its MIME type.
        Intent answer = send("GET_URL", "VALUE_CONTENTS_URI", "file://" + photo.getAbsolutePath(),
                "VALUE_MEDIA_TYPE", "image/jpeg");
        assertEquals(API + "NOTIFY_GET_URL", answer.getAction());
        String item = answer.getStringExtra(API + "VALUE_RESULT_URL");
        // The answer is a DIDL item for the photo under the Images all container, titled with its
        // file name, with a resource URL on the loopback address.
        assertTrue(item, item.contains("<item id=\"Images@0/all$") && item.contains("<dc:title>photo.jpg</dc:title>")
                && item.contains(">http://127.0.0.1:"));
        // The UUID extra is the stored key with a uuid: prefix.
        assertEquals("uuid:" + PrefConf.getKeyUUID(), answer.getStringExtra(API + "VALUE_DEVICE_UUID"));

        Intent missing = send("GET_URL", "VALUE_CONTENTS_URI", "file:///no/such.jpg", "VALUE_MEDIA_TYPE", "image/jpeg");
        assertEquals("can not find", missing.getStringExtra(API + "VALUE_RESULT_URL"));
        // a file that is no picture, song or video
        Intent text = send("GET_URL", "VALUE_CONTENTS_URI", "file://" + photo.getAbsolutePath(), "VALUE_MEDIA_TYPE", "text/plain");
        // With a text MIME type, the same shared file gets none instead of an item.
        assertEquals("none", text.getStringExtra(API + "VALUE_RESULT_URL"));
    }

    @Test
    public void bootWithSharingOnStartsTheServerAndASilentSync() {
        PrefConf.setDlnaShare(true);
        // Unlike the sync test, this boot broadcast is sent through the application, so whichever
        // receivers are registered for it run.
        harness.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main thread lets the broadcast be delivered before the started services are
        // read.
        Harness.idleMain();
        List<Intent> started = shadowOf(harness.app).getAllStartedServices();
        boolean silentSync = false;
        // Any recorded start of the sync service with the silent flag passes; the server start is
        // checked separately by the wait below.
        for (Intent intent : started) {
            silentSync |= intent.getComponent().getClassName().equals(MediaSyncService.class.getName())
                    && intent.getBooleanExtra(MediaSyncService.EXTRA_SILENT_SYNC, false);
        }
        assertTrue(silentSync);
        harness.waitForServer();
        harness.waitFor(() -> harness.count(DlnaStore.ImagesDlnaColumns.CONTENT_URI, null) == 1, "the sync");
    }

    @Test
    public void theBinderAnswersThroughItsProxy() throws RemoteException {
        // The local stub that bindService returns; calling it directly would skip parcel
        // marshalling.
        IDLNAService.Stub stub = (IDLNAService.Stub) bindStub();
        // A plain Binder whose queryLocalInterface returns null makes asInterface build the
        // generated proxy instead of returning the stub. Its onTransact hands each parcelled call
        // on to the stub, as a call from another process would arrive.
        Binder remote = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.onTransact(code, data, reply, flags);
            }
        };
        IDLNAService proxy = IDLNAService.Stub.asInterface(remote);
        // Shows that the proxy path is in use.
        assertFalse(proxy instanceof IDLNAService.Stub);
        // Before sharing is turned on, the service reports not started.
        assertFalse(proxy.isStart());

        startSharing();
        assertTrue(proxy.isStart());
        // Preference updates through the binder change the stored setting. For the friendly name,
        // they also change the device XML that the running server serves.
        proxy.updatePreferenceBool("media_permission_video", false);
        assertFalse(PrefConf.getVideoShare());
        proxy.updatePreferenceString("dlna_friendlyname", "Den");
        assertTrue(harness.host.get(DLNAService.class).getDevice().getDeviceXML().contains("<friendlyName>Den</friendlyName>"));
    }

    /** The binder that bindService hands out, as the main screen gets it. */
    private IBinder bindStub() {
        // A one-element array lets the anonymous callback hand back the binder.
        IBinder[] bound = new IBinder[1];
        harness.app.bindService(new Intent(harness.app, DLNAService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback fires only once the host is pumped, so the binder is checked for
        // null after that.
        harness.host.pump();
        assertNotNull(bound[0]);
        return bound[0];
    }
}
