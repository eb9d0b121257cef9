/*
 * Handles requests one at a time on the IntentService's worker thread: it reads the item, asset
 * folder and sound type from the intent, builds the MediaStore row, copies the audio into the
 * output that step produced, then sets the default and broadcasts the outcome either way.
 */
package belmeria.alishmas.mehdi.jahani;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it to the external
 * storage folder of that sound type, registers it in MediaStore and sets it with RingtoneManager.
 * Answers with RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.example.audioapp.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.example.audioapp.SetRingtoneService.AUDIO_FOLDER");
        // Without a type extra the request is for the phone ringtone.
        int type = intent.getIntExtra("com.example.audioapp.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the success action; the catch only swaps the action, so exactly one broadcast
        // goes out per request.
        Intent result = new Intent("com.example.audioapp.SetRingtoneService.RINGTONE_SET");
        try {
            // Any type other than alarm or notification falls back to the ringtones folder, and
            // for a value that is not ringtone either, all three IS_ flags below stay false.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The file name is the uri's last segment, for example "bell.mp3" from
            // "audio/bell.mp3"; its MIME type is guessed from the extension, falling back to
            // audio/mpeg.
            String name = Uri.parse(item.uri).getLastPathSegment();
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore makes the file in the sound type's folder.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null uri from insert leaves out null, which the check below turns into an
                // IOException and the ERROR broadcast.
                out = uri != null ? getContentResolver().openOutputStream(uri) : null;
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                // Before scoped storage the row carries the file's absolute path in DATA, and the
                // insert goes to the content uri for that path's volume.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                out = new FileOutputStream(file);
            }
            if (out == null) {
                throw new IOException("MediaStore did not take " + name);
            }
            // An asset item is read from the app's assets under folder; anything else is opened as
            // a URL stream.
            InputStream in = item.isAsset()
                    ? getAssets().open(item.assetPath(folder))
                    : new URL(item.uri).openStream();
            try {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
                out.close();
            }
            // Reached only after the whole copy succeeds, so the default never points at a partly
            // written file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.putExtra("com.example.audioapp.SetRingtoneService.RINGTONE_TYPE", type);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result.setAction("com.example.audioapp.SetRingtoneService.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }
}
