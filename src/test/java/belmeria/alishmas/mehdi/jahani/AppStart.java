/*
 * Launches the player activity under Robolectric and applies at most one row tap, one control tap
 * and one menu choice. It then dumps a text picture of the screen and a PNG. Host supplies the
 * services and the localhost HTTP server. host.run() is called once after launch and again after
 * the input, so started services, background workers and the main looper settle before anything is
 * read.
 */
package belmeria.alishmas.mehdi.jahani;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * The start: the app under Robolectric from its launcher intent, with Host doing Android's part.
 * It prints what the screen shows and saves target/screen.png. Input, as system properties:
 * -Dtap=N taps row N, -Dmenu=NAME chooses the options item with that id (share, stop, refresh,
 * goto_current_track, shuffle_mode_on, repeat_mode_all, ...), -Dbutton=NAME taps a control
 * (play, pause, prev, next, indicator_shuffle, indicator_repeat).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Host must exist before the activity is built, because its constructor binds AudioService
        // and sets MediaPlayer's media info.
        Host host = new Host();
        // The server runs for the whole start, so the launch and the input can reach the files and
        // status page it serves.
        HttpServer server = Host.serve();
        try {
            Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
            // setup() takes the activity through create, start and resume, so its views exist
            // after this line.
            Audio180840 activity = Robolectric.buildActivity(Audio180840.class, launcher).setup().get();
            // Delivers the services the launch started and idles the loopers, so the list is
            // filled before a row is tapped.
            host.run();
            RecyclerView list = activity.findViewById(R.id.recycler);
            if (System.getProperty("tap") != null) {
                // findViewHolderForAdapterPosition gives null for a row that is not laid out, so a
                // position beyond the shown rows ends in a NullPointerException.
                list.findViewHolderForAdapterPosition(Integer.parseInt(System.getProperty("tap"))).itemView.performClick();
            }
            if (System.getProperty("button") != null) {
                // The property value is a view id's resource name, turned into an id by id(); an
                // unknown name gives 0.
                activity.findViewById(id(activity, System.getProperty("button"))).performClick();
            }
            if (System.getProperty("menu") != null) {
                // Chooses the item as if tapped, so the activity's own options-item handling runs.
                shadowOf(activity).clickMenuItem(id(activity, System.getProperty("menu")));
            }
            // Second settle: whatever the input started, such as playback or a dialog, runs before
            // the screen is read.
            host.run();
            show(activity, list);
            View window = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; drawing real pixels into it depends
            // on the NATIVE graphics mode set on the class.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            // The path is relative to the working directory, so target/ must already exist. PNG is
            // lossless and ignores the quality of 100.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved target/screen.png");
        } finally {
            // stop(0) frees port 18080 at once, so the next run can bind it again.
            server.stop(0);
        }
    }

    /**
     * Looks up an R.id entry by its name; getIdentifier gives 0 when there is no such id.
     */
    static int id(Audio180840 activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    static void show(Audio180840 activity, RecyclerView list) {
        StringBuilder screen = new StringBuilder("== " + activity.getSupportActionBar().getTitle() + " ==\n");
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each row reads the adapter's own Playlist. The current row is prefixed with the
            // player state in brackets, giving lines like "2. [state] title".
            Playlist playlist = adapter.playlist;
            String mark = playlist.isCurrentIndex(i) ? "[" + playlist.playerState + "] " : "";
            screen.append(i).append(". ").append(mark).append(playlist.getItem(i).title).append('\n');
        }
        TextView title = activity.findViewById(R.id.track_title);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Only the play button's visibility is checked: visible prints [play], anything else
        // prints [pause].
        screen.append("Now playing: ").append(title.getText()).append('\n')
                .append("Controls: ").append(activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "[play]" : "[pause]")
                .append(" prev next shuffle repeat; seek ").append(seekBar.getProgress()).append('/').append(seekBar.getMax())
                .append(seekBar.isEnabled() ? "" : " (disabled)").append("; ")
                .append(((TextView) activity.findViewById(R.id.time_current)).getText()).append(" / ")
                .append(((TextView) activity.findViewById(R.id.time_total)).getText()).append('\n');
        // ShadowToast keeps the latest toast after it has gone, so any toast shown during the run
        // is printed.
        if (ShadowToast.getLatestToast() != null) {
            screen.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // isShowing leaves out a dialog that was shown and then dismissed.
        if (dialog != null && dialog.isShowing()) {
            screen.append("Dialog: ").append(shadowOf(dialog).getTitle()).append('\n');
        }
        // Takes the oldest queued activity intent, for example one started by a menu item, and
        // prints it with its extras.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            screen.append("Started: ").append(started).append(' ').append(started.getExtras()).append('\n');
        }
        System.out.print(screen);
    }
}
