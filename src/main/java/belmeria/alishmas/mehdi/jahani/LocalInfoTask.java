/*
 * Reads the metadata tags of a track inside the app's assets on a background thread and hands the
 * tag array, or null on failure, to the listener on completion.
 */
package belmeria.alishmas.mehdi.jahani;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset track.
 */
public class LocalInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final Listener listener;

    public LocalInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // An asset's descriptor can point into a larger file, so the offset and length limit
            // the retriever to the asset's own bytes.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        report(listener, tags);
    }
}
