/*
 * Queued download requests run one after another on the IntentService worker thread, and each one
 * streams an HTTP response body into a file. A request fails with ERROR on a non-200 status or a
 * refused content type, and any partial file is deleted. Cancellation must skip the queue, so
 * onStartCommand records the url on the main thread and the copy loop checks it between buffers.
 * Every reply echoes FROM_URI, TO_PATH and AUTOPLAY so receivers can tell which request it
 * answers.
 */
package belmeria.alishmas.mehdi.jahani;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP and reports DOWNLOADING, DOWNLOADED, CANCELLED or ERROR
 * as broadcasts. A CANCEL with the same FROM_URI stops a running download at once.
 */
public class FileDownloader extends IntentService {
    /**
     * Set by onStartCommand on the main thread and read by the worker thread.
     */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "org.example.player.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Recorded before the intent is queued, because the queued CANCEL would only run after
            // the current download ends. Only one url is held, so a second CANCEL replaces the
            // first.
            cancelledUri = intent.getStringExtra("org.example.player.extra.FROM_URI");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || "org.example.player.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return; // cancelling is done in onStartCommand
        }
        String url = intent.getStringExtra("org.example.player.extra.FROM_URI");
        String path = intent.getStringExtra("org.example.player.extra.TO_PATH");
        File file = new File(path);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra("org.example.player.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any other status counts as failure and is reported as ERROR with its code.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("org.example.player.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                // Parameters are dropped before comparing, so "audio/mpeg; charset=x" gives
                // "audio/mpeg", which is matched against the refused types ignoring case.
                String mimeType = type.split(";")[0].trim();
                for (String refusedType : refused) {
                    if (refusedType.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable type " + mimeType + " for " + url);
                    }
                }
            }
            // DOWNLOADING goes out only after the status and type checks pass, just before the
            // body is read.
            broadcast("DOWNLOADING", intent, null);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check comes after a read, so a cancel takes effect at most one buffer
                    // late, and the buffer in hand is not written.
                    if (url.equals(cancelledUri)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            // Clearing the mark lets a later request for the same url download normally, and the
            // partial file is removed.
            if (url.equals(cancelledUri)) {
                cancelledUri = null;
                file.delete();
                broadcast("CANCELLED", intent, null);
            } else {
                broadcast("DOWNLOADED", intent, null);
            }
        } catch (IOException e) {
            // A failed download leaves no truncated file at TO_PATH.
            file.delete();
            broadcast("ERROR", intent, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(String what, Intent request, String errorMessage) {
        Intent intent = new Intent("org.example.player.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("org.example.player.extra.FROM_URI", request.getStringExtra("org.example.player.extra.FROM_URI"));
        intent.putExtra("org.example.player.extra.TO_PATH", request.getStringExtra("org.example.player.extra.TO_PATH"));
        // AUTOPLAY is only echoed, defaulting to false, so the receiver can decide what happens
        // after the download.
        intent.putExtra("org.example.player.extra.AUTOPLAY", request.getBooleanExtra("org.example.player.extra.AUTOPLAY", false));
        if (errorMessage != null) {
            intent.putExtra("org.example.player.extra.ERROR_MESSAGE", errorMessage);
        }
        sendBroadcast(intent);
    }
}
