/*
 * Brings the app up under Robolectric for tests: the constructor clears static state left by
 * earlier tests, grants storage permissions, installs a media store over the given folder,
 * connects Wi-Fi and creates the service host. Tests then start DLNAService with startServer, talk
 * to it over loopback with httpBytes, http, soap and browse, and end with stop. Every wait goes
 * through waitFor, which keeps pumping the host while the test thread polls. The remaining helpers
 * write repeatable JPEG, MP3 and random-byte files for the media folder.
 */
package mk.app.service.dlna;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import androidhost.MediaStoreStandIn;
import androidhost.ServiceHost;
import androidhost.WifiStandIn;

import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import mk.app.service.dlna.services.DLNAService;
import net.drataro.network.UPNPNetwork;
import mk.app.service.dlna.util.MediaSyncTask;
import mk.app.service.dlna.util.PrefConf;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as Android would run it here: a media folder of real files behind the stand-in media
 * store, Wi-Fi on 127.0.0.1, the service host, and HTTP over loopback.
 */
public class Harness {
    public final Application app;
    public final File media;
    public final ServiceHost host;
    /**
     * Services seen running by waitForServer; stop waits for each of them to shut down.
     */
    private final List<DLNAService> started = new ArrayList<>();

    public Harness(File mediaFolder) {
        // The reset comes first, before preferences or the service are touched, so statics set by
        // an earlier test in this JVM are not seen.
        resetStatics();
        app = RuntimeEnvironment.getApplication();
        // Both storage permissions are granted up front, so the app finds them already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        media = mediaFolder;
        MediaStoreStandIn.install(media);
        WifiStandIn.connect(app);
        host = new ServiceHost(app, DLNAService.class);
    }

    /** Static state of the app that outlives one test in this JVM. */
    public static void resetStatics() {
        setStatic(PrefConf.class, "mPrefs", null);
        setStatic(DLNAService.class, "mServerIconUri", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        // Only fields declared on the class itself are found; a missing name throws
        // IllegalStateException and fails the test.
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts DLNAService as an app would and waits for its HTTP server; returns its port. */
    public int startServer() {
        // The share setting is written after preferences are set up and before startService, so it
        // is in place when the service starts.
        PrefConf.initPreferences(app);
        PrefConf.setDlnaShare(true);
        app.startService(new Intent(app, DLNAService.class));
        return waitForServer();
    }

    public int waitForServer() {
        waitFor(() -> {
            DLNAService service = host.get(DLNAService.class);
            // Each check needs the service, its server and the server's host to exist, then a TCP
            // connect to the port to succeed; the probe socket is closed at once.
            if (service == null || service.getServer() == null || service.getServer().getHost() == null) {
                return false;
            }
            try (Socket socket = new Socket("127.0.0.1", service.getServer().getPort())) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }, "the HTTP server");
        // The service is recorded here so that stop waits for it.
        started.add(host.get(DLNAService.class));
        return host.get(DLNAService.class).getServer().getPort();
    }

    /** How many media syncs of a type (any type for 0) have broadcast their end. */
    public int finishedSyncs(int type) {
        int finished = 0;
        for (Intent progress : shadowOf(app).getBroadcastIntents()) {
            // An end broadcast is a progress intent whose file count is -1; type 0 matches every
            // command type. Broadcasts (type 1, files 5), (type 1, files -1), (type 2, files -1)
            // give 2 for type 0 and 1 for type 1.
            finished += MediaSyncTask.ACTION_PROGRESS.equals(progress.getAction())
                    && (type == 0 || progress.getIntExtra(MediaSyncTask.EXTRA_COMMAND_TYPE, 0) == type)
                    && progress.getIntExtra(MediaSyncTask.EXTRA_PROGRESS_FILES, 0) == -1 ? 1 : 0;
        }
        return finished;
    }

    /** Waits until a media sync of each type has broadcast its end. */
    public void waitForSync() {
        // Ends are counted over all types together; the main looper is then idled so work posted
        // there by that point has run.
        waitFor(() -> finishedSyncs(0) >= 3, "the media sync");
        idleMain();
    }

    /** Stops every service and waits until each server that ran has shut down. */
    public void stop() {
        host.stopAll();
        for (DLNAService service : started) {
            // mStart is read by reflection and cast to Boolean; each service is waited on after
            // stopAll until its flag is false.
            waitFor(() -> !(Boolean) field(service, "mStart"), "the server to stop");
        }
        // the SSDP sender may still be announcing; it runs until its queue is empty
        waitFor(() -> field(UPNPNetwork.class, "sSender") == null, "the SSDP sender to end");
    }

    /** A field of an object, or a static field of a class. */
    public static Object field(Object owner, String name) {
        try {
            // A Class passed as owner means a static field, read with a null receiver; otherwise
            // the field is looked up on the object's own class, not its superclasses.
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper and the services until the condition holds (30 s at most). */
    public void waitFor(BooleanSupplier condition, String what) {
        // The host is pumped before every check and the loop sleeps 50 ms between checks, so
        // within 30 s a condition is tried about 600 times at most.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            host.pump();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // On timeout every thread's name and stack go to standard error before the test fails, to
        // show where the app is stuck.
        StringBuilder threads = new StringBuilder();
        for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            threads.append('"').append(t.getKey().getName()).append("\"\n");
            for (StackTraceElement frame : t.getValue()) {
                threads.append("    at ").append(frame).append('\n');
            }
        }
        System.err.println(threads);
        fail("timed out waiting for " + what);
    }

    public int count(Uri uri, String selection) {
        try (Cursor c = app.getContentResolver().query(uri, null, selection, null, null)) {
            // -1 means the resolver gave no cursor; try-with-resources closes the cursor and skips
            // a null one.
            return c == null ? -1 : c.getCount();
        }
    }

    /** Sends a raw HTTP request to the server on 127.0.0.1 and returns the whole answer. */
    public static byte[] httpBytes(int port, String request) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // Reading goes on until the server closes the connection; a read that stalls for 20 s
            // throws SocketTimeoutException.
            socket.setSoTimeout(20000);
            OutputStream out = socket.getOutputStream();
            out.write(request.getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                answer.write(buffer, 0, n);
            }
            return answer.toByteArray();
        }
    }

    public static String http(int port, String request) throws IOException {
        // ISO-8859-1 maps each byte to one char, so binary bodies keep their byte offsets and
        // length.
        return new String(httpBytes(port, request), StandardCharsets.ISO_8859_1);
    }

    /** A SOAP action posted to a control URL. */
    public static String soap(int port, String control, String action, String arguments) throws IOException {
        // The element name is the part of action after '#': "ContentDirectory:1#Browse" gives
        // <u:Browse>, and the SOAPACTION header becomes
        // urn:schemas-upnp-org:service:ContentDirectory:1#Browse.
        String body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<u:" + action.substring(action.indexOf('#') + 1) + ">" + arguments
                + "</u:" + action.substring(action.indexOf('#') + 1) + "></s:Body></s:Envelope>";
        // Content-Length counts UTF-8 bytes, not chars, so arguments with non-ASCII text still get
        // the right length; the answer is decoded as UTF-8.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        return new String(httpBytes(port, "POST /upnp/control/" + control + " HTTP/1.1\r\nHost: 127.0.0.1\r\n"
                + "SOAPACTION: \"urn:schemas-upnp-org:service:" + action + "\"\r\nContent-Length: " + bytes.length
                + "\r\n\r\n" + body), StandardCharsets.UTF_8);
    }

    public static String browse(int port, String objectId, String flag, int start, int count) throws IOException {
        // Filter * asks for every property, and empty SortCriteria leaves the order to the server.
        return soap(port, "content_directory", "ContentDirectory:1#Browse", "<ObjectID>" + objectId
                + "</ObjectID><BrowseFlag>" + flag + "</BrowseFlag><Filter>*</Filter><StartingIndex>" + start
                + "</StartingIndex><RequestedCount>" + count + "</RequestedCount><SortCriteria></SortCriteria>");
    }

    /** The DIDL-Lite inside a Browse or Search answer, unescaped once. */
    public static String didl(String answer) {
        // 8 is the length of "<Result>"; only the first Result element is taken.
        String result = answer.substring(answer.indexOf("<Result>") + 8, answer.indexOf("</Result>"));
        // &amp; is replaced last so that only one level is undone: "&amp;lt;" becomes "&lt;", not
        // "<".
        return result.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    public static File writeJpeg(File file, int width, int height) throws IOException {
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Red rises along x and green along y, with blue at 0; with width 100, x = 50
                // gives red 127.
                image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8);
            }
        }
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /** An MP3 file with an ID3v2.3 tag: title, album, artist and genre. */
    public static File writeMp3(File file, String title, String album, String artist, String genre) throws IOException {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        // The frame IDs are the ID3v2.3 text frames for title, album, lead artist and genre.
        String[][] tags = { { "TIT2", title }, { "TALB", album }, { "TPE1", artist }, { "TCON", genre } };
        for (String[] tag : tags) {
            byte[] text = tag[1].getBytes(StandardCharsets.ISO_8859_1);
            frames.write(tag[0].getBytes(StandardCharsets.ISO_8859_1));
            int size = text.length + 1;
            // Four size bytes (only the low two filled), two zero flag bytes, then encoding byte 0
            // for ISO-8859-1; size counts that encoding byte plus the text, so title "ab" gives 3.
            frames.write(new byte[] { 0, 0, (byte) (size >> 8), (byte) size, 0, 0, 0 });
            frames.write(text);
        }
        int size = frames.size();
        // Tag header: ID3, version 3.0, no flags, then the total size of the frames as a syncsafe
        // number of four 7-bit groups; 200 bytes gives 0, 0, 1, 72.
        byte[] header = { 'I', 'D', '3', 3, 0, 0, (byte) ((size >> 21) & 0x7f), (byte) ((size >> 14) & 0x7f),
                (byte) ((size >> 7) & 0x7f), (byte) (size & 0x7f) };
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(header);
            frames.writeTo(out);
            // 4000 bytes of seeded filler follow the tag, the same on every run.
            out.write(randomBytes(4000, 7));
        }
        return file;
    }

    public static File writeBytes(File file, int length, long seed) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(randomBytes(length, seed));
        }
        return file;
    }

    public static byte[] randomBytes(int length, long seed) {
        byte[] bytes = new byte[length];
        // The same seed always gives the same bytes, so a test can rebuild the expected content
        // with another call.
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    public static void idleMain() {
        // Runs the tasks already queued on the Robolectric main looper, on the calling thread.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
