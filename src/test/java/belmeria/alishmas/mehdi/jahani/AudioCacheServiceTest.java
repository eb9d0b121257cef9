/*
 * Checks the audio cache service through the intents it receives and the broadcasts it sends, with
 * a localhost HTTP server supplying the files. setUp builds a Host and adds a /page.wav that
 * answers HTML. It creates the service and records each cache broadcast's short action name in
 * arrival order. Each test sends intents, lets Host.run deliver and settle them, then checks
 * broadcasts, cache state and files on disk. Where work ends on other threads, the tests poll with
 * Host.waitFor instead.
 */
package belmeria.alishmas.mehdi.jahani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService driven by its intents, with FileDownloader fetching from a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Host.serve answers this path with the bundled tone as audio/wav.
     */
    static final String TONE = "http://localhost:18080/tone_c.wav";
    /**
     * Served with the same tone bytes labelled audio/mpeg, so this stream URL downloads like a
     * file.
     */
    static final String STREAM = "http://localhost:18080/stream";

    Host host;
    HttpServer server;
    AudioCacheService cache;
    /**
     * Short action names in arrival order; assertions compare whole lists, so both order and count
     * matter.
     */
    List<String> broadcasts = new ArrayList<>();
    /**
     * Counts hits on /page.wav; it is incremented on the server's handler thread.
     */
    int requests;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = Host.serve();
        // A .wav path that answers with an HTML body and a text/html type; anHtmlAnswerIsAnError
        // expects this download to end in ERROR.
        server.createContext("/page.wav", exchange -> {
            requests++;
            byte[] body = "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // host.service keeps this instance, so later Host.run calls deliver intents to this same
        // object.
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "CANCELLED" }) {
            // Only these seven actions reach the list; any other broadcast is ignored.
            filter.addAction("org.example.player.AudioCache.broadcast." + action);
        }
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The shared prefix is stripped so tests compare names like "DOWNLOADED".
                broadcasts.add(intent.getAction().replace("org.example.player.AudioCache.broadcast.", ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Sends the URL as FROM_URI and then runs Host.run, so the intent and the work it starts
     * finish before send returns.
     */
    void send(String action, String url) {
        host.app.startService(new Intent("org.example.player.AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra("org.example.player.extra.FROM_URI", url));
        host.run();
    }

    @Test
    public void downloadsIntoTheCacheOnce() {
        send("DOWNLOAD", TONE);
        send("DOWNLOAD", STREAM);
        // Two distinct URLs give one DOWNLOADED each, in request order.
        assertEquals(List.of("DOWNLOADED", "DOWNLOADED"), broadcasts);
        assertTrue(cache.isCached(TONE));
        assertTrue(new File(cache.getPath(TONE)).exists());
        // The stream's file lies directly inside the cache directory.
        assertEquals(cache.getCacheDirectory(), new File(cache.getPath(STREAM)).getParent());
        assertTrue(new File(cache.getPath(STREAM)).exists());
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(TONE));

        // With the tone's context removed, a second fetch would fail, so ALREADY_IN_CACHE shows
        // the cached copy was used.
        server.removeContext("/tone_c.wav");
        send("DOWNLOAD", TONE);
        assertEquals("ALREADY_IN_CACHE", broadcasts.get(2));
        // After the repeated request the item reads READY rather than DOWNLOADED.
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(TONE));
    }

    @Test
    public void anHtmlAnswerIsAnError() {
        send("DOWNLOAD", "http://localhost:18080/page.wav");
        // The HTML answer gives exactly one ERROR and nothing cached, yet the item stays known
        // with state ERROR.
        assertEquals(List.of("ERROR"), broadcasts);
        assertFalse(cache.isCached("http://localhost:18080/page.wav"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus("http://localhost:18080/page.wav"));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // Tells the server handler to stop writing once the cancel has been checked.
        CountDownLatch cancelled = new CountDownLatch(1);
        server.createContext("/slow.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // A length of 0 makes the body chunked with no known end. 200 chunks of 8192 bytes, 20
            // ms apart, last about 4 s, long enough to cancel midway.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 200 && cancelled.getCount() > 0; i++) {
                    out.write(new byte[8192]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        String slow = "http://localhost:18080/slow.wav";
        // Driven by hand rather than by Host.run: the cache service turns this intent into a
        // FileDownloader start, which is then taken off the queue and given to a downloader built
        // here, so the test holds that downloader for the cancel.
        host.app.startService(new Intent("org.example.player.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra("org.example.player.extra.FROM_URI", slow));
        cache.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        downloader.get().onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // Waiting for DOWNLOADING makes the cancel hit a download that is already running.
        Host.waitFor(() -> cache.getStatus(slow) == CacheItem.CacheState.DOWNLOADING);
        // A CANCEL for the same FROM_URI, with startId 2, goes straight to the downloader.
        downloader.get().onStartCommand(new Intent("org.example.player.FileDownloader.action.CANCEL").putExtra("org.example.player.extra.FROM_URI", slow), 0, 2);
        Host.waitFor(() -> cache.getStatus(slow) == CacheItem.CacheState.CANCELLED);
        cancelled.countDown();
        // The partly written file is gone once the download is cancelled.
        assertFalse(new File(cache.getPath(slow)).exists());
        // The downloader was built outside Host, so Host never destroys it and the test must.
        downloader.destroy();
    }

    @Test
    public void deleteRemovesTheFile() {
        send("DOWNLOAD", TONE);
        String path = cache.getPath(TONE);
        send("DELETE", TONE);
        // Deletion ends asynchronously, so the test polls for DELETED.
        Host.waitFor(() -> broadcasts.contains("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(TONE));

        // the deletion may end after the service is destroyed
        send("DOWNLOAD", TONE);
        broadcasts.clear();
        // Called directly, with no Host.run after it, so the service is destroyed while the
        // deletion is still pending.
        cache.deleteAudio(TONE);
        // Removing the controller from the map also makes a later host.service build a new
        // instance.
        host.services.remove(AudioCacheService.class).destroy();
        Host.waitFor(() -> broadcasts.contains("DELETED"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void theIndexIsSavedAndLoadedInANewService() {
        send("DOWNLOAD", TONE);
        // 1234 must come back from the saved index after the reload below.
        cache.savePosition(TONE, 1234);
        // FILENAME names the index file; the SAVE_CACHE and LOAD_CACHE intents here use the same
        // name.
        host.app.startService(new Intent("org.example.player.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra("org.example.player.extra.FILENAME", "index.dat"));
        host.run();
        assertTrue(broadcasts.contains("SAVED"));
        String path = cache.getPath(TONE);

        host.services.remove(AudioCacheService.class).destroy();
        // A new instance starts with an empty index, so hasItem being false shows nothing carried
        // over in memory.
        AudioCacheService fresh = host.service(AudioCacheService.class);
        assertFalse(fresh.hasItem(TONE));
        host.app.startService(new Intent("org.example.player.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
                .putExtra("org.example.player.extra.FILENAME", "index.dat"));
        host.run();
        assertTrue(broadcasts.contains("LOADED"));
        assertTrue(fresh.isCached(TONE));
        assertEquals(path, fresh.getPath(TONE));
        // The position returns as 1234, so positions are part of the saved index.
        assertEquals(1234, fresh.getItem(TONE).position);

        // a load of the file still being saved waits until the save ends
        fresh.saveCache("index.dat");
        // Only the saver's intent is queued, as the next two lines check, so the load has started
        // nothing of its own.
        fresh.loadCache("index.dat");
        Intent save = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertNull(shadowOf(host.app).getNextStartedService());
        broadcasts.clear();
        // Running the queued save lets the pending load follow, so SAVED and then LOADED arrive in
        // that order.
        host.app.startService(save);
        host.run();
        assertEquals(List.of("SAVED", "LOADED"), broadcasts);
    }
}
