/*
 * Exercises playlists on three levels. First come the pure Playlist rules for next, previous,
 * shuffle and identity, on lists built by list(). Second is the playlist manager service fed LOAD,
 * EXPAND and CANCEL intents, judged by its broadcasts and by getCurrentPlaylist. Third is
 * AudioService playing tones through Robolectric's MediaPlayer. setUp records both manager
 * broadcasts and player state changes in one ordered list, so last() is the newest of either kind.
 */
package belmeria.alishmas.mehdi.jahani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The playlist rules, Audio180840_PlaylistManager driven by its intents, and AudioService playing.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix of the manager's names: actions add "action." and broadcasts add "broadcast.".
     */
    static final String MANAGER = "com.example.player.Audio180840.PlaylistManager.";
    /**
     * Prefix of the manager's extra keys, as in EXTRA + "FILENAME" and EXTRA + "STATUS".
     */
    static final String EXTRA = "com.example.player.PlaylistManager.extra.";

    Host host;
    /**
     * Whole intents are kept because the assertions read extras such as STATUS, STATE and
     * CURRENT_ITEM.
     */
    List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        // STATE_CHANGED shares the list with the manager's broadcasts, which is where states() and
        // last() read the player's states.
        for (String action : new String[] { MANAGER + "broadcast.PLAYLIST_LOADED", MANAGER + "broadcast.PLAYLIST_NOT_LOADED",
                MANAGER + "broadcast.PLAYLIST_EXPANDED", MANAGER + "broadcast.PLAYLIST_SAVED", MANAGER + "broadcast.ERROR",
                "com.example.audioapp.broadcast.STATE_CHANGED" }) {
            filter.addAction(action);
        }
        host.app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Builds an in-memory list of size file tracks, tone_0.wav onward, titled T0, T1 and so on.
     * Every list made here has the same path, so any two count as the same list.
     */
    static Playlist list(int size) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(org.robolectric.RuntimeEnvironment.getApplication());
        builder.path = "Audio180840/test";
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "tone_" + i + ".wav";
            titles[i] = "T" + i;
            types[i] = "file";
        }
        // Titles are passed twice, once as titles and once as descriptions.
        return builder.setTracks(files, titles, titles, types).build();
    }

    /**
     * Only queues the intent; the caller must run host.run to deliver it.
     */
    void send(String action, String filename) {
        host.app.startService(new Intent(MANAGER + "action." + action, null, host.app, Audio180840_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename));
    }

    /**
     * The newest broadcast; throws an index error if none has arrived.
     */
    Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    void expand() {
        // Makes current an empty playlist with only its path set, so EXPAND fills it from the
        // resource arrays named in the extras. SAVE_AFTER_EXPANDING makes the manager write
        // list.json afterwards, which is why PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
        Playlist.PlaylistBuilder skeleton = new Playlist.PlaylistBuilder(host.app);
        skeleton.path = "Audio180840/playlist";
        Audio180840_PlaylistManager.setCurrentPlaylist(skeleton.build());
        host.app.startService(new Intent(MANAGER + "action.EXPAND", null, host.app, Audio180840_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio180840_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio180840_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio180840_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio180840_track_types)
                .putExtra(EXTRA + "FILENAME", "list.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    @Test
    public void theManagerLoadsExpandsSavesAndReloads() {
        send("LOAD", "list.json");
        host.run();
        // A fresh test has no list.json yet, so the first LOAD reports NOT_FOUND.
        assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));

        expand();
        host.run();
        assertEquals(MANAGER + "broadcast.PLAYLIST_SAVED", last().getAction());
        assertEquals(MANAGER + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(broadcasts.size() - 2).getAction());
        Playlist expanded = Audio180840_PlaylistManager.getCurrentPlaylist();
        // The shipped arrays give four tracks, and the fourth (index 3) is typed as a stream.
        assertEquals(4, expanded.size());
        assertTrue(expanded.getItem(3).trackType.isLiveStream());

        send("LOAD", "list.json");
        host.run();
        assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", last().getAction());
        Playlist loaded = Audio180840_PlaylistManager.getCurrentPlaylist();
        // The reloaded items equal the expanded ones, and by path and owner it is the same list.
        assertEquals(expanded.items, loaded.items);
        assertTrue(loaded.isSameAs(expanded));
        assertEquals("Audio180840", loaded.assetFolder);
    }

    @Test
    public void aStaleOrBrokenFileIsNotLoaded() throws Exception {
        // A valid two-track list written in the store's own format, so its age alone makes the
        // load fail.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore(list(2));
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("old.json", 0))) {
            store.write(out);
        }
        // Sleeping 5 ms makes the file older than the 1 ms MAX_AGE_MILLISECS set on the load
        // below.
        Thread.sleep(5);
        host.app.startService(new Intent(MANAGER + "action.LOAD", null, host.app, Audio180840_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        host.run();
        assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));

        // The file exists but does not parse, so the status is ERROR_LOADING rather than
        // NOT_FOUND.
        try (FileOutputStream out = host.app.openFileOutput("bad.json", 0)) {
            out.write("{not json".getBytes());
        }
        send("LOAD", "bad.json");
        host.run();
        assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));
        // An empty FILENAME gets the manager's ERROR broadcast instead of a PLAYLIST_NOT_LOADED
        // status.
        send("LOAD", "");
        host.run();
        assertEquals(MANAGER + "broadcast.ERROR", last().getAction());
    }

    @Test
    public void cancelStopsAnExpansion() {
        Audio180840_PlaylistManager manager = host.service(Audio180840_PlaylistManager.class);
        // CANCEL is given to onStartCommand directly, before any EXPAND exists, and the expansion
        // run afterwards still ends as cancelled.
        manager.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 1);
        expand();
        // Taken off the queue so Host.run never delivers it; onHandleIntent then runs it here, on
        // the test thread.
        Intent expandIntent = shadowOf(host.app).getNextStartedService();
        manager.onHandleIntent(expandIntent);
        // Idled so the broadcasts sent during the expansion reach the receiver.
        Host.idle();
        Intent cancelled = broadcasts.get(broadcasts.size() - 1);
        assertEquals(MANAGER + "broadcast.ERROR", cancelled.getAction());
        assertEquals("CANCELLED_EXPANDING", cancelled.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void nextAndPreviousFollowTheModes() {
        Playlist playlist = list(3);
        // From index 0, two moves reach index 2.
        assertTrue(playlist.moveToNext(Playlist.TrackAdvance.MANUAL));
        assertTrue(playlist.moveToNext(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        // At the last track an automatic move fails and the index stays 2.
        assertFalse(playlist.moveToNext(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays index 2 on an automatic move, but a manual next at the end still
        // fails.
        assertTrue(playlist.moveToNext(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.moveToNext(Playlist.TrackAdvance.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps forward from 2 to 0 and backward from 0 to 2.
        assertTrue(playlist.moveToNext(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // With repeat OFF, moving back from index 0 fails.
        assertFalse(playlist.moveToPrevious());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackFirstAndPlaysEachOnce() {
        Playlist playlist = list(6);
        // Track 4 is current when shuffling starts, so it must be shuffleOrder's first entry.
        playlist.setCurrentIndex(4);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertEquals(Integer.valueOf(4), playlist.shuffleOrder.get(0));
        HashSet<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        // The k-th manual move must land on shuffleOrder.get(k). The loop ends when moveToNext
        // fails after the last entry, and six distinct indices show each track played once.
        while (playlist.moveToNext(Playlist.TrackAdvance.MANUAL)) {
            assertEquals(playlist.shuffleOrder.get(played.size()), Integer.valueOf(playlist.getCurrentIndex()));
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(6, played.size());
    }

    @Test
    public void sameListMeansSamePathAndOwner() {
        Playlist a = list(2);
        Playlist b = list(3);
        // The sizes differ but the path and owner match, so the two are the same list.
        assertTrue(a.isSameAs(b));
        b.ownerClassName = "other.Owner";
        assertFalse(a.isSameAs(b));
        assertFalse(a.isSameAs(null));
    }

    /**
     * Gives the playlist to the AudioService instance Host created and bound, so play intents act
     * on it.
     */
    AudioService startedService(Playlist playlist) {
        AudioService service = host.service(AudioService.class);
        service.setPlaylist(playlist);
        return service;
    }

    /**
     * TRACK_INDEX picks the track to start; run delivers the intent and settles the preparation.
     */
    void play(int index) {
        host.app.startService(new Intent("com.example.audioapp.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.example.audioapp.extra.TRACK_INDEX", index));
        host.run();
    }

    /**
     * Reads STATE from every recorded intent, in arrival order.
     */
    List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            states.add(intent.getStringExtra("com.example.audioapp.extra.STATE"));
        }
        return states;
    }

    @Test
    public void theServicePlaysPausesAndMovesOnAtTheEnd() {
        Playlist playlist = list(2);
        // Each item gets a distinct title to check; under Host's media info each lasts 1000 ms.
        playlist.items.set(0, new AudioItem("tone_a.wav", "A", "", TrackType.FILE));
        playlist.items.set(1, new AudioItem("tone_e.wav", "E", "", TrackType.FILE));
        AudioService service = startedService(playlist);
        play(0);
        // With no preparation delay, a play reports exactly Preparing and then Playing.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("A", ((AudioItem) last().getParcelableExtra("com.example.audioapp.extra.CURRENT_ITEM")).title);

        host.app.startService(new Intent(service.getPauseAction(), null, host.app, AudioService.class));
        host.run();
        assertEquals("Paused", last().getStringExtra("com.example.audioapp.extra.STATE"));
        // A paused state still carries the current item.
        assertNotNull(last().getParcelableExtra("com.example.audioapp.extra.CURRENT_ITEM"));

        play(0);
        // Advancing 1000 ms ends track A, so the service moves on to E.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals("E", service.getCurrentItem().title);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // Another 1000 ms ends E, the last track, and with no repeat the service stops.
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(1);
        // With ALL_TRACKS, the end of track 1 wraps to track 0 and playback continues.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals("A", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }
}
