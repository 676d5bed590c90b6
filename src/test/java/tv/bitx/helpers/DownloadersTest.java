/*
 * Exercises the metadata and subtitle downloaders against the test backend: a title lookup that
 * succeeds or fails, then one subtitle list whose three entries are each handed to the app's
 * subtitle server and read back as WebVTT. lookUp wraps the asynchronous metadata call in a
 * blocking one, which the subtitle test also uses to get its input.
 */
package tv.bitx.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.videolan.vlc.VLCApplication;

import tv.bitx.chromecast.SubtitleServer;
import tv.bitx.model.SubData;
import tv.bitx.providers.MovieMetaProvider;
import tv.bitx.providers.SubtitlesProvider;
import tv.bitx.test.Backend;
import tv.bitx.test.Wait;

@RunWith(RobolectricTestRunner.class)
public class DownloadersTest {

    @Before
    public void startBackend() {
        Backend.ensureStarted();
    }

    private static MovieMetaProvider.MetaData[] lookUp(String name, AtomicReference<Exception> error) {
        // One-element arrays let the callback lambda store its results, since the locals it
        // captures must be effectively final.
        final MovieMetaProvider.MetaData[] result = new MovieMetaProvider.MetaData[1];
        final boolean[] answered = new boolean[1];
        MetaDownloader.getInstance().getMetaData(name, (metaData, e) -> {
            result[0] = metaData;
            error.set(e);
            answered[0] = true;
        });
        // Right after the call the name is still being searched, so the answer arrives later. The
        // wait allows 10 s, and the search must be over once the answer has come.
        assertTrue(MetaDownloader.getInstance().isSearching(name));
        assertTrue(Wait.until(() -> answered[0], 10000));
        assertTrue(!MetaDownloader.getInstance().isSearching(name));
        return result;
    }

    @Test
    public void metadataArrivesForAKnownNameAndAnUnknownOneFails() {
        AtomicReference<Exception> error = new AtomicReference<>();
        MovieMetaProvider.MetaData metaData = lookUp("big buck bunny", error)[0];
        // The same reference serves both lookups. The callback overwrites it each time, so the
        // later check sees only the unknown name's error.
        assertNull(error.get());
        assertEquals("Big Buck Bunny", metaData.title);
        assertEquals("1254207", metaData.imdb_id);
        assertTrue(metaData.overview.startsWith("A giant rabbit"));
        assertTrue(metaData.images.poster.endsWith("/files/poster.png"));

        assertNull(lookUp("No Such Movie", error)[0]);
        assertNotNull(error.get());
    }

    @Test
    public void eachKindOfSubtitleIsDownloadedAndUnpacked() throws Exception {
        // The capitalised name must find the same movie as the lower-case one above.
        MovieMetaProvider.MetaData metaData = lookUp("Big Buck Bunny", new AtomicReference<>())[0];
        AtomicReference<Map<String, SubData>> list = new AtomicReference<>();
        SubsDownloader.getInstance().getSubtitles("Big.Buck.Bunny.mkv", metaData, new SubtitlesProvider.SubtitlesListCallback() {
            @Override
            public void onSuccess(Map<String, SubData> subtitles) {
                list.set(subtitles);
            }

            @Override
            public void onFailure(Exception e) {
                // A failure is rethrown from the callback as an assertion error.
                throw new AssertionError(e);
            }
        });
        assertTrue(Wait.until(() -> list.get() != null, 10000));
        assertEquals(3, list.get().size());
        // The German file is read as ISO-8859-1, and the umlauts and ß of its expected line must
        // still come back intact once served.
        assertEquals("ISO-8859-1", list.get().get("de").encoding);

        SubtitleServer server = VLCApplication.getInstance().getSubtitleServer();
        String[][] expected = {{"en", "The bunny wakes up."}, {"de", "Der Hase wacht auf. Grüße!"}, {"fr", "Le lapin se réveille."}};
        for (String[] language : expected) {
            SubData subData = list.get().get(language[0]);
            // Each subtitle is added to the server before its URL is generated and fetched.
            server.addSubtitles(subData);
            HttpURLConnection connection = (HttpURLConnection) new URL(server.generateUrlForSubtitles(subData)).openConnection();
            assertEquals(200, connection.getResponseCode());
            assertEquals("text/vtt", connection.getContentType());
            String vtt = read(connection.getInputStream());
            assertTrue(vtt, vtt.contains(language[1]));
        }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        // Decodes the body as UTF-8, so the accented lines match only if the server sends UTF-8.
        return out.toString("UTF-8");
    }
}
