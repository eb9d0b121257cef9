/*
 * Drives the app's real services inside one Robolectric process and gives tests one place that
 * owns service instances. The constructor reports external storage as mounted, gives MediaPlayer
 * fixed durations and binds AudioService. service() creates each Service class once and keeps its
 * controller. run() drains the started-intent queue into those instances, idling loopers between
 * steps. idle() settles loopers in fixed passes, and waitFor() settles them until a condition
 * holds. serve() and respond() build the localhost HTTP server, which callers stop themselves.
 */
package belmeria.alishmas.mehdi.jahani;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Android's part that Robolectric leaves out, shared by the tests and the start: started-service
 * intents go to the real services, a bind to AudioService gets its binder, MediaPlayer gets media
 * info, and the shipped list's remote file and SHOUTcast stream are served on localhost.
 */
final class Host {
    /**
     * Must match the port in the test URLs; HttpServer.create fails while another server still
     * holds it.
     */
    static final int PORT = 18080;
    /**
     * In field order: 2 current, status 1, peak 5, max 100, 3 unique, bitrate 128, title Evening
     * Tones.
     */
    static final String STATUS_LINE = "2,1,5,100,3,128,Evening Tones";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by Service class, so each type has at most one live instance; removing an entry lets
     * the next use build a new one.
     */
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Grows across all services, so every onStartCommand call gets a new id.
     */
    int startId;

    Host() {
        // Reports external storage as mounted to any code that checks its state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Durations are in milliseconds: a URL ending in /stream lasts 3,600,000 (one hour) and
        // everything else 1000 (one second), with no preparation delay. PlaylistTest's 1000 ms
        // idles rely on a file ending then.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                new ShadowMediaPlayer.MediaInfo(source.toString().endsWith("/stream") ? 3_600_000 : 1000, 0));
        // Created first and registered for bindService, so binds to AudioService reach this same
        // instance that service() returns.
        AudioService audio = service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // computeIfAbsent creates the service and runs onCreate only on first use; the cast holds
        // because each key is its value's own class.
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).get();
    }

    /**
     * Delivers each started intent to its service, lets the IntentServices' workers finish, and
     * idles the main looper, until nothing more is started.
     */
    void run() {
        // Settles first, so intents started by earlier main-thread work are queued before the loop
        // reads the queue.
        idle();
        // Reads the queue again on each pass, so intents started while one is handled are
        // delivered too, until the queue is empty.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            try {
                // The service class comes from the intent's explicit component, so every intent
                // delivered here must name one.
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Service service = service(type);
                // Calls onStartCommand directly; for an IntentService this queues the intent on
                // its worker looper, which idle() then runs.
                service.onStartCommand(intent, 0, ++startId);
                idle();
                // An IntentService that has stopped itself is destroyed and dropped from the map,
                // so its next intent gets a fresh instance.
                if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()) {
                    services.remove(type).destroy();
                }
            } catch (ClassNotFoundException e) {
                // A component naming no loadable class fails the test.
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /**
     * Runs what the background loopers and the main looper hold.
     */
    static void idle() {
        // Three passes, because work on one looper can post to another; anything chained deeper
        // than three hops stays pending.
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Skips the main looper, which is idled after the others, and loopers whose thread
                // has ended.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Idles the main looper until done holds (AsyncTasks and workers go on in their own threads),
     * at most ten seconds.
     */
    static void waitFor(BooleanSupplier done) {
        // The deadline is 10,000 ms ahead. The condition is checked first, so one that already
        // holds returns without idling.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Only the main looper is idled, because results from other threads arrive as posts to
            // it, such as AsyncTask completions and broadcasts.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Serves the shipped list's remote tone and live stream, and the stream server's /7.html.
     */
    static HttpServer serve() throws IOException {
        // A backlog of 0 lets the system choose its default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        byte[] tone;
        // Read from the test classpath root; if the resource is missing, in is null and this line
        // throws.
        try (InputStream in = Host.class.getResourceAsStream("/tone_c.wav")) {
            tone = in.readAllBytes();
        }
        respond(server, "/tone_c.wav", "audio/wav", tone);
        respond(server, "/stream", "audio/mpeg", tone);
        respond(server, "/7.html", "text/html", ("<html><body>" + STATUS_LINE + "</body></html>").getBytes());
        // Requests are handled on the server's own threads, not the test thread.
        server.start();
        return server;
    }

    /**
     * Registers a fixed 200 answer for path; the length is sent up front, and the same body array
     * serves every request.
     */
    static void respond(HttpServer server, String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }
}
