/*
 * Runs the two background tasks that gather track info, MetadataFetchTask for a stream's status
 * page and RemoteInfoTask for a remote file's tags, against the local server from Host.serve(),
 * and waits for each callback before asserting.
 */
package belmeria.alishmas.mehdi.jahani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.serve();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    StreamMetadata fetch(String url) {
        // The empty() value marks no answer yet; the wait ends when the callback stores anything
        // else, null included, which is how the failure cases return.
        AtomicReference<StreamMetadata> result = new AtomicReference<>(StreamMetadata.empty());
        new MetadataFetchTask(result::set).execute(url);
        Host.waitFor(() -> result.get() != StreamMetadata.empty());
        return result.get();
    }

    @Test
    public void theStreamServersStatusLineIsParsed() {
        // Comma fields map in order to current, status, peak, max, unique listeners and bitrate;
        // everything after the sixth comma is the title, so "Song, live" keeps its comma.
        StreamMetadata metadata = fetch("http://localhost:18080/stream");
        assertEquals(2, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(5, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(3, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Evening Tones", metadata.getTitle());
        assertEquals("Song, live", MetadataFetchTask.parse("<html><body>1,1,1,1,1,64,Song, live</body></html>").getTitle());
    }

    @Test
    public void aMissingPageOrServerOrABadLineGivesNull() {
        // First the status page goes missing, then a line with too few fields, then no server at
        // all; each must give null.
        Host.respond(server, "/other/7.html", "text/html", "no status".getBytes());
        server.removeContext("/7.html");
        assertNull(fetch("http://localhost:18080/stream"));
        Host.respond(server, "/7.html", "text/html", "<body>1,2</body>".getBytes());
        assertNull(fetch("http://localhost:18080/stream"));
        server.stop(0);
        assertNull(fetch("http://localhost:18080/stream"));
    }

    @Test
    public void remoteTagsAreRead() {
        String url = "http://localhost:18080/tone_c.wav";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "C");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tester");
        // Only title and artist are set in the shadow retriever, so album comes back null.
        String[][] tags = new String[1][];
        new RemoteInfoTask((title, album, artist, year) -> tags[0] = new String[] { title, album, artist, year }).execute(url);
        Host.waitFor(() -> tags[0] != null);
        assertEquals("C", tags[0][0]);
        assertNull(tags[0][1]);
        assertEquals("Tester", tags[0][2]);
    }
}
