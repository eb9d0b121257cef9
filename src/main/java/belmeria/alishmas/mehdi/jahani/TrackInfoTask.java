/*
 * Base for AsyncTasks that gather a track's title, album, artist and year and pass them to a
 * Listener. readTags pulls the four tags from a MediaMetadataRetriever that a subclass has already
 * pointed at a source, and always releases it. report then delivers that array, or four nulls when
 * reading failed, in the same title, album, artist, year order.
 */
package belmeria.alishmas.mehdi.jahani;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The base of the tasks that fetch what the track-info dialog shows.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives the four tags; any of them may be null when the source lacks that tag.
     */
    public interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /**
     * The title, album, artist and year tags of the retriever's source, then releases it.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        try {
            // The array order (title, album, artist, year) is exactly the order report passes to
            // onTrackInfo.
            return new String[] {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
        } finally {
            // Release sits in finally so the retriever is freed even when an extraction throws; a
            // failed release is only printed, so it never replaces the returned tags.
            try {
                retriever.release();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hands tags to the listener; null tags (the source could not be read) give empty ones.
     */
    static void report(Listener listener, String[] tags) {
        if (tags == null) {
            // A fresh String[4] holds four nulls, so the listener gets null for every tag instead
            // of an index error.
            tags = new String[4];
        }
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
