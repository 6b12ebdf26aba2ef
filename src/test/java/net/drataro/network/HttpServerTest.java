/*
 * Robolectric tests drive the server started by the Harness over real loopback sockets and
 * multicast. They cover the device and service description documents, SOAP control actions and
 * their faults, SUBSCRIBE/NOTIFY eventing, the device icon, and SSDP alive, byebye and M-SEARCH
 * answers. Each test builds a new Harness on a temporary media folder and stops it in tearDown,
 * and startServer returns the port that raw requests go to. The static helpers receive,
 * receiveUntil and readAll deal with datagram timeouts and read whole streams as ISO-8859-1, so
 * every byte survives as one char.
 */
package net.drataro.network;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mk.app.service.dlna.Harness;
import mk.app.service.dlna.util.PrefConf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The device documents, SOAP actions, eventing, icon and SSDP of DLNAService's own server. */
@RunWith(RobolectricTestRunner.class)
public class HttpServerTest {
    /**
     * The standard SSDP multicast group; the tests send to and listen on it at port 1900.
     */
    private static final String SSDP_HOST = "239.255.255.250";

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

    @Test
    public void servesTheDeviceDescriptionAndBothServiceDescriptions() throws IOException {
        // a network interface name saved before the start is read back beside the server port
        PrefConf.initPreferences(harness.app);
        // The interface name is saved and statics are reset before the start, so the server reads
        // it fresh; after the start the test expects the name read back and port 5017.
        PrefConf.setNetworkInterface("wlan0");
        Harness.resetStatics();
        int port = harness.startServer();
        assertEquals("wlan0", PrefConf.getNetworkInterface());
        assertEquals(5017, PrefConf.getServerPort());

        String description = Harness.http(port, "GET /description/fetch HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
        assertTrue(description, description.startsWith("HTTP/1.1 200 OK"));
        assertTrue(description.contains("<friendlyName>" + PrefConf.getDefaultDeviceName() + "</friendlyName>"));
        // The UDN must carry the UUID that PrefConf reports.
        assertTrue(description.contains("<UDN>uuid:" + PrefConf.getKeyUUID() + "</UDN>"));
        assertFalse(description.contains("uuid:0000000000"));
        assertTrue(description.contains("<deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType>"));

        String cds = Harness.http(port, "GET /UPnP_AV_ContentDirectory_1.0.xml HTTP/1.1\r\n\r\n");
        assertTrue(cds.startsWith("HTTP/1.1 200 OK"));
        assertTrue(cds.contains("<name>Browse</name>") && cds.contains("<name>Search</name>"));
        String cms = Harness.http(port, "GET /UPnP_AV_ConnectionManager_1.0.xml HTTP/1.1\r\n\r\n");
        assertTrue(cms.contains("<name>GetCurrentConnectionInfo</name>"));

        // A path the server does not know gets a 404.
        assertTrue(Harness.http(port, "GET /nothing/here HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404"));
    }

    @Test
    public void answersTheSoapActionsAndTheirFaults() throws IOException {
        int port = harness.startServer();

        // (?s) lets . match across the response's line breaks, so the pattern checks the status
        // line and a numeric Id anywhere in the body.
        String update = Harness.soap(port, "content_directory", "ContentDirectory:1#GetSystemUpdateID", "");
        assertTrue(update, update.matches("(?s)HTTP/1.1 200 OK.*<Id>\\d+</Id>.*"));
        assertTrue(Harness.soap(port, "content_directory", "ContentDirectory:1#GetSearchCapabilities", "")
                .contains("<SearchCaps>upnp:class,dc:title"));
        assertTrue(Harness.soap(port, "content_directory", "ContentDirectory:1#GetSortCapabilities", "")
                .contains("<SortCaps>"));
        assertTrue(Harness.soap(port, "connection_manager", "ConnectionManager:1#GetProtocolInfo", "")
                .contains("http-get:*:audio/mpeg:DLNA.ORG_PN=MP3"));
        assertTrue(Harness.soap(port, "connection_manager", "ConnectionManager:1#GetCurrentConnectionIDs", "")
                .contains("<ConnectionIDs>0</ConnectionIDs>"));

        String info = Harness.soap(port, "connection_manager", "ConnectionManager:1#GetCurrentConnectionInfo",
                "<ConnectionID>0</ConnectionID>");
        assertTrue(info.startsWith("HTTP/1.1 200 OK") && info.contains("<Status>OK</Status>"));
        // Connection ID 7 is unknown and must fault with HTTP 500 and UPnP error 402; an unknown
        // action name must fault with error 401.
        String unknownId = Harness.soap(port, "connection_manager", "ConnectionManager:1#GetCurrentConnectionInfo",
                "<ConnectionID>7</ConnectionID>");
        assertTrue(unknownId.startsWith("HTTP/1.1 500") && unknownId.contains("<errorCode>402</errorCode>"));
        String unknownAction = Harness.soap(port, "content_directory", "ContentDirectory:1#Shuffle", "<A>1</A>");
        assertTrue(unknownAction.startsWith("HTTP/1.1 500") && unknownAction.contains("<errorCode>401</errorCode>"));

        // The same registrar body is posted to two different control paths, and both must answer
        // their action.
        String body = "<s:Envelope><s:Body><u:IsAuthorized><DeviceID></DeviceID></u:IsAuthorized></s:Body></s:Envelope>";
        String authorized = Harness.http(port, "POST /upnp/control/MS_MediaReceiverRegistrar_control HTTP/1.1\r\n"
                + "SOAPACTION: \"urn:microsoft.com:service:X_MS_MediaReceiverRegistrar:1#IsAuthorized\"\r\n"
                + "Content-Length: " + body.length() + "\r\n\r\n" + body);
        assertTrue(authorized.contains("<u:IsAuthorizedResponse") && authorized.contains("<Result>1</Result>"));
        String validated = Harness.http(port, "POST /mrr/control HTTP/1.1\r\n"
                + "SOAPACTION: \"urn:microsoft.com:service:X_MS_MediaReceiverRegistrar:1#IsValidated\"\r\n"
                + "Content-Length: " + body.length() + "\r\n\r\n" + body);
        assertTrue(validated.contains("<u:IsValidatedResponse"));

        String put = Harness.http(port, "PUT /foo HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: 0\r\n\r\n");
        // A PUT must be refused with a 4xx status whose reason is "Method not allowed".
        assertTrue(put, put.matches("(?s)HTTP/1\\.1 4\\d\\d Method not allowed\r\n.*"));
    }

    @Test
    public void subscribersAreNotifiedOfShareChangesUntilTheyUnsubscribe() throws Exception {
        int port = harness.startServer();
        harness.waitForSync();
        BlockingQueue<String> notifications = new LinkedBlockingQueue<>();
        // Port 0 picks a free port on loopback, with a backlog of 5 pending connections.
        try (ServerSocket callback = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // The receiver queues the full text of each callback connection, read until the peer
            // closes. It returns when accept fails, which happens once try-with-resources closes
            // the callback socket at the end of the test.
            Thread receiver = new Thread(() -> {
                while (true) {
                    try (Socket s = callback.accept()) {
                        notifications.add(readAll(s.getInputStream()));
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            receiver.start();
            String callbackUrl = "http://127.0.0.1:" + callback.getLocalPort() + "/events";
            // a callback without a port (HTTP's 80, where nothing listens here) is first in line
            String portless = Harness.http(port, "SUBSCRIBE /upnp/event/content_directory HTTP/1.1\r\n"
                    + "CALLBACK: <http://127.0.0.1/events>\r\nNT: upnp:event\r\nTIMEOUT: Second-1800\r\n\r\n");
            assertTrue(portless, portless.startsWith("HTTP/1.1 200 OK"));

            // A SUBSCRIBE with no CALLBACK header must be refused with 412.
            assertTrue(Harness.http(port, "SUBSCRIBE /upnp/event/content_directory HTTP/1.1\r\nNT: upnp:event\r\n\r\n")
                    .startsWith("HTTP/1.1 412"));

            String subscribed = Harness.http(port, "SUBSCRIBE /upnp/event/content_directory HTTP/1.1\r\n"
                    + "CALLBACK: <" + callbackUrl + ">\r\nNT: upnp:event\r\nTIMEOUT: Second-1800\r\n\r\n");
            assertTrue(subscribed, subscribed.startsWith("HTTP/1.1 200 OK"));
            Matcher sid = Pattern.compile("SID: uuid:(\\S+)").matcher(subscribed);
            assertTrue(sid.find());
            assertFalse("each subscriber has its own SID", portless.contains("SID: uuid:" + sid.group(1) + "\r\n"));
            // The first event must arrive within 10 seconds as NOTIFY to /events with SEQ 0 and a
            // SystemUpdateID.
            String initial = notifications.poll(10, TimeUnit.SECONDS);
            assertNotNull(initial);
            assertTrue(initial.startsWith("NOTIFY /events HTTP/1.1") && initial.contains("SEQ: 0")
                    && initial.contains("<SystemUpdateID>"));

            // A renewal sends only SID and TIMEOUT and must return the same SID. The notification
            // it brings is taken off the queue here, so the queue is empty before the change
            // broadcast.
            String renewed = Harness.http(port, "SUBSCRIBE /upnp/event/content_directory HTTP/1.1\r\nSID: uuid:"
                    + sid.group(1) + "\r\nTIMEOUT: Second-1800\r\n\r\n");
            assertTrue(renewed.startsWith("HTTP/1.1 200 OK") && renewed.contains("SID: uuid:" + sid.group(1)));
            assertNotNull(notifications.poll(10, TimeUnit.SECONDS));

            // Turning image sharing off must send the next NOTIFY to this subscriber with SEQ 1.
            Intent change = new Intent("mk.app.service.DLNAInterface.change_image_contents");
            change.putExtra("mk.app.service.DLNAInterface.VALUE_IMAGE_CONTENTS", false);
            harness.app.sendBroadcast(change);
            harness.waitFor(() -> !notifications.isEmpty(), "a NOTIFY");
            String changed = notifications.poll();
            assertTrue(changed.contains("SEQ: 1\r\n") && changed.contains("SID: uuid:" + sid.group(1)));

            // After UNSUBSCRIBE another change must bring no NOTIFY within one second.
            assertTrue(Harness.http(port, "UNSUBSCRIBE /upnp/event/content_directory HTTP/1.1\r\nSID: uuid:"
                    + sid.group(1) + "\r\n\r\n").startsWith("HTTP/1.1 200 OK"));
            change.putExtra("mk.app.service.DLNAInterface.VALUE_IMAGE_CONTENTS", true);
            harness.app.sendBroadcast(change);
            Harness.idleMain();
            assertNull(notifications.poll(1, TimeUnit.SECONDS));
        }
    }

    @Test
    public void servesTheDefaultDeviceIcon() throws IOException {
        int port = harness.startServer();
        byte[] answer = Harness.httpBytes(port, "GET /icon/android_phone.png HTTP/1.1\r\n\r\n");
        String head = new String(answer, StandardCharsets.ISO_8859_1);
        assertTrue(head.startsWith("HTTP/1.1 200 OK") && head.contains("Content-Type: image/png"));
        // The raw resource is read as ISO-8859-1 and turned back into bytes with the same charset,
        // which maps bytes one to one, so the result is the file's exact bytes; they are compared
        // with the tail of the response.
        byte[] expected = readAll(harness.app.getResources()
                .openRawResource(mk.app.service.dlna.services.R.raw.android_phone)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = new byte[expected.length];
        System.arraycopy(answer, answer.length - expected.length, body, 0, expected.length);
        assertArrayEquals(expected, body);
    }

    @Test
    public void announcesItselfAliveAtStartAndByebyeAtStop() throws IOException {
        // The listener joins the group on port 1900 before the server starts, so the alive
        // announcement is not missed; after stop, a byebye carrying the USN with the device UUID
        // must follow.
        try (MulticastSocket listener = new MulticastSocket(1900)) {
            listener.joinGroup(InetAddress.getByName(SSDP_HOST));
            listener.setSoTimeout(20000);
            int port = harness.startServer();
            String alive = receiveUntil(listener, "NTS: ssdp:alive");
            assertTrue(alive.contains("LOCATION: http://127.0.0.1:" + port + "/description/fetch"));
            harness.stop();
            String byebye = receiveUntil(listener, "NTS: ssdp:byebye");
            assertTrue(byebye.contains("USN: uuid:" + PrefConf.getKeyUUID()));
        }
    }

    @Test
    public void answersSearchesWithUnicastRepliesThatLocateTheDescription() throws IOException {
        int port = harness.startServer();
        try (DatagramSocket client = new DatagramSocket()) {
            client.setSoTimeout(15000);
            String search = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\n"
                    + "MX: 1\r\nST: urn:schemas-upnp-org:device:MediaServer:1\r\n\r\n";
            byte[] bytes = search.getBytes(StandardCharsets.US_ASCII);
            String reply = null;
            // UDP can drop packets, so the search is sent up to 5 times, each time waiting 3
            // seconds for a reply.
            for (int attempt = 0; attempt < 5 && reply == null; attempt++) {
                client.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(SSDP_HOST), 1900));
                reply = receive(client, 3000);
            }
            assertNotNull("no answer to M-SEARCH", reply);
            assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK"));
            assertTrue(reply.contains("ST: urn:schemas-upnp-org:device:MediaServer:1"));
            // LOCATION is split into host, port and path; the port must be the server's, and
            // fetching that path must return the description.
            Matcher location = Pattern.compile("LOCATION: http://([^:]+):(\\d+)(/\\S+)").matcher(reply);
            assertTrue(location.find());
            assertEquals(port, Integer.parseInt(location.group(2)));
            String description = Harness.http(Integer.parseInt(location.group(2)),
                    "GET " + location.group(3) + " HTTP/1.1\r\n\r\n");
            assertTrue(description.contains("<friendlyName>"));

            String all = search.replace("urn:schemas-upnp-org:device:MediaServer:1", "ssdp:all");
            // With ssdp:all as the target, replies are collected until 3 seconds pass with none;
            // each of the four search targets listed must appear among them.
            client.send(new DatagramPacket(all.getBytes(StandardCharsets.US_ASCII), all.length(),
                    InetAddress.getByName(SSDP_HOST), 1900));
            StringBuilder targets = new StringBuilder();
            String answer;
            while ((answer = receive(client, 3000)) != null) {
                targets.append(answer);
            }
            for (String st : new String[] { "upnp:rootdevice", "uuid:" + PrefConf.getKeyUUID(),
                    "urn:schemas-upnp-org:service:ContentDirectory:1", "urn:schemas-upnp-org:service:ConnectionManager:1" }) {
                assertTrue(st, targets.toString().contains("ST: " + st + "\r\n"));
            }
        }
    }

    /**
     * A 2048-byte buffer takes one datagram; a longer datagram is cut to the buffer size. Returns
     * null when the timeout passes with nothing received.
     */
    private static String receive(DatagramSocket socket, int timeout) throws IOException {
        byte[] buffer = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        socket.setSoTimeout(timeout);
        try {
            socket.receive(packet);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
    }

    /**
     * Packets without the marker, such as other SSDP traffic on the group, are skipped until one
     * matches or 20 seconds pass, and then it throws AssertionError.
     */
    private static String receiveUntil(DatagramSocket socket, String marker) throws IOException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            String packet = receive(socket, 20000);
            if (packet != null && packet.contains(marker)) {
                return packet;
            }
        }
        throw new AssertionError("no packet with " + marker);
    }

    /**
     * Reads until end of stream; ISO-8859-1 maps each byte to one char, so callers can convert
     * back to the exact bytes.
     */
    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("ISO-8859-1");
    }
}
