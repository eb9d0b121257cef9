/*
 * A background service that rebuilds an AudioCacheMap from the parcel bytes AudioCacheSaver
 * stored. It broadcasts the outcome with the same FILENAME so the caller can match the reply.
 * Requests run one at a time on the IntentService worker thread.
 */
package belmeria.alishmas.mehdi.jahani;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads the cache map that AudioCacheSaver wrote to the app's private file FILENAME, and answers
 * with LOADED carrying it in AUDIO_CACHE, or with ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("org.example.player.extra.FILENAME");
        // The reply starts as ERROR and switches to LOADED only after the map is parsed, so any
        // read or parse failure leaves ERROR.
        Intent broadcast = new Intent("org.example.player.AudioCacheLoader.broadcast.ERROR");
        Parcel parcel = Parcel.obtain();
        try {
            byte[] data = Files.readAllBytes(new File(getFilesDir(), filename).toPath());
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the position at the end of the data, so the position must go back
            // to 0 before the map can be read.
            parcel.setDataPosition(0);
            broadcast.putExtra("org.example.player.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
            broadcast.setAction("org.example.player.AudioCacheLoader.broadcast.LOADED");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            parcel.recycle();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("org.example.player.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
