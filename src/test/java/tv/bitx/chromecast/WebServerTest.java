/*
 * Checks the direct file server over loopback port 1235: whole-file and range GETs, the cap on
 * open-ended ranges, the 416 answer past the end, and a kept-alive connection that takes a second
 * request and answers an unknown method with 400. Each test gets a fresh server, started in
 * startServer on a file of seeded random bytes and stopped in stopServer.
 */
package tv.bitx.chromecast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebServerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private byte[] content;
    private WebServer server;

    @Before
    public void startServer() throws IOException {
        // The file is 3 MiB plus 17 bytes, 3145745 in all, so it is larger than one open-range
        // answer and its length is not a round number. Seed 1 makes the bytes the same on every
        // run.
        content = new byte[3 * 1024 * 1024 + 17];
        new Random(1).nextBytes(content);
        File file = folder.newFile("movie.mp4");
        Files.write(file.toPath(), content);
        server = new WebServer(file);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private HttpURLConnection get(String range) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:1235/movie.mp4").openConnection();
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        return connection;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void servesTheWholeFileAndItsRanges() throws IOException {
        HttpURLConnection whole = get(null);
        assertEquals(200, whole.getResponseCode());
        assertArrayEquals(content, read(whole.getInputStream()));

        HttpURLConnection middle = get("bytes=100-1099");
        assertEquals(206, middle.getResponseCode());
        // Range ends are inclusive: 100-1099 is 1000 bytes, copied here as the half-open range 100
        // to 1100.
        assertEquals("bytes 100-1099/" + content.length, middle.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(content, 100, 1100), read(middle.getInputStream()));

        // An open end is cut to the server's buffer size.
        HttpURLConnection open = get("bytes=1000-");
        assertEquals(206, open.getResponseCode());
        // The answer runs from byte 1000 to byte 1049576 inclusive, 1048577 bytes, so the cap
        // counts one byte more than 1 MiB.
        assertArrayEquals(Arrays.copyOfRange(content, 1000, 1000 + 1024 * 1024 + 1), read(open.getInputStream()));

        HttpURLConnection suffix = get("bytes=-500");
        assertEquals(206, suffix.getResponseCode());
        assertArrayEquals(Arrays.copyOfRange(content, content.length - 500, content.length), read(suffix.getInputStream()));

        // A start 10 bytes past the end of the file cannot be met.
        assertEquals(416, get("bytes=" + (content.length + 10) + "-").getResponseCode());
    }

    @Test
    public void keepsTheConnectionAliveAndRefusesAnUnknownMethod() throws IOException {
        try (Socket socket = new Socket("127.0.0.1", 1235)) {
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            // A path other than movie.mp4 is answered with the same file's bytes, as the check of
            // the body shows.
            out.write("GET /a HTTP/1.1\r\nRange: bytes=0-9\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            String first = readHead(in);
            assertTrue(first, first.startsWith("HTTP/1.1 206"));
            byte[] body = new byte[10];
            // A read may return fewer bytes than asked, so this loops until all ten have arrived.
            for (int n = 0; n < 10; ) {
                n += in.read(body, n, 10 - n);
            }
            assertArrayEquals(Arrays.copyOf(content, 10), body);
            // Sending the second request on the same socket shows the connection stayed open after
            // the ranged answer.
            out.write("BREW /a HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            String second = readHead(in);
            assertTrue(second, second.startsWith("HTTP/1.1 400"));
        }
    }

    /**
     * Reads one byte at a time up to the blank line, so no body byte is consumed. At end of stream
     * it returns what it has.
     */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b == -1) {
                break;
            }
            head.append((char) b);
        }
        return head.toString();
    }
}
