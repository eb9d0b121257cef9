/*
 * Holds a track list with its current index and play modes, plus three helpers: PlaylistBuilder
 * fills and copies the fields, PlaylistStore turns a list into timestamped JSON and back through a
 * private file, and PlaylistExpander builds a builder from resource arrays and can be cancelled. A
 * list comes either from build() on a builder or from a loaded store; both paths go through
 * copyTo, which makes the first track current and shuffles when asked. Navigation follows play
 * order: the plain index order, or shuffleOrder in SHUFFLE mode, which is rebuilt whenever its
 * size no longer matches the items.
 */
package belmeria.alishmas.mehdi.jahani;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * A list of tracks with a current index, the order it plays in and its repeat and shuffle modes.
 * id is the list's path and name its owner's class name, so a list rebuilt from them is the same
 * list (isSameAs).
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * MANUAL is a user's next; AUTOMATIC is the move at the end of a track.
     */
    public enum TrackAdvance {
        MANUAL, AUTOMATIC
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * Shared by all playlists and made lazily by initialize, so it is null until the first shuffle
     * or initialize call.
     */
    private static Random random;

    public String id;
    public String name;
    public String title;
    public String author;
    public String description;
    public int version;
    public String path;
    public String ownerClassName;
    public String assetFolder;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long lastUpdated;
    public ArrayList<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * In SHUFFLE mode, a permutation of item indexes that gives the play order; null until the
     * first shuffle.
     */
    public ArrayList<Integer> shuffleOrder;
    /**
     * Read by PlaylistAdapter to mark the current row; Playlist itself never changes it.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track; copyTo sets it to 0 or -1, and the other setters only store
     * indexes that are valid at that moment.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * The list that the store read from its file.
     */
    public Playlist(PlaylistStore store, Context context) {
        // path, source, shuffleMode, repeatMode, items and each track's uri and type are required:
        // a missing one, or a name that is no enum constant, fails with IllegalArgumentException.
        try {
            JSONObject json = store.json;
            PlaylistBuilder builder = new PlaylistBuilder();
            builder.path = json.getString("path");
            // optString with a null fallback gives null, not an empty string, for a missing key;
            // toJson's put of a null removes the key, so null fields round-trip as null.
            builder.ownerClassName = json.optString("owner", null);
            builder.title = json.optString("title", null);
            builder.author = json.optString("author", null);
            builder.description = json.optString("description", null);
            builder.version = json.optInt("version");
            builder.source = PlaylistSource.valueOf(json.getString("source"));
            builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray tracks = json.getJSONArray("items");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                        track.optString("description", null), TrackType.valueOf(track.getString("type")));
                item.album = track.optString("album", null);
                item.artist = track.optString("artist", null);
                item.year = track.optString("year", null);
                builder.items.add(item);
            }
            // copyTo also resets currentIndex to the first track and reshuffles in SHUFFLE mode,
            // so neither the index nor a shuffle order is restored from the file.
            builder.copyTo(this);
            // This is the time the file was written, not the time it was loaded.
            lastUpdated = store.timestamp;
        } catch (JSONException e) {
            throw new IllegalArgumentException("Not a playlist: " + e.getMessage(), e);
        }
    }

    /**
     * Writes the fields that the store constructor reads; id, name and assetFolder are left out
     * because copyTo derives them from path and owner.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("path", path);
        json.put("owner", ownerClassName);
        json.put("title", title);
        json.put("author", author);
        json.put("description", description);
        json.put("version", version);
        json.put("source", source.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                    .put("album", item.album).put("artist", item.artist).put("year", item.year).put("type", item.trackType.name()));
        }
        json.put("items", tracks);
        return json;
    }

    /**
     * Makes the random source that shuffle uses, once.
     */
    public static synchronized void initialize() {
        // synchronized so two threads calling at once still create only one Random.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Online, the list goes through Audio180840_PlaylistManager and can be refreshed; offline it
     * is built straight from the resource arrays.
     */
    public static boolean isExpandable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as offline.
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index is ignored without error, leaving the current track as it was.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /**
     * Returns null for an out-of-range index, which getCurrentItem relies on when currentIndex is
     * -1.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * The same list: the same path and owner.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && ObjectUtils.areEqual(path, other.path) && ObjectUtils.areEqual(ownerClassName, other.ownerClassName);
    }

    /**
     * A new random play order, the current track first so that it plays on.
     */
    public void shuffle() {
        initialize();
        // Example: with four items and current 2, a shuffled order [3, 2, 0, 1] loses the value 2
        // and gets it back at the front as [2, 3, 0, 1].
        shuffleOrder = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder, random);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove the element equal to the index, not the element at
            // that position.
            shuffleOrder.remove(Integer.valueOf(currentIndex));
            shuffleOrder.add(0, currentIndex);
        }
    }

    /**
     * Moves to the next track in play order. At the end of a track ONE_TRACK stays on it; past
     * the last track only ALL_TRACKS starts again, otherwise nothing moves and false is returned.
     */
    public boolean moveToNext(TrackAdvance advance) {
        if (items.isEmpty()) {
            return false;
        }
        // A MANUAL advance skips this, so the user can still leave a repeated track.
        if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Example, SEQUENTIAL with three tracks and current 2: position 3 is past the end, so OFF
        // returns false while ALL_TRACKS wraps to index 0; with no current track the position is
        // -1 + 1, the first in play order.
        int position = orderPosition() + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first only ALL_TRACKS goes round to
     * the last.
     */
    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK gets no special case here; with no current track the position is -2, which
        // only ALL_TRACKS turns into the last track.
        int position = orderPosition() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // A changed item count makes the old order invalid, so a fresh one is drawn; this happens
        // as a side effect of merely asking for a position.
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return true;
    }

    private int orderPosition() {
        // The current track's place in play order; in shuffle mode it is -1 when currentIndex is
        // not in shuffleOrder.
        return isShuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    private int indexAt(int position) {
        // Maps a play-order position back to an item index; position must lie within 0 to size -
        // 1.
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * Builds a Playlist; setTracks takes the four parallel resource arrays.
     */
    public static class PlaylistBuilder {
        public enum Origin {
            RESOURCES
        }

        public String path;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public Origin origin;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        String title;
        String author;
        String description;
        int version;
        final ArrayList<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
            // The owner is the context's runtime class name, which isSameAs compares, so lists
            // built from different activities differ even when their path is the same.
            ownerClassName = context.getClass().getName();
        }

        PlaylistBuilder() {
        }

        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Clearing first makes a second call replace the tracks; files sets the count, so
            // titles, descriptions and trackTypes must be at least as long or the loop throws
            // ArrayIndexOutOfBoundsException.
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.fromName(trackTypes[i])));
            }
            return this;
        }

        public Playlist build() {
            // Each build gives a separate Playlist with its own items list, though the AudioItem
            // objects are shared with the builder.
            Playlist playlist = new Playlist();
            copyTo(playlist);
            return playlist;
        }

        /**
         * Assets lie in the folder of the list's path: "Audio180840/playlist_1" gives
         * "Audio180840".
         */
        void copyTo(Playlist playlist) {
            playlist.id = path;
            playlist.name = ownerClassName;
            playlist.path = path;
            playlist.ownerClassName = ownerClassName;
            // The slash must sit after index 0, so a path with no slash, or one like "/list" with
            // only a leading slash, yields "" rather than a root folder.
            playlist.assetFolder = path != null && path.lastIndexOf('/') > 0 ? path.substring(0, path.lastIndexOf('/')) : "";
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.version = version;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // A copy of the list, so later setTracks calls on the builder don't change this
            // playlist's items.
            playlist.items = new ArrayList<AudioItem>(items);
            // Set before shuffle so the shuffled order starts with track 0.
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
    }

    /**
     * Reads and writes a playlist as JSON, with the time it was written.
     */
    public static class PlaylistStore {
        public enum StoreState {
            PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED
        }

        /**
         * volatile so CANCELLED written by another thread is seen by the read loop in load.
         */
        public volatile StoreState state = StoreState.PENDING;
        public long timestamp;
        /**
         * Filled by the second constructor from a Playlist or by load; the Playlist(PlaylistStore,
         * Context) constructor reads it.
         */
        JSONObject json;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            try {
                // A JSONException here is rethrown unchecked, so callers need not catch it.
                json = playlist.toJson();
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * Reads the app's private file filename; FileNotFoundException when there is none.
         */
        public void load(Context context, String filename) throws IOException {
            state = StoreState.LOADING;
            StringBuilder text = new StringBuilder();
            // A missing file throws from openFileInput here, before state moves past LOADING.
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8));
            try {
                String line;
                // Cancellation is checked once per line; lines are joined without breaks, which
                // JSON allows because its line breaks are only whitespace between tokens.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    text.append(line);
                }
            } finally {
                reader.close();
            }
            // A cancelled load returns without touching json or timestamp, and state stays
            // CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(text.toString());
                // A file without a timestamp key also counts as not a playlist.
                timestamp = json.getLong("timestamp");
                state = StoreState.DONE;
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            }
        }

        /**
         * Writes the list as JSON, stamped with the current time.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                // The timestamp goes into the same json object, so the store keeps it and a later
                // load reads it back as lastUpdated.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // Only writes the bytes; flushing and closing out is left to the caller.
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Builds the list id/name from the four resource arrays; a cancelled expander builds no tracks.
     */
    public static class PlaylistExpander {
        public enum ExpanderState {
            PENDING, RUNNING, DONE, CANCELLED
        }

        /**
         * volatile so a cancel from another thread is seen by the checks in expand.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String title;
        public String author;
        public String description;
        public int version;
        private final String id;
        private final String name;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The builder gets the path, owner and descriptive fields even when cancelled, so a
            // cancelled result is a list with no tracks, not null.
            PlaylistBuilder builder = new PlaylistBuilder();
            builder.path = id;
            builder.ownerClassName = name;
            builder.title = title;
            builder.author = author;
            builder.description = description;
            builder.version = version;
            if (!isCancelled()) {
                state = ExpanderState.RUNNING;
                builder.setTracks(files, titles, descriptions, trackTypes);
                // This second check keeps a cancel that arrived while tracks were being added from
                // being overwritten by DONE.
                if (!isCancelled()) {
                    state = ExpanderState.DONE;
                }
            }
            return builder;
        }
    }
}
