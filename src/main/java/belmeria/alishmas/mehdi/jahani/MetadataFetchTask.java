/*
 * Runs on a background thread: it resolves the status page against the stream url's server,
 * downloads the whole body, parses the comma-separated line into a StreamMetadata and delivers it,
 * or null, to the listener. A non-200 answer, an I/O error or a parse error all end in null rather
 * than an exception.
 */
package belmeria.alishmas.mehdi.jahani;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a SHOUTcast server's status from /7.html of the stream's server. Its body is the line
 * current,status,peak,max,unique,bitrate,title (inside an HTML body); the listener gets null when
 * it can't be read.
 */
public class MetadataFetchTask extends TrackInfoTask<String, StreamMetadata> {

    public interface Listener {
        void onMetadata(StreamMetadata metadata);
    }

    private final Listener listener;

    public MetadataFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            // SHOUTcast answers 7.html only to a browser's user agent.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Both timeouts are ten seconds, so a silent server ends in a timeout exception and a
            // null result instead of blocking the task.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[1024];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            return parse(new String(body.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * "<html><body>3,1,9,100,2,128,Song, live</body></html>" gives 3 current listeners, status 1,
     * peak 9, max 100, 2 unique, 128 kbps and the title "Song, live".
     */
    static StreamMetadata parse(String body) {
        // The first regex drops everything up to and including the body tag, and the second drops
        // the closing tag and all that follows; (?is) makes both ignore case and lets . cross line
        // breaks.
        String line = body.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "").trim();
        // A limit of 7 keeps later commas inside the title, so "Song, live" stays one field.
        String[] fields = line.split(",", 7);
        return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                Integer.parseInt(fields[5].trim()), fields.length > 6 ? fields[6] : "");
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onMetadata(metadata);
    }
}
