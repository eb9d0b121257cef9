/*
 * Exercises helpers outside the main screen: SetRingtoneService copying an asset and reporting by
 * broadcast, InterstitialHelperBase's show() and its receiver that records the item paused in
 * AudioService, Market126773 picking and falling back between store links, and Glide's decode
 * format. setUp registers one receiver for the service's two result actions, so each test reads
 * outcomes from the broadcasts list in arrival order.
 */
package belmeria.alishmas.mehdi.jahani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService, InterstitialHelperBase, Market126773 and GlideConfiguration.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    Host host;
    /**
     * Filled by the receiver from setUp in the order the service sends its results.
     */
    List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        IntentFilter filter = new IntentFilter("com.example.audioapp.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.example.audioapp.SetRingtoneService.ERROR");
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * The service copies the named file from the given asset folder and sets it as the given
     * ringtone type; host.run() lets it finish before checks.
     */
    void setAlarm(String asset) {
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra("com.example.audioapp.SetRingtoneService.AUDIO_ITEM", new AudioItem(asset, "Tone", "", TrackType.FILE))
                .putExtra("com.example.audioapp.SetRingtoneService.AUDIO_FOLDER", "Audio180840")
                .putExtra("com.example.audioapp.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        host.run();
    }

    @Test
    public void anAssetBecomesTheAlarmSoundAndAMissingOneIsAnError() throws Exception {
        setAlarm("tone_a.wav");
        assertEquals("com.example.audioapp.SetRingtoneService.RINGTONE_SET", broadcasts.get(0).getAction());
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM);
        // The folder extra and the file name join as folder/name, and the alarm URI must lead to a
        // byte-for-byte copy of that asset.
        try (InputStream copy = host.app.getContentResolver().openInputStream(alarm);
             InputStream asset = host.app.getAssets().open("Audio180840/tone_a.wav")) {
            assertTrue(java.util.Arrays.equals(asset.readAllBytes(), copy.readAllBytes()));
        }

        // A file absent from the folder yields the ERROR action as the second broadcast.
        setAlarm("missing.wav");
        assertEquals("com.example.audioapp.SetRingtoneService.ERROR", broadcasts.get(1).getAction());
    }

    @Test
    public void showRunsTheActionOnceAndThePausedItemIsKept() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] runs = new int[1];
        int[] shown = new int[1];
        // showAd counts its calls; with nothing loaded show() returns false, runs the action
        // exactly once and never calls showAd.
        InterstitialHelperBase idle = new NoAdInterstitialHelper() {
            @Override
            protected boolean showAd(Activity activity) {
                return ++shown[0] > 0;
            }
        };
        assertFalse(idle.show(activity, () -> runs[0]++));
        assertEquals(1, runs[0]);
        assertEquals(0, shown[0]);

        // Registered twice, yet the single unregisterReceiver below stops all updates, so the
        // second registration adds no extra receiver.
        InterstitialHelperBase.registerReceiver(host.app);
        InterstitialHelperBase.registerReceiver(host.app);
        InterstitialHelperBase.awaitingCurrentItem = true;
        AudioService audio = host.service(AudioService.class);
        Playlist playlist = PlaylistTest.list(1);
        // The one item is replaced with a file track so play and pause can run; the pause must
        // leave currentItem set to it and clear awaitingCurrentItem.
        playlist.items.set(0, new AudioItem("tone_a.wav", "A", "", TrackType.FILE));
        audio.setPlaylist(playlist);
        host.app.startService(new Intent(audio.getPlayAction(), null, host.app, AudioService.class));
        host.app.startService(new Intent(audio.getPauseAction(), null, host.app, AudioService.class));
        host.run();
        assertEquals("A", InterstitialHelperBase.currentItem.title);
        assertFalse(InterstitialHelperBase.awaitingCurrentItem);

        InterstitialHelperBase.unregisterReceiver(host.app);
        InterstitialHelperBase.currentItem = null;
        // With the receiver gone, play and pause leave currentItem null; after registering again
        // the same steps set it.
        InterstitialHelperBase.awaitingCurrentItem = true;
        host.app.startService(new Intent(audio.getPlayAction(), null, host.app, AudioService.class));
        host.app.startService(new Intent(audio.getPauseAction(), null, host.app, AudioService.class));
        host.run();
        assertNull(InterstitialHelperBase.currentItem);
        InterstitialHelperBase.registerReceiver(host.app);
        host.app.startService(new Intent(audio.getPlayAction(), null, host.app, AudioService.class));
        host.app.startService(new Intent(audio.getPauseAction(), null, host.app, AudioService.class));
        host.run();
        assertEquals("A", InterstitialHelperBase.currentItem.title);
        InterstitialHelperBase.unregisterReceiver(host.app);
    }

    @Test
    public void theStoreLinkOpensWithItsFallbacks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new Market126773().runIntent(activity);
        Intent market = shadowOf(activity).getNextStartedActivity();
        // By default the link uses the market scheme with this package's id.
        assertEquals(Uri.parse("market://details?id=belmeria.alishmas.mehdi.jahani"), market.getData());

        // Throwing ActivityNotFoundException for the market scheme forces the fallback, which must
        // open the http store page through the wrapped activity.
        Context refusesMarket = new android.content.ContextWrapper(activity) {
            @Override
            public void startActivity(Intent intent) {
                if ("market".equals(intent.getData().getScheme())) {
                    throw new ActivityNotFoundException();
                }
                super.startActivity(intent);
            }
        };
        new Market126773().runIntent(refusesMarket);
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=belmeria.alishmas.mehdi.jahani"),
                shadowOf(activity).getNextStartedActivity().getData());

        // With this manufacturer a different store scheme is used; parseId gives an empty id when
        // the sublink has no id part.
        ShadowBuild.setManufacturer("Amazon");
        new Market126773().runIntent(activity);
        assertEquals(Uri.parse("amzn://apps/belmeria.alishmas.mehdi.jahani"), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals("", MarketLinks.parseId("developer?name=Someone"));
    }

    @Test
    public void anEmptyAmazonIdShowsAToast() {
        ShadowBuild.setManufacturer("Amazon");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // getApplicationContext returns the wrapper so code that reaches resources through the
        // application context still sees the overridden getString.
        Context noId = new android.content.ContextWrapper(activity) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public android.content.res.Resources getResources() {
                return new android.content.res.Resources(activity.getAssets(), activity.getResources().getDisplayMetrics(), null) {
                    @Override
                    public String getString(int id) {
                        // This sublink carries no id, so the parsed id is empty; no activity
                        // starts and a toast appears instead.
                        return id == R.string.Market126773_sublink ? "details?id=" : super.getString(id);
                    }
                };
            }
        };
        new Market126773().runIntent(noId);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Unable to open the store page", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void glideDecodesArgb8888() {
        Glide glide = Glide.get(host.app);
        // decodeFormat is private in Glide, so it is read by reflection; the app's Glide
        // configuration must have set ARGB_8888.
        DecodeFormat format = ReflectionHelpers.getField(glide, "decodeFormat");
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format);
    }
}
