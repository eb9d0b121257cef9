/*
 * Classifies a playlist entry as a live stream or a file from its type string.
 */
package belmeria.alishmas.mehdi.jahani;

/**
 * The kind of a track, read from the Audio180840_track_types strings: "stream" for a live
 * stream, anything else for a file.
 */
public enum TrackType {
    FILE, LIVE_STREAM;

    public static TrackType fromName(String name) {
        // Case-insensitive and tolerant of null: "Stream" gives LIVE_STREAM and null gives FILE,
        // because the literal is the receiver.
        return "stream".equalsIgnoreCase(name) ? LIVE_STREAM : FILE;
    }

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }
}
