/*
 * Runs the content directory and its HTTP server over six real files: three pictures in two
 * folders, two tagged MP3s and one MP4. Each test sends Browse or Search SOAP requests, or raw
 * HTTP requests, to the server's port. It pulls ids, resource URLs and album art paths out of the
 * returned DIDL with regular expressions, then requests those paths to check streaming, byte
 * ranges, DLNA headers and thumbnails. The setup waits until the sync has filled all three tables,
 * so every test starts from the same rows.
 */
package mk.app.service.dlna.services;

import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mk.app.service.dlna.Harness;
import mk.app.service.dlna.provider.DlnaStore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Browse, Search, streaming and thumbnails over a small database of real files. */
@RunWith(RobolectricTestRunner.class)
public class ContentDirectoryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Harness harness;
    private int port;
    private File clip;

    @Before
    public void setUp() throws IOException {
        harness = new Harness(tmp.newFolder("media"));
        Harness.writeJpeg(new File(harness.media, "Camera/a.jpg"), 800, 600);
        Harness.writeJpeg(new File(harness.media, "Camera/b.jpg"), 100, 80);
        // Private holds the one picture that the unshared-folder test hides.
        Harness.writeJpeg(new File(harness.media, "Private/secret.jpg"), 50, 50);
        Harness.writeMp3(new File(harness.media, "Music/one.mp3"), "Song One", "First Album", "The Band", "Rock");
        // The artist name thumbs is used by the streaming test, which browses the artist container
        // of that name.
        Harness.writeMp3(new File(harness.media, "Music/blue.mp3"), "Blue Tune", "Second Album", "thumbs", "Jazz");
        // The clip is kept for comparing streamed bytes with the file. Its 20000-byte length is
        // what the range checks below rely on.
        clip = Harness.writeBytes(new File(harness.media, "Movies/clip.mp4"), 20000, 3);
        // The server's port is kept for every request.
        port = harness.startServer();
        harness.waitFor(() -> harness.count(DlnaStore.ImagesDlnaColumns.CONTENT_URI, null) == 3
                && harness.count(DlnaStore.AudioDlnaColumns.CONTENT_URI, null) == 2
                && harness.count(DlnaStore.VideoDlnaColumns.CONTENT_URI, null) == 1, "the media sync");
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    @Test
    public void browsesTheRootOneLevelDownAndAnItemsMetadata() throws IOException {
        // As the paging test's calls show, the arguments are object id, browse flag, start index
        // and count, and didl pulls the result out of the raw answer.
        String root = Harness.browse(port, "0", "BrowseDirectChildren", 0, 10);
        assertTrue(root.startsWith("HTTP/1.1 200 OK"));
        // The root's three containers come in the order Video, Audio, Images.
        assertEquals(Arrays.asList("Video@0", "Audio@0", "Images@0"), ids(Harness.didl(root), "container"));
        assertTrue(root.contains("<NumberReturned>3</NumberReturned>") && root.contains("<TotalMatches>3</TotalMatches>"));
        assertTrue(Harness.didl(Harness.browse(port, "0", "BrowseMetadata", 0, 1))
                .contains("<container id=\"0\" parentID=\"-1\" restricted=\"1\" childCount=\"3\">"));

        assertEquals(Arrays.asList("Audio@0/Albums", "Audio@0/Artists", "Audio@0/Genre", "Audio@0/all"),
                ids(Harness.didl(Harness.browse(port, "Audio@0", "BrowseDirectChildren", 0, 10)), "container"));
        String genres = Harness.didl(Harness.browse(port, "Audio@0/Genre", "BrowseDirectChildren", 0, 10));
        // Genres come from the MP3 tags and are listed Jazz before Rock.
        assertEquals(Arrays.asList("Audio@0/Genre/Jazz", "Audio@0/Genre/Rock"), ids(genres, "container"));

        String rock = Harness.didl(Harness.browse(port, "Audio@0/Genre/Rock", "BrowseDirectChildren", 0, 10));
        List<String> items = ids(rock, "item");
        assertEquals(1, items.size());
        String item = Harness.didl(Harness.browse(port, items.get(0), "BrowseMetadata", 0, 1));
        // The title is the file name, not the Song One tag, and size equals the file's length. The
        // res URL is the Audio all container plus the item id from its $ onward, whichever
        // container the item was browsed under.
        assertTrue(item, item.contains("<dc:title>one.mp3</dc:title>")
                && item.contains("<upnp:class>object.item.audioItem.musicTrack</upnp:class>")
                && item.contains("<upnp:artist>The Band</upnp:artist>") && item.contains("<upnp:album>First Album</upnp:album>")
                && item.contains("<upnp:genre>Rock</upnp:genre>")
                && item.contains("protocolInfo=\"http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=")
                && item.contains("size=\"" + new File(harness.media, "Music/one.mp3").length() + "\"")
                && item.contains(">http://127.0.0.1:" + port + "/res/Audio@0/all"
                        + items.get(0).substring(items.get(0).indexOf('$')) + "</res>"));
    }

    @Test
    public void pagesChildrenAndAnswersFaults() throws IOException {
        String all = Harness.didl(Harness.browse(port, "Images@0/all", "BrowseDirectChildren", 0, 10));
        List<String> every = ids(all, "item");
        assertEquals(3, every.size());
        // Start index 1 with count 1 returns the second of the three ids, while TotalMatches still
        // counts all three.
        String page = Harness.browse(port, "Images@0/all", "BrowseDirectChildren", 1, 1);
        assertEquals(every.subList(1, 2), ids(Harness.didl(page), "item"));
        assertTrue(page.contains("<NumberReturned>1</NumberReturned>") && page.contains("<TotalMatches>3</TotalMatches>"));
        // A start index past the 3 items returns no items rather than an error.
        assertTrue(Harness.browse(port, "Images@0/all", "BrowseDirectChildren", 5, 10)
                .contains("<NumberReturned>0</NumberReturned>"));

        // An unknown object id gives error code 701.
        assertTrue(Harness.browse(port, "NONEXISTENT_OBJECT", "BrowseDirectChildren", 0, 10)
                .contains("<errorCode>701</errorCode>"));
        // BrowseMetadata with a non-zero start index, and a requested count of 0, both give error
        // code 402.
        assertTrue(Harness.browse(port, "0", "BrowseMetadata", 2, 10).contains("<errorCode>402</errorCode>"));
        assertTrue(Harness.browse(port, "0", "BrowseDirectChildren", 0, 0).contains("<errorCode>402</errorCode>"));
        // An unknown child under a known container is answered with HTTP status 720 in the status
        // line.
        assertTrue(Harness.browse(port, "Images@0/Nowhere", "BrowseDirectChildren", 0, 10).startsWith("HTTP/1.1 720"));
    }

    @Test
    public void searchesByClassAndByTitle() throws IOException {
        // Both MP3s derive from the audio item class.
        String audio = search("0", "upnp:class derivedfrom \"object.item.audioItem\"");
        assertEquals(2, ids(Harness.didl(audio), "item").size());
        assertTrue(audio.contains("<TotalMatches>2</TotalMatches>"));

        // BLUE in capitals still finds the lower-case title, so contains ignores case, and the one
        // hit is blue.mp3.
        String titled = Harness.didl(search("0", "dc:title contains \"BLUE\""));
        assertEquals(1, ids(titled, "item").size());
        assertTrue(titled.contains("<dc:title>blue.mp3</dc:title>"));

        // The or picks one.mp3 by its Rock genre and blue.mp3 because Second Album contains second
        // in another case. Both are items, so the and keeps two.
        assertEquals(2, ids(Harness.didl(search("Audio@0",
                "(upnp:genre = \"Rock\" or upnp:album contains \"second\") and upnp:class derivedfrom \"object.item\"")),
                "item").size());
        // The wildcard under the root matches every item: 3 pictures, 2 songs and 1 clip make 6.
        assertEquals(6, ids(Harness.didl(search("0", "*")), "item").size());
        assertEquals(0, ids(Harness.didl(search("Images@0", "upnp:class derivedfrom \"object.item.videoItem\"")),
                "item").size());
        // A criterion cut off before its operand gets status 720.
        assertTrue(search("0", "dc:title contains").startsWith("HTTP/1.1 720"));
    }

    @Test
    public void streamsRangesAndHeadAndRefusesBadRequests() throws IOException {
        // Video all holds only the clip, so the first res URL is its stream. path keeps the part
        // from /res/ onward for raw requests.
        String url = resUrl(Harness.didl(Harness.browse(port, "Video@0/all", "BrowseDirectChildren", 0, 10)));
        String path = url.substring(url.indexOf("/res/"));
        byte[] bytes = Files.readAllBytes(clip.toPath());

        // The features header is asked for with getcontentFeatures.dlna.org set to 1. The range
        // end is inclusive, so bytes 100 to 199 are 100 bytes, compared against copyOfRange from
        // 100 to 200.
        Response part = get("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nRange: bytes=100-199\r\n"
                + "getcontentFeatures.dlna.org: 1\r\n\r\n");
        assertTrue(part.head.startsWith("HTTP/1.1 206 Partial Content"));
        assertTrue(part.head.contains("CONTENT-RANGE: bytes 100-199/20000"));
        assertTrue(part.head.contains("Content-Type: video/mp4"));
        assertTrue(part.head.contains("ContentFeatures.dlna.org: DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520;"));
        assertArrayEquals(Arrays.copyOfRange(bytes, 100, 200), part.body);

        // An open range runs to the last byte: 19990- on a 20000-byte file is 19990 to 19999, ten
        // bytes.
        Response tail = get("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nRange: bytes=19990-\r\n\r\n");
        assertTrue(tail.head.contains("CONTENT-RANGE: bytes 19990-19999/20000"));
        assertArrayEquals(Arrays.copyOfRange(bytes, 19990, 20000), tail.body);

        // one byte, the body read off the socket up to its end
        byte[] one = Harness.httpBytes(port, "GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nRange: bytes=5-5\r\n\r\n");
        String oneHead = new String(one, StandardCharsets.ISO_8859_1);
        assertTrue(oneHead.contains("CONTENT-RANGE: bytes 5-5/20000") && oneHead.contains("Content-Length: 1\r\n"));
        assertArrayEquals(new byte[] { bytes[5] }, Arrays.copyOfRange(one, oneHead.indexOf("\r\n\r\n") + 4, one.length));

        Response whole = get("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
        assertTrue(whole.head.startsWith("HTTP/1.1 200 OK"));
        assertArrayEquals(bytes, whole.body);

        // A HEAD answer states the full length, 20000, with the 200 status.
        Response head = get("HEAD " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
        assertTrue(head.head.startsWith("HTTP/1.1 200 OK") && head.head.contains("Content-Length: 20000"));
        assertEquals(0, head.body.length);

        // A range that starts past the file's 20000 bytes gets 416.
        assertTrue(get("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nRange: bytes=30000-40000\r\n\r\n")
                .head.contains("HTTP/1.1 416"));
        // A time-seek header and the Interactive transfer mode are both refused with 406 for this
        // clip.
        assertTrue(get("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nTimeSeekRange.dlna.org: npt=0-\r\n\r\n")
                .head.startsWith("HTTP/1.1 406"));
        assertTrue(get("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\ntransferMode.dlna.org: Interactive\r\n\r\n")
                .head.contains("HTTP/1.1 406"));
        // A request without Host gets 400, and so does a contentFeatures request with the value 2.
        assertTrue(get("GET " + path + " HTTP/1.1\r\n\r\n").head.startsWith("HTTP/1.1 400"));
        assertTrue(get("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\ngetcontentFeatures.dlna.org: 2\r\n\r\n")
                .head.startsWith("HTTP/1.1 400"));

        // an item under a container named from its tags ("thumbs") streams as under Audio@0/all
        String songUrl = resUrl(Harness.didl(Harness.browse(port, "Audio@0/Artists/thumbs", "BrowseDirectChildren", 0, 10)));
        Response song = get("GET " + songUrl.substring(songUrl.indexOf("/res/")) + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
        assertTrue(song.head, song.head.startsWith("HTTP/1.1 200 OK") && song.head.contains("Content-Type: audio/mpeg"));
        assertArrayEquals(Files.readAllBytes(new File(harness.media, "Music/blue.mp3").toPath()), song.body);
    }

    @Test
    public void servesThumbnailsAndSmallPicturesAsJpeg() throws IOException {
        // Count 1 returns just the first picture, whose album art URI and small JPEG resource are
        // then fetched.
        String didl = Harness.didl(Harness.browse(port, "Images@0/all", "BrowseDirectChildren", 0, 1));
        // The group keeps only the path, so the request can be written against the harness port.
        Matcher art = Pattern.compile("<upnp:albumArtURI[^>]*>http://127.0.0.1:\\d+(/[^<]+)</upnp:albumArtURI>").matcher(didl);
        assertTrue(didl, art.find());
        Response thumb = get("GET " + art.group(1) + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
        assertTrue(thumb.head.startsWith("HTTP/1.1 200 OK"));
        assertJpeg(thumb.body);
        // the headers all come before the picture, and the answer ends with the picture's last bytes
        byte[] whole = Harness.httpBytes(port, "GET " + art.group(1) + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
        assertTrue(thumb.head.contains("Server: ") && thumb.head.contains("Connection: Close"));
        assertEquals(0xd9, whole[whole.length - 1] & 0xff);
        assertEquals(0xff, whole[whole.length - 2] & 0xff);

        // The small variant's URL is the res tagged with the JPEG_SM profile, ending in $SM.
        Matcher small = Pattern.compile("DLNA.ORG_PN=JPEG_SM;[^>]*>http://127.0.0.1:\\d+(/[^<]+\\$SM)</res>").matcher(didl);
        assertTrue(didl, small.find());
        Response picture = get("GET " + small.group(1) + " HTTP/1.1\r\nHost: 127.0.0.1\r\ngetcontentFeatures.dlna.org: 1\r\n\r\n");
        assertTrue(picture.head.contains("Content-Type: image/jpeg") && picture.head.contains("DLNA.ORG_PN=JPEG_SM"));
        assertJpeg(picture.body);
    }

    @Test
    public void leavesAnUnsharedFolderOutOfBrowse() throws IOException {
        int privateBucket;
        // The bucket id is stored as a string, so it is parsed to the int that setFolderShare
        // takes.
        try (Cursor c = harness.app.getContentResolver().query(DlnaStore.ImagesDlnaColumns.CONTENT_URI,
                new String[] { "bucket_id" }, "bucket_display_name=?", new String[] { "Private" }, null)) {
            c.moveToFirst();
            privateBucket = Integer.parseInt(c.getString(0));
        }
        // Media type 1 with share 0 unshares the Private folder's pictures, and the call returns
        // 0.
        assertEquals(0, new DLNAResourceManage(harness.app).setFolderShare(1, privateBucket, 0));

        String folders = Harness.didl(Harness.browse(port, "Images@0/Folder", "BrowseDirectChildren", 0, 10));
        assertEquals(1, ids(folders, "container").size());
        assertTrue(folders.contains("<dc:title>Camera</dc:title>"));
        assertFalse(folders.contains("Private"));
        // Only a.jpg and b.jpg remain under the all container.
        assertEquals(2, ids(Harness.didl(Harness.browse(port, "Images@0/all", "BrowseDirectChildren", 0, 10)),
                "item").size());
        // Even a direct metadata request for the hidden folder gets status 720.
        assertTrue(Harness.browse(port, "Images@0/Folder/" + privateBucket, "BrowseMetadata", 0, 1)
                .startsWith("HTTP/1.1 720"));
    }

    private static void assertJpeg(byte[] body) {
        // A JPEG starts with the FF D8 marker, and the length check keeps very short bodies from
        // passing.
        assertTrue("not a JPEG", body.length > 4 && (body[0] & 0xff) == 0xff && (body[1] & 0xff) == 0xd8);
    }

    private String search(String container, String criteria) throws IOException {
        // The criteria go inside an XML element of the SOAP body. Ampersands are escaped before
        // quotes become &quot;, which would otherwise turn into &amp;quot;.
        String escaped = criteria.replace("&", "&amp;").replace("\"", "&quot;");
        // The count of 50 is above the 6 items in the store, so one page holds every match.
        return Harness.soap(port, "content_directory", "ContentDirectory:1#Search", "<ContainerID>" + container
                + "</ContainerID><SearchCriteria>" + escaped + "</SearchCriteria><Filter>*</Filter>"
                + "<StartingIndex>0</StartingIndex><RequestedCount>50</RequestedCount><SortCriteria></SortCriteria>");
    }

    private static List<String> ids(String didl, String element) {
        List<String> ids = new ArrayList<>();
        // Takes the id attribute of each opening tag of the named element, in document order.
        Matcher m = Pattern.compile("<" + element + " id=\"([^\"]+)\"").matcher(didl);
        while (m.find()) {
            // Ids are XML-escaped inside the DIDL, and only &amp; is turned back into &.
            ids.add(m.group(1).replace("&amp;", "&"));
        }
        return ids;
    }

    private static String resUrl(String didl) {
        // Matches only res elements whose size attribute follows protocolInfo directly, and
        // returns the first one's URL.
        Matcher m = Pattern.compile("<res protocolInfo=\"[^\"]*\" size=\"\\d+\"[^>]*>([^<]+)</res>").matcher(didl);
        assertTrue(didl, m.find());
        return m.group(1);
    }

    /**
     * Holds an answer's header text and the body bytes cut from it.
     */
    private static class Response {
        String head;
        byte[] body;
    }

    /** Splits an answer at its first blank line; the body is Content-Length bytes long. */
    private Response get(String request) throws IOException {
        byte[] answer = Harness.httpBytes(port, request);
        // ISO-8859-1 maps every byte to one character, so indexes in the text equal byte offsets
        // in the answer.
        String text = new String(answer, StandardCharsets.ISO_8859_1);
        Response response = new Response();
        int end = text.indexOf("\r\n\r\n");
        // Without a blank line, the whole answer counts as head and the body stays empty.
        response.head = end < 0 ? text : text.substring(0, end);
        Matcher length = Pattern.compile("Content-Length: (\\d+)").matcher(response.head);
        // The body length comes from Content-Length, or is 0 when the header is missing or the
        // request is HEAD.
        int size = length.find() && !request.startsWith("HEAD") ? Integer.parseInt(length.group(1)) : 0;
        // The cut is also capped at the answer's length: a Content-Length of 20000 with only 50
        // bytes after the blank line keeps just those 50 bytes.
        response.body = end < 0 ? new byte[0] : Arrays.copyOfRange(answer, end + 4, Math.min(answer.length, end + 4 + size));
        return response;
    }
}
