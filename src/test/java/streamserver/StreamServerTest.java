/*
 * Runs StreamServer over real HTTP on loopback, with a fresh server for each test that serves a
 * temporary folder and is stopped afterwards. The helpers open a connection with a chosen
 * User-Agent, read up to a byte limit, and take the figures line out of the /7.html body. The
 * tests check file serving and path containment, the endless live frame stream, and the listener
 * counts on the status page.
 */
package streamserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StreamServerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StreamServer server;

    @Before
    public void setUp() throws IOException {
        // Port 0 makes the system pick a free port, so tests read it back through getPort after
        // start.
        server = new StreamServer(0, folder.getRoot());
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private HttpURLConnection open(String path, String userAgent) throws IOException {
        // The User-Agent matters because the server counts distinct clients by address plus
        // User-Agent.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Stops at length bytes or at end of stream, whichever comes first; each read asks only
        // for what remains, so the live stream, which never returns -1, still ends the loop.
        for (int n; out.size() < length && (n = in.read(buffer, 0, Math.min(buffer.length, length - out.size()))) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private String status() throws IOException {
        HttpURLConnection connection = open("/7.html", "Mozilla/5.0");
        String page = new String(readFully(connection.getInputStream(), 10000), StandardCharsets.UTF_8);
        connection.disconnect();
        // If no body is found, the whole page is returned so a failing assertion shows it.
        Matcher body = Pattern.compile("<body>(.*)</body>").matcher(page);
        return body.find() ? body.group(1) : page;
    }

    @Test
    public void servesFilesUnderTheRootAndNothingOutsideIt() throws IOException {
        File file = new File(folder.newFolder("music"), "a b.mp3");
        byte[] bytes = {1, 2, 3, 4, 5};
        Files.write(file.toPath(), bytes);

        HttpURLConnection connection = open("/music/a%20b.mp3", "test");
        assertEquals(200, connection.getResponseCode());
        assertEquals("audio/mpeg", connection.getContentType());
        assertArrayEquals(bytes, readFully(connection.getInputStream(), 100));
        assertEquals(404, open("/music/missing.mp3", "test").getResponseCode());
        // The path resolves outside the canonical root, so the server answers 404 as for a missing
        // file.
        assertEquals(404, open("/music/../../etc/passwd", "test").getResponseCode());
    }

    @Test
    public void liveStreamSendsMpegFramesForAsLongAsTheClientReads() throws IOException {
        HttpURLConnection connection = open(StreamServer.STREAM_PATH, "player");
        assertEquals(200, connection.getResponseCode());
        assertEquals("audio/mpeg", connection.getContentType());
        assertEquals("128", connection.getHeaderField("icy-br"));
        // Well past one frame: the stream keeps going in real time.
        byte[] bytes = readFully(connection.getInputStream(), 5000);
        // A frame is 144*128000/44100 = 417 bytes lasting about 26 ms, so 5000 bytes spans about
        // twelve frames.
        assertEquals(5000, bytes.length);
        // 0xFF 0xFB is the start of the MPEG-1 Layer III frame header.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xFB, bytes[1]);
        connection.disconnect();
    }

    @Test
    public void statusPageCountsOpenStreamsPeakAndDistinctClients() throws Exception {
        server.setSongTitle("Artist - Song, live");
        // The order is current, status, peak, max, unique, bitrate, title; the title's comma is
        // kept as is because the title comes last.
        assertEquals("0,1,0,32,0,128,Artist - Song, live", status());

        HttpURLConnection first = open(StreamServer.STREAM_PATH, "player one");
        readFully(first.getInputStream(), 100);
        HttpURLConnection second = open(StreamServer.STREAM_PATH, "player two");
        readFully(second.getInputStream(), 100);
        HttpURLConnection third = open(StreamServer.STREAM_PATH, "player two");
        readFully(third.getInputStream(), 100);
        // The peak is 3, but unique is 2 because the second and third share the address and
        // "player two".
        assertEquals("3,1,3,32,2,128,Artist - Song, live", status());

        first.disconnect();
        second.disconnect();
        server.setSongTitle("Next");
        // The peak stays 3, and unique stays 1 because "player two" still has one open stream.
        String expected = "1,1,3,32,1,128,Next";
        // The server notices a client has left at its next write.
        for (int i = 0; i < 100 && !expected.equals(status()); i++) {
            Thread.sleep(20);
        }
        // This polls for up to about two seconds, and the final assert reports the last status
        // seen.
        assertEquals(expected, status());
        third.disconnect();
    }
}
