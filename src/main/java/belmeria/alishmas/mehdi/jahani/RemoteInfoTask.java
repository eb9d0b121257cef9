/*
 * Reads a remote track's metadata tags off the main thread and passes them, or null when the
 * retriever fails, to the listener.
 */
package belmeria.alishmas.mehdi.jahani;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its url.
 */
public class RemoteInfoTask extends TrackInfoTask<String, String[]> {
    private final Listener listener;

    public RemoteInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The empty header map selects the url-based overload, which lets the retriever read
            // over the network.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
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
