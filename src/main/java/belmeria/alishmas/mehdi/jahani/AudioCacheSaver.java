/*
 * A background service that flattens an AudioCacheMap into Parcel bytes and stores them under the
 * app's files directory. It replies with a broadcast that repeats FILENAME, and AudioCacheLoader
 * reads the same file back.
 */
package belmeria.alishmas.mehdi.jahani;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app's private file FILENAME, and answers with SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("org.example.player.extra.FILENAME");
        // A missing map makes writeToParcel throw NullPointerException inside the try, which is
        // reported as ERROR.
        AudioCacheMap map = intent.getParcelableExtra("org.example.player.extra.AUDIO_CACHE");
        String result = "SAVED";
        Parcel parcel = Parcel.obtain();
        try {
            map.writeToParcel(parcel, 0);
            File file = new File(getFilesDir(), filename);
            // FILENAME may hold subfolders, so the parent directories are created before the
            // stream opens.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(parcel.marshall());
            } finally {
                out.close();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        } finally {
            parcel.recycle();
        }
        Intent broadcast = new Intent("org.example.player.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("org.example.player.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
