/*
 * Drives the Audio180840 screen under Robolectric: each test starts it from the launcher intent,
 * acts through views, menus or the seek bar listener, then calls host.run() before asserting on
 * views, toasts and the AudioService that Host hands out. A local HttpServer from Host.serve() is
 * started before and stopped after every test, and it answers the remote track and stream
 * addresses the list uses. Tests share only per-test fields: launch() reassigns controller and
 * activity, and after recreate() the activity must be read from controller.get() again.
 */
package belmeria.alishmas.mehdi.jahani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The screen's jobs, run from the launcher intent with the host's part done by Host.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Row 2 of the list points here; the share and track-info tests expect this exact address.
     */
    static final String REMOTE = "http://localhost:18080/tone_c.wav";
    /**
     * The stream row's address (row 3); after a failed status fetch it is the value lastFailedUrl
     * must hold.
     */
    static final String STREAM = "http://localhost:18080/stream";

    Host host;
    HttpServer server;
    ActivityController<Audio180840> controller;
    Audio180840 activity;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = Host.serve();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * setup() runs create, start and resume, so the list and controls exist before host.run() lets
     * pending work catch up; calling it again after destroy() models a fresh screen over a service
     * that keeps running.
     */
    void launch() {
        Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        controller = Robolectric.buildActivity(Audio180840.class, launcher).setup();
        activity = controller.get();
        host.run();
    }

    RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Host returns the running AudioService, which outlives any single activity, so tests can
     * compare what the screen shows with what the service holds.
     */
    AudioService audio() {
        return host.service(AudioService.class);
    }

    /**
     * performClick runs the real listeners, and the following host.run() processes whatever they
     * queued before the caller asserts.
     */
    void tap(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    /**
     * Advances the main looper by the time left in the current track, e.g. 1000 - 0 = 1000 ms for
     * a 1000 ms track that has not moved, so the completion path runs and the next track starts.
     */
    void playToEnd() {
        ShadowLooper.idleMainLooper(audio().getDuration() - audio().getCurrentPosition(), TimeUnit.MILLISECONDS);
        host.run();
    }

    /** The row's context menu, as a long press makes it. */
    List<MenuItem> contextMenu(int row) {
        // RecyclerView creates view holders only during layout, so without measure and layout
        // findViewHolderForAdapterPosition would return null for every row.
        list().measure(0, 0);
        list().layout(0, 0, 480, 800);
        // The row's own createContextMenu fills a plain ContextMenuBuilder, as a long press would,
        // and the items are copied out in menu order.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
        }
        return items;
    }

    /**
     * Matches the title exactly, hands the item to onContextItemSelected, and fails the test if no
     * item carries that title.
     */
    void choose(int row, String title) {
        for (MenuItem item : contextMenu(row)) {
            if (item.getTitle().toString().equals(title)) {
                activity.onContextItemSelected(item);
                host.run();
                return;
            }
        }
        throw new AssertionError("no " + title);
    }

    @Test
    public void offlineTheListComesStraightFromTheArrays() {
        // With no active network the list is built from the bundled arrays, so no playlist JSON
        // file is written.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch();
        assertEquals("Audio", activity.getSupportActionBar().getTitle());
        assertEquals(4, list().getAdapter().getItemCount());
        assertFalse(new File(activity.getFilesDir(), "Audio180840_playlist.json").exists());
        // The content-ad slot handed to AdManager must be this screen's own layout.
        assertSame(activity.findViewById(R.id.contentAdLayout), AdManager.contentAdLayout);
        for (int id : new int[] { R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar, R.id.time_current, R.id.time_total }) {
            assertNotNull(activity.findViewById(id));
        }
        // a fresh start plays the first track
        assertEquals("Tone A", text(R.id.track_title));
        assertTrue(visible(R.id.pause));

        // a new screen leaves the track that the service plays alone
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run();
        // Tone E was started by the row 1 tap; after destroy and relaunch both the title and the
        // service's current item must still be it, not row 0.
        controller.pause().stop().destroy();
        launch();
        assertEquals("Tone E", text(R.id.track_title));
        assertEquals("Tone E", audio().getCurrentItem().title);
    }

    @Test
    public void onlineThePlaylistIsExpandedSavedRefreshedAndReloaded() {
        launch();
        assertEquals(4, list().getAdapter().getItemCount());
        // Online, the fetched playlist is written to the JSON file and its status recorded as
        // SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio180840_PlaylistManager.readStatus(activity));
        assertTrue(new File(activity.getFilesDir(), "Audio180840_playlist.json").exists());
        Menu options = shadowOf(activity).getOptionsMenu();
        MenuItem refresh = options.findItem(R.id.refresh);
        // The refresh item's action view stays expanded while the refresh is pending and collapses
        // once host.run() lets it finish, leaving the status SAVED.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio180840_PlaylistManager.readStatus(activity));

        // Stopping and restarting without destroy reloads the list; the reloaded playlist must
        // carry a nonzero lastUpdated and still hold 4 items.
        controller.pause().stop();
        host.run();
        controller.restart().start().resume();
        host.run();
        Playlist loaded = ((PlaylistAdapter) list().getAdapter()).playlist;
        assertTrue(loaded.lastUpdated > 0);
        assertEquals(4, loaded.size());
    }

    @Test
    public void tappingARowPlaysItAndTheNextFollowsAtItsEnd() {
        launch();
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run();
        assertEquals("Tone E", text(R.id.track_title));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        assertEquals(AudioService.PlaybackState.Playing, audio().getState());
        // For this track the seek bar max is 1000 and the total reads 0:01, so the label shows
        // minutes and whole seconds.
        assertEquals(1000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:01", text(R.id.time_total));

        // When Tone E ends, the next row, the remote track served by the local server, becomes
        // current.
        playToEnd();
        assertEquals("Remote tone C", text(R.id.track_title));
        assertEquals(REMOTE, audio().getCurrentItem().uri);
    }

    @Test
    public void transportPausesResumesSkipsAndStops() {
        launch();
        tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio().getState());
        assertTrue(visible(R.id.play));
        // While paused the current-time label blinks: hidden after 500 ms, shown again after the
        // next 500 ms.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertFalse(visible(R.id.time_current));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(visible(R.id.time_current));

        tap(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio().getState());
        assertEquals("Tone A", text(R.id.track_title));
        tap(R.id.next);
        assertEquals("Tone E", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));

        // Stop from the options menu sets the service to Stopped, shows play again and clears the
        // title.
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio().getState());
        assertTrue(visible(R.id.play));
        assertEquals("", text(R.id.track_title));

        // while the service plays another list, next only moves this list's cursor
        audio().setPlaylist(PlaylistTest.list(1));
        // PlaylistTest.list(1) gives the service a different playlist; next then moves only the
        // adapter's cursor from 0 to 1 and the service's index stays 0.
        tap(R.id.next);
        assertEquals(1, ((PlaylistAdapter) list().getAdapter()).playlist.getCurrentIndex());
        assertEquals(0, audio().getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeatModesPersistAndReachTheService() {
        launch();
        tap(R.id.indicator_shuffle);
        // Each indicator tap toggles a mode, toasts it and pushes it to the service; with
        // ONE_TRACK, reaching the end replays Tone A instead of moving on.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        playToEnd();
        assertEquals("Tone A", audio().getCurrentItem().title);

        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getShuffleMode());

        // After destroy and relaunch the chosen modes must come back, both in the service and as
        // checked options-menu items.
        controller.pause().stop().destroy();
        launch();
        Menu options = shadowOf(activity).getOptionsMenu();
        // Called directly so the restored modes are applied to this menu before its checked states
        // are read.
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
    }

    @Test
    public void draggingTheSeekBarSeeksTheService() {
        launch();
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // fromUser true marks a drag; 600 ms reaches the service, and the label reads 0:00 because
        // 600 ms is less than one whole second.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        Host.idle();
        assertEquals(600, audio().getCurrentPosition());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        launch();
        // The share text is "Listening to " plus the title; for the remote row 2 the track's URI
        // follows after a space.
        menu(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone A", share.getStringExtra(Intent.EXTRA_TEXT));

        choose(2, "Share");
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Remote tone C " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theContextMenuOffersTheRingtoneOnlyWithTelephony() {
        launch();
        List<String> titles = new ArrayList<>();
        for (MenuItem item : contextMenu(0)) {
            titles.add(item.getTitle().toString());
        }
        // With telephony five items appear in this order; setting the phone type to NONE drops
        // one, leaving four.
        assertEquals(List.of("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"), titles);

        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(4, contextMenu(0).size());
    }

    /**
     * Waits until the activity sets showingTrackInfo, then takes the latest dialog Robolectric has
     * recorded.
     */
    Dialog trackInfo(int row) {
        choose(row, "Track info");
        Host.waitFor(() -> activity.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Returns null for a hidden field, so a test can tell an absent tag or stream status apart
     * from an empty one.
     */
    String info(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** As its OK button does; Robolectric prepares a managed dialog only when it makes it, so it goes. */
    void closeInfo(Dialog dialog) {
        dialog.dismiss();
        // Clearing the flag makes the next trackInfo() wait for a new dialog instead of passing at
        // once on the old value.
        activity.showingTrackInfo = false;
        activity.removeDialog(2);
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatusAndSurvivesRotation() {
        launch();
        Dialog dialog = trackInfo(0);
        assertEquals("Tone A", info(dialog, R.id.title_text));
        assertEquals("A 440 Hz tone", info(dialog, R.id.description_text));
        closeInfo(dialog);

        // The shadow retriever now answers this artist for the remote address, so row 2's dialog
        // must show it.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        dialog = trackInfo(2);
        assertEquals("Remote Artist", info(dialog, R.id.artist_text));
        closeInfo(dialog);

        dialog = trackInfo(3);
        // A stream row's title is the track title, a blank line and the stream's song title; the
        // status text carries the current and unique listener counts.
        assertEquals("Live stream\n\nEvening Tones", info(dialog, R.id.title_text));
        assertTrue(info(dialog, R.id.shoutcast_text).contains("Listeners: 2 (3 unique)"));

        // recreate() builds a new activity, so the field is refreshed; the info dialog must come
        // back showing the same stream title.
        controller.recreate();
        activity = controller.get();
        host.run();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals("Live stream\n\nEvening Tones", info(restored, R.id.title_text));
    }

    @Test
    public void aFailedStreamFetchIsNotRepeated() {
        launch();
        // With the server down the status fetch fails: the status field is hidden and the stream
        // address is recorded as failed.
        server.stop(0);
        Dialog dialog = trackInfo(3);
        assertNull(info(dialog, R.id.shoutcast_text));
        assertEquals(STREAM, activity.lastFailedUrl);
        closeInfo(dialog);

        int[] hits = new int[1];
        try {
            server = Host.serve();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Every request to the restarted server is counted; zero hits on reopening shows the
        // remembered failure skips the fetch, and the title lacks the stream's song.
        server.createContext("/", exchange -> {
            hits[0]++;
            exchange.sendResponseHeaders(404, -1);
        });
        dialog = trackInfo(3);
        assertEquals(0, hits[0]);
        assertEquals("Live stream", info(dialog, R.id.title_text));
    }

    @Test
    public void aTrackIsSetAsAlarmSoundThroughThePermissionFlow() {
        launch();
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED for WRITE_SETTINGS makes the screen confirm first and then open the
        // write-settings screen for a result.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(0, "Set as alarm sound");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Once allowed, a RESULT_OK reply leads to a storage permission request with code 3;
        // granting it lets the alarm sound be written.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        activity.onRequestPermissionsResult(3, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, new int[] { PackageManager.PERMISSION_GRANTED });
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));

        // A stream row is refused with a toast, and with external storage removed the notification
        // choice is refused too.
        choose(3, "Set as alarm sound");
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(1, "Set as notification sound");
        assertEquals("No external storage to save the notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        launch();
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAPlaylistPrevAndNextSayThereIsNone() {
        // Unlike launch(), host.run() is never called here, and at this point next reports that
        // there is no playlist.
        Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        activity = Robolectric.buildActivity(Audio180840.class, launcher).setup().get();
        activity.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }
}
