/*
 * An Android screen that lists a fixed set of audio tracks and controls a separate playback
 * service through that list. onCreate inflates the player controls and gets the playlist in one of
 * two ways: it builds it from string-array resources, or it asks a playlist manager service to
 * load it from a JSON file. That service answers through broadcasts, and PlaylistManagerReceiver
 * then installs the list, hands it to the playback service and binds it to the RecyclerView.
 * onStart binds the playback service and registers three receivers, and onStop releases them; the
 * service's state broadcasts keep the seek bar, times, title and play/pause buttons current.
 * Shuffle and repeat modes are stored in shared preferences and applied to both the activity's
 * list and the service's list. A track's context menu can set it as a ringtone, notification or
 * alarm sound after permission checks, share it, or open a track-info dialog that a background
 * task fills.
 */
package belmeria.alishmas.mehdi.jahani;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio180840 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{

   // <editor-fold desc="Constants">
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_WAIT = 3;

   /**
    * These are menu group ids: the group picks the action in onContextItemSelected, and the item
    * id carries the track index. onCreateTrackContextMenu adds only the ringtone, notification,
    * alarm, share and track info groups.
    */
   private static final int GROUP_RINGTONE = 1;
   private static final int GROUP_NOTIFICATION = 2;
   private static final int GROUP_ALARM = 3;
   private static final int GROUP_SHARE = 4;
   private static final int GROUP_TRACK_INFO = 6;
   private static final int GROUP_CACHE_SOUND = 11;
   private static final int GROUP_CACHE_ONLY = 12;
   private static final int GROUP_CACHE_CANCEL = 13;
   private static final int GROUP_PLAY = 14;
   private static final int GROUP_RESUME = 15;
   private static final int GROUP_PAUSE = 16;
   private static final int GROUP_STOP = 17;
   private static final int GROUP_RESTART = 18;
   private static final int GROUP_CACHE_DELETE = 19;
   // </editor-fold>

   // <editor-fold desc="Private variables">
   private static boolean enabledFlag = true;
   /**
    * This is static, so every instance of the activity shares one helper. isParentReachable is the
    * only shown use.
    */
   private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
   private int toolbarColor;
   private String statusText;
   /**
    * Set when playerConnection connects and cleared in onDestroy. Most methods check it for null
    * because broadcasts, clicks and menu callbacks can arrive before the binding completes.
    */
   private AudioService audioService;
   private Audio180840.AudioServiceReceiver audioServiceReceiver;
   private boolean cacheBound;
   /**
    * Set only through cacheConnection. When it is null, the cache menu actions send intents to
    * AudioCacheService instead of calling it directly.
    */
   private AudioCacheService cacheService;
   private Audio180840.SetRingtoneReceiver ringtoneReceiver;
   private Audio180840.PlaylistManagerReceiver playlistReceiver;
   private Audio180840.CacheSyncTask cacheSyncTask;
   private View trackInfoView;
   /**
    * The trackInfo fields hold the text the info dialog shows. They are written before
    * DIALOG_TRACK_INFO is shown and saved in onSaveInstanceState, so a recreated activity can show
    * the same dialog contents without fetching them again.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose info is being fetched. It is non-null only between the menu choice and the end
    * of the fetch, and it is saved in the instance state so that preparing DIALOG_WAIT after
    * recreation starts the fetch again.
    */
   AudioItem pendingTrack;
   /**
    * The running info fetch, kept so the wait dialog's cancel handler and onDestroy can cancel it;
    * it is cleared when a result is shown.
    */
   TrackInfoTask trackInfoTask;
   /**
    * The stream URL whose metadata fetch last returned null. A later info request for the same URL
    * skips the network and shows empty metadata. It is volatile because the value is written from
    * a task callback.
    */
   volatile String lastFailedUrl;
   /**
    * True when the list comes through the playlist manager (load or expand) instead of being built
    * from resources. It decides whether onRestart reloads the list and whether onStop saves it.
    */
   private boolean playlistExpandable;
   private boolean freshStart;
   /**
    * Set when the framework retains state across a configuration change and cleared again in
    * onPause.
    */
   private boolean configChanging;
   protected RecyclerView trackList;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshItem;
   /**
    * Records a spinner request made before the options menu existed. onCreateOptionsMenu replays
    * it once refreshItem is found, and the flag is kept across recreation.
    */
   private boolean refreshPending;
   private boolean needRefreshAction;
   boolean showingTrackInfo;
   /**
    * The activity's own list. After onServiceConnected it can be the very object the service
    * holds; otherwise isSameAs decides whether the two lists count as the same playlist.
    */
   private Playlist playlist;
   private PlaylistLoader playlistLoader;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * The position of this class in the activity_000_classes array, found in onCreate. It stays -1
    * when the class is not listed, and it is passed to AppInfo for the share fallback text.
    */
   int activityIndex = -1;
   private int pendingSoundType = -1;
   private int pendingTrackIndex = -1;
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * A single Toast is reused, so a new message replaces the text of the one on screen instead of
    * queuing behind it.
    */
   private Toast toast = null;
   /**
    * These are starting values only. applyThemeColors replaces both with colors from the toolbar
    * theme or the swatch: accentColor colours the main controls, tintColor the inactive mode
    * indicators.
    */
   private int accentColor = 0xDFFFFFFF;
   private int tintColor = 0xDFFFFFFF;
   /**
    * Tracks whether the playback connection is live. onStop unbinds only when this is true, then
    * clears both binding flags.
    */
   private boolean serviceBound = false;
   /**
    * Set as soon as bindService is called, before the connection arrives. This keeps onStart from
    * binding a second time while the first binding is still pending.
    */
   private boolean serviceBindRequested = false;
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareMenuVisible = true;
   private boolean blinkVisible = false;
   /**
    * Created on the thread that constructs the activity, the main thread, so the runnables it
    * posts touch views and dialogs on that thread.
    */
   private final Handler handler = new Handler();
   private int displayRotation = -1;
   /**
    * The connection to the playback service. On connect it either adopts the service's matching
    * list or hands over its own, then may start the first track on a fresh start.
    */
   private ServiceConnection playerConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         // The binder must be a ServiceBinder; the cast fails with an exception for any other
         // binder.
         audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
         serviceBound = true;
         // The seek bar is set up as soon as the service exists, and a paused service makes the
         // current time blink right away, without waiting for a state broadcast.
         setupSeekBar();
         if (audioService.getState() == AudioService.PlaybackState.Paused)
         {
            startBlinking();
         }
         // Nothing is synchronised until both the list and the service exist. If the list arrives
         // later, PlaylistManagerReceiver or onCreate finishes the job through applyLoadedPlaylist
         // and bindTrackList.
         if (playlist != null && audioService != null)
         {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null && serviceList.size() != 0)
            {
               // If the service already holds the same list, the activity adopts the service's
               // object, and the adapter is switched to it too. From then on both refer to one
               // instance, so index changes made through either are seen by the other. A different
               // non-empty service list is left untouched.
               if (playlist.isSameAs(serviceList))
               {
                  playlist = serviceList;
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                  if (adapter != null)
                  {
                     adapter.setPlaylist(serviceList);
                  }
               }
            }
            else
            {
               // When the service has no list, or an empty one, it is given this activity's list;
               // playback does not start here.
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
            }
            // freshStart is true only for a creation without saved state. It is cleared here or in
            // bindTrackList, so track 0 plays at most once, from whichever of binding and playlist
            // arrival comes last. As there, a service that is playing, or paused on this list, is
            // left alone.
            if (freshStart)
            {
               if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
               {
                  playTrackAt(0);
               }
               freshStart = false;
            }
         }
         // The icons come from the stored preferences; they are refreshed here because the
         // connection can land after onCreate drew them.
         updateModeIcons();
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         // Only the flag is reset; audioService keeps its reference until onDestroy, so later null
         // checks on it still pass.
         serviceBound = false;
      }
   };
   /**
    * The connection to the cache service. On connect it makes the service hold this activity's own
    * cache file. The cases are: a different file is loaded, an equal file is loaded, or no file is
    * loaded.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         // As with the player, the binder is cast to ServiceBinder to reach the service instance.
         cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
         cacheBound = true;
         String cacheFilename = "Audio180840_cache.dat";
         if (cacheFilename.length() > 0)
         {
            // The file loaded now differs, so this activity's file name is recorded as pending and
            // the current cache is saved under its own name before any switch.
            if (cacheService.cacheFilename != null && cacheService.cacheFilename.length() != 0)
            {
               // Switch to this activity's cache file, saving the one currently loaded first.
               if (!cacheFilename.equals(cacheService.cacheFilename))
               {
                  cacheService.pendingLoadFilename = cacheFilename;
                  cacheService.saveCache(cacheService.cacheFilename);
               }
               else
               {
                  // The right file is already loaded, so any pending switch is cancelled by
                  // setting an empty name.
                  cacheService.pendingLoadFilename = "";
               }
            }
            else
            {
               // No file is loaded yet, so this activity's file is loaded straight away.
               cacheService.loadCache(cacheFilename);
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         cacheBound = false;
         // The loader reference is dropped along with the cache binding.
         playlistLoader = null;
      }
   };
   /**
    * Each run flips the current-time label between visible and invisible. startBlinking and
    * stopBlinking schedule or cancel the runs, and stopBlinking leaves the label visible.
    */
   private Blinker blinker = new Blinker(new Runnable()
   {
      @Override
      public void run()
      {
         if (currentTimeView != null)
         {
            if (blinkVisible)
            {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            // The flag flips after each run, so runs alternate between showing and hiding the
            // label.
            blinkVisible = !blinkVisible;
         }
      }
   });
   /**
    * Polls the service once a second while it plays, moving the seek bar and the current-time
    * label. It stops scheduling itself as soon as a run finds the service not playing.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if (audioService == null)
         {
            return;
         }
         if (seekBar == null)
         {
            return;
         }
         // -1 is the service's "no position" value. It is shown as 0:00, so a stream without a
         // known position does not print a negative time.
         int seekPosition = audioService.getCurrentPosition();
         if (seekPosition != -1)
         {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormat.format(seekPosition));
         }
         else
         {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText("0:00");
         }
         // The next run is queued only while playing. After a pause or stop, setupSeekBar or the
         // Playing state broadcast must start polling again.
         if (audioService.isPlaying())
         {
            seekBar.postDelayed(progressUpdater, 1000L);
         }
      }
   };
   // </editor-fold>

   static boolean isCacheFileExisting(Audio180840 activity, String fromUri)
   {
      boolean fileIsThere = false;
      if (activity.cacheService != null && fromUri != null && fromUri.length() > 0)
      {
         File cacheFile = new File(activity.cacheService.getPath(fromUri));
         if (cacheFile != null)
         {
            fileIsThere = cacheFile.exists();
         }
      }
      return fileIsThere;
   }

   /**
    * Builds the "listening to" share text for one item. It uses the title plus a bracketed list of
    * the album, artist and year that are present, followed by the URI when the item has a web
    * link. An item without a title falls back to its URI, and a null item gives the format string
    * with an empty argument.
    */
   private String describeTrack(AudioItem track)
   {
      String trackTitle = "";
      if (track != null)
      {
         if (track.title != null && track.title.length() > 0)
         {
            String description = "";
            String album = track.album;
            String artist = track.artist;
            String year = track.year;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            // Only the parts that are present are joined with commas. For example, title "Song",
            // album "A", no artist and year "1999" gives "Song (A, 1999)". With only an artist it
            // gives "Song (Artist)", and with none of the three no brackets are added.
            if (haveAlbum || haveArtist || haveYear)
            {
               description = " (";
               if (haveAlbum)
               {
                  description += album;
                  if (haveArtist)
                  {
                     description += ", " + artist;
                  }
                  if (haveYear)
                  {
                     description += ", " + year;
                  }
               }
               else if (haveArtist)
               {
                  description += artist;
                  if (haveYear)
                  {
                     description += ", " + year;
                  }
               }
               else if (haveYear)
               {
                  description += year;
               }
               description += ")";
            }

            // The URI is appended after a space, so a linked item reads like "Song (A, 1999) "
            // followed by its address.
            trackTitle = track.title + description;
            // Only items with a web link get their URI appended; for local files the path would
            // mean nothing to the person receiving the share.
            if (track.hasWebLink())
            {
               if (trackTitle.length() > 0)
               {
                  trackTitle += " ";
               }
               trackTitle += track.uri;
            }
         }
         else if (track.uri != null && track.uri.length() > 0)
         {
            // When there is no title, the URI alone is used, with no bracketed parts and no second
            // copy of the link.
            trackTitle = track.uri;
         }
      }
      // The text is always wrapped in the listening_to format, even when trackTitle ended up
      // empty.
      return getString(R.string.listening_to, trackTitle);
   }

   private void setSoundWithPermission(int type, int trackIndex)
   {
      // The sound type (1 ringtone, 2 notification, 3 alarm) and the track index are kept until
      // the permission is answered. A value of -1 in either means nothing is pending.
      pendingSoundType = type;
      pendingTrackIndex = trackIndex;
      // External storage writes need the runtime grant. When it is missing, the request code
      // passed is the sound type, so onRequestPermissionsResult knows which sound to set, and
      // pendingTrackIndex supplies the track.
      if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
      {
         // After an earlier refusal the system asks for an explanation first. The confirm dialog
         // shows it, and only OK goes on to the real request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
         {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                  case DialogInterface.BUTTON_POSITIVE:
                     // Uses the stored pendingSoundType, because this listener runs later, after
                     // the method has returned.
                     ActivityCompat.requestPermissions(Audio180840.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingSoundType);
                     break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     pendingSoundType = -1;
                     pendingTrackIndex = -1;
                     break;
                  }
               }
            }, new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  pendingSoundType = -1;
                  pendingTrackIndex = -1;
               }
            });
         }
         else
         {
            // No explanation is needed, so the request is made at once with the sound type as its
            // request code.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
         }
      }
      else
      {
         // Maps the menu's sound numbers to RingtoneManager types: 1 is ringtone, 2 notification,
         // 3 alarm. Any other number sets nothing, but the pending pair is still cleared below.
         switch (type)
         {
         case 1:
            setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
         default:
            break;
         }
         // Once the sound is applied, nothing is left waiting for a permission answer.
         pendingSoundType = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * Asks the playlist manager service to load the list from its JSON file. maxAge is the age
    * limit, in milliseconds, passed with the request; callers use 86400000, which is 24 hours, or
    * 0. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
    * second one triggers expandPlaylist.
    */
   private void loadPlaylist(long maxAge)
   {
      Intent intent = new Intent("com.example.player.Audio180840.PlaylistManager.action.LOAD", null, Audio180840.this, Audio180840_PlaylistManager.class);
      intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio180840_playlist.json");
      intent.putExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   /**
    * Shows an OK/Cancel question. Both buttons go to yesListener, so the caller tells them apart
    * by the button code; dismissing with back or an outside touch goes to cancelListener instead.
    */
   private void showConfirmDialog(String question, DialogInterface.OnClickListener yesListener, DialogInterface.OnCancelListener cancelListener)
   {
      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(question).setPositiveButton(android.R.string.ok, yesListener);
      // Cancel is wired to the same listener as OK on purpose; the listeners' switch sends
      // BUTTON_NEGATIVE to the branch that clears the pending request.
      builder.setNegativeButton(android.R.string.cancel, yesListener);
      builder.setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Fills the info fields for a live stream. With metadata, the title becomes the item title, a
    * blank line, then the stream's own title when it has one, and a status block lists online
    * state, listeners and bitrate. Artist, album and year are always blanked, so onPrepareDialog
    * hides those rows for streams.
    */
   private void fillTrackInfo(AudioItem item, StreamMetadata metadata)
   {
      // StreamMetadata.empty() is compared by reference; the skipped-fetch path passes that same
      // object, so it lands here in the plain branch.
      if (metadata != null && metadata != StreamMetadata.empty())
      {
         String lineSeparator = System.getProperty("line.separator");
         // For example, item title "Radio" and stream title "Now On" give "Radio", two line
         // separators, then "Now On".
         if (metadata.getTitle().length() > 0)
         {
            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getTitle();
         }
         else
         {
            trackInfoTitle = item.title;
         }
         // Any non-zero status counts as online; only 0 gives the offline text.
         String onlineStatus = metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
         String current = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
         String peak = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
         String max = getString(R.string.metadata_max_listeners, metadata.maxListeners);
         String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
         String status = onlineStatus + lineSeparator;
         status += current + lineSeparator;
         status += peak + lineSeparator;
         status += max + lineSeparator;
         status += bitrate;
         trackInfoShoutcast = status;
      }
      else
      {
         trackInfoTitle = item.title;
         trackInfoShoutcast = "";
      }
      // Streams carry no tag data, so these are cleared to stop the dialog from showing values
      // left over from an earlier track.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * Ends a stream info fetch. The task and pending item are cleared first, so a save after this
    * point no longer restarts the fetch. The dialog work is posted to the main-thread handler, so
    * it runs there whichever thread the result callback used.
    */
   private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
   {
      trackInfoTask = null;
      pendingTrack = null;
      // The handler is a final field set at construction, so this check always passes.
      if (handler != null)
      {
         // Swaps the wait dialog for the filled info dialog in one main-thread step, with the
         // scroll position reset for the new content.
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               removeDialog(DIALOG_WAIT);
               fillTrackInfo(item, metadata);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               isDifferentFromLastFailed(item.uri);
            }
         });
      }
   }

   /**
    * Shows the shuffle state. SHUFFLE keeps the current drawable and only changes the tint to
    * accentColor; the other modes reset the drawable and use the muted tintColor.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode newMode)
   {
      ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null)
      {
         switch (newMode)
         {
         case SEQUENTIAL:
            shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            break;
         // Only the colour marks shuffle as on; the drawable is the same one the other cases set.
         case SHUFFLE:
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            break;
         }
      }
   }

   /**
    * Applies a shuffle mode to the activity's list and the service's list, updates the icon,
    * stores the choice and optionally shows a toast. The activity's list is shuffled first so the
    * service's list can copy its order.
    */
   private void setShuffleMode(Playlist.ShuffleMode newMode, String message)
   {
      if (playlist != null)
      {
         // The mode is set before shuffle() is called, so the list already carries the new mode
         // when its order is rebuilt.
         playlist.shuffleMode = newMode;
         if (newMode == Playlist.ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }
      Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
      if (serviceList != null)
      {
         serviceList.shuffleMode = newMode;
         if (newMode == Playlist.ShuffleMode.SHUFFLE)
         {
            // Reuse the activity's shuffle order so both lists play in the same order.
            boolean reusedShuffle = false;
            if (playlist != null && playlist.shuffleOrder != null)
            {
               // The order is copied only when the sizes agree, or the service list has no items.
               // For example, 12 and 12 items copy the order, while 12 against 10 makes the
               // service list shuffle itself independently.
               if (serviceList.items == null || serviceList.items.size() == 0 || playlist.shuffleOrder.size() == serviceList.items.size())
               {
                  serviceList.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                  reusedShuffle = true;
               }
            }
            if (!reusedShuffle)
            {
               serviceList.shuffle();
            }
         }
      }
      // The icon follows the requested mode even when neither list exists yet.
      updateShuffleIcon(newMode);
      // The file name and the PLAYLIST_MODE key must match those in loadShuffleMode, which reads
      // this value back for menus, icons and the toggle.
      SharedPreferences preferences = getSharedPreferences("com.example.audioapp.AudioActivity", Context.MODE_PRIVATE);
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", newMode.name());
            // commit writes synchronously, so a loadShuffleMode call right after sees the new
            // value.
            editor.commit();
         }
      }
      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   /**
    * Shows the repeat state. OFF is the plain icon with the muted tint; ONE_TRACK uses the
    * repeat-one icon and ALL_TRACKS the plain icon, both tinted with accentColor.
    */
   private void updateRepeatIcon(Playlist.RepeatMode newMode)
   {
      ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null)
      {
         switch (newMode)
         {
         case OFF:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            break;
         // Single-track repeat is the only mode that changes the drawable itself.
         case ONE_TRACK:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;
         // Same drawable as OFF; only the accent tint tells the two apart on screen.
         case ALL_TRACKS:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(ThemeUtils.resolveColor(Audio180840.this, R.attr.colorPrimary));
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            break;
         }
      }
   }

   /**
    * Sets a repeat mode on the service first, then on the activity's list, then updates the icon,
    * stores the mode name under REPEAT_MODE, and shows the message when it is non-empty.
    */
   private void setRepeatMode(Playlist.RepeatMode newMode, String message)
   {
      if (audioService != null)
      {
         // The service's repeat mode is set through its setter, not by writing into its list.
         audioService.setRepeatMode(newMode);
      }
      if (playlist != null)
      {
         playlist.repeatMode = newMode;
      }
      updateRepeatIcon(newMode);
      SharedPreferences preferences = getSharedPreferences("com.example.audioapp.AudioActivity", Context.MODE_PRIVATE);
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", newMode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   /**
    * Exactly one of the play and pause buttons is visible. Pause shows only while playing and
    * while the service is playing this activity's list, so a different list playing elsewhere
    * still shows play here.
    */
   private void updatePlayButtons(boolean isPlaying)
   {
      // For example, isPlaying true with another activity's list in the service gives false, so
      // the play button stays visible.
      boolean showPauseButton = isPlaying && isPlayingPlaylist();
      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         if (showPauseButton)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         if (showPauseButton)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * A null URL counts as not different, so a stream item without a URI takes the path that skips
    * fetching.
    */
   private boolean isDifferentFromLastFailed(String fromUrl)
   {
      return fromUrl != null && !fromUrl.equals(lastFailedUrl);
   }

   /**
    * Handles the system-settings write permission, which is granted in a system screen rather than
    * by a runtime dialog. OK opens that screen for this package with request code 50.
    * onActivityResult then checks again and continues through setSoundWithPermission with the
    * stored pair.
    */
   private void requestWriteSettingsPermission(int soundType, int trackIndex)
   {
      pendingSoundType = soundType;
      pendingTrackIndex = trackIndex;
      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            switch (which)
            {
            case DialogInterface.BUTTON_POSITIVE:
               // The package: URI opens the settings page for this app alone, not the full list of
               // apps.
               Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
               intent.setData(Uri.parse("package:" + Audio180840.this.getPackageName()));
               // Request code 50 is the only code onActivityResult handles itself.
               startActivityForResult(intent, 50);
               break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
               pendingSoundType = -1;
               pendingTrackIndex = -1;
               break;
            }
         }
      }, new DialogInterface.OnCancelListener()
      {
         @Override
         public void onCancel(DialogInterface dialog)
         {
            pendingSoundType = -1;
            pendingTrackIndex = -1;
         }
      });
   }

   /**
    * A null or empty text shows nothing.
    */
   private void showToast(String toastText)
   {
      if (toastText != null && toastText.length() > 0)
      {
         // Created once with empty text; later calls only swap the text and show it again.
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
            toast.setText(toastText);
            toast.show();
         }
      }
   }

   // Makes the service use the loaded playlist, keeping the current track where possible.
   private void applyLoadedPlaylist(Playlist loadedPlaylist)
   {
      // Without a service or a loaded list, nothing is handed over, and the service keeps whatever
      // it holds.
      if (audioService == null || loadedPlaylist == null)
      {
         return;
      }
      // With a null service list, the checks below are skipped and the loaded list is handed over
      // as it is.
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null)
      {
         Playlist.initialize();
         Playlist current = playlist;
         boolean sameContents;
         // If the activity's field is the very object the service holds, the lists count as equal
         // and no index remapping is needed. The instanceof test is false only when the field is
         // null.
         if (current == serviceList)
         {
            sameContents = true;
         }
         else if (current instanceof Playlist)
         {
            // A field-by-field comparison that includes items and shuffle order; any difference
            // sends the code down the remapping path.
            sameContents = ObjectUtils.areEqual(serviceList.path, current.path)
                  && ObjectUtils.areEqual(serviceList.ownerClassName, current.ownerClassName)
                  && ObjectUtils.areEqual(serviceList.source, current.source)
                  && ObjectUtils.areEqual(serviceList.assetFolder, current.assetFolder)
                  && ObjectUtils.areEqual(serviceList.shuffleMode, current.shuffleMode)
                  && ObjectUtils.areEqual(serviceList.title, current.title)
                  && ObjectUtils.areEqual(serviceList.repeatMode, current.repeatMode)
                  && ObjectUtils.areEqual(serviceList.lastUpdated, current.lastUpdated)
                  && ObjectUtils.areEqual(serviceList.items, current.items)
                  && ObjectUtils.areEqual(serviceList.shuffleOrder, current.shuffleOrder);
         }
         else
         {
            sameContents = false;
         }
         // If the contents differ, the service must keep playing the same track. A service list
         // that is not the same playlist as the loaded one is left alone, and the method returns
         // before setPlaylist.
         if (!sameContents)
         {
            // This early return also skips copying playerState and handing the list to the
            // service.
            if (!serviceList.isSameAs(loadedPlaylist))
            {
               return;
            }
            // The service's own index is trusted only if the item at that index is the one the
            // service is playing. It is then used on the loaded list as is, which assumes the two
            // lists order their items alike.
            int currentIndex = serviceList.getCurrentIndex();
            if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem()))
            {
               AudioItem currentItem = audioService.getCurrentItem();
               currentIndex = -1;
               if (currentItem != null)
               {
                  if (loadedPlaylist.items != null)
                  {
                     int itemCount = loadedPlaylist.items.size();
                     // Searches the loaded list for the playing item, first by equals and then by
                     // URI ignoring case. For example, if the service plays "b.mp3" and the loaded
                     // list holds "B.MP3" at position 4, the index becomes 4.
                     for (int i = 0; i < itemCount; i++)
                     {
                        if (currentItem.equals(loadedPlaylist.items.get(i)))
                        {
                           currentIndex = i;
                           break;
                        }
                     }
                  }
                  // The URI search runs only when the object search found nothing.
                  if (currentIndex == -1)
                  {
                     String filename = currentItem.uri;
                     if (loadedPlaylist.items != null && filename != null)
                     {
                        int itemCount = loadedPlaylist.items.size();
                        for (int i = 0; i < itemCount; i++)
                        {
                           if (filename.equalsIgnoreCase(loadedPlaylist.items.get(i).uri))
                           {
                              currentIndex = i;
                              break;
                           }
                        }
                     }
                  }
               }
            }
            // When no match was found, the index stays -1 and the loaded list keeps its own
            // current index.
            if (loadedPlaylist.isValidIndex(currentIndex))
            {
               loadedPlaylist.setCurrentIndex(currentIndex);
            }
         }
         // The loaded list takes the service's playback state, so its rows show the state the
         // service really has.
         loadedPlaylist.playerState = audioService.getState();
      }
      // The service always ends up holding the loaded list unless the early returns above were
      // taken.
      audioService.setPlaylist(loadedPlaylist);
      audioService.startPosition = 0;
   }

   /**
    * Picks the player colours. textColor is -1 when no swatch colour is given; then accentColor
    * comes from the toolbar theme's text appearance and is left as it was if there is no theme.
    * tintColor is derived from the theme's secondary text colour, with accentColor passed in, or
    * equals accentColor when there is no theme. Buttons and times then get accentColor and the
    * mode indicators get tintColor.
    */
   private void applyThemeColors(int textColor)
   {
      // -1 is the "no swatch text colour" value, the same one onToolbarSwatchReady passes through.
      if (textColor == -1)
      {
         int themeId = ThemeUtils.resolveResourceId(Audio180840.this, R.attr.toolbar_theme);
         if (themeId != 0)
         {
            accentColor = ThemeUtils.getTextColor(ThemeUtils.getTextAppearance(Audio180840.this, themeId));
         }
      }
      else
      {
         accentColor = textColor;
      }
      // tintColor starts equal to accentColor, so it keeps the accent when the theme id below
      // resolves to 0.
      tintColor = accentColor;
      int themeId = ThemeUtils.resolveResourceId(Audio180840.this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
         tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getTextAppearance(Audio180840.this, themeId), accentColor);
      }
      ImageView view = (ImageView) findViewById(R.id.play);
      if (view != null)
      {
         view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView) findViewById(R.id.pause);
      if (view != null)
      {
         view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null)
      {
         textView.setTextColor(accentColor);
      }
      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null)
      {
         textView.setTextColor(accentColor);
      }
      view = (ImageView) findViewById(R.id.prev);
      if (view != null)
      {
         view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView) findViewById(R.id.next);
      if (view != null)
      {
         view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      // The indicators are reset to the muted tint here; updateShuffleIcon and updateRepeatIcon
      // later switch the active mode to the accent.
      ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (imageView != null)
      {
         imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView) findViewById(R.id.indicator_repeat);
      if (imageView != null)
      {
         imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }
      textView = (TextView) findViewById(R.id.time_total);
      if (textView != null)
      {
         textView.setTextColor(accentColor);
      }
   }

   /**
    * Sets the track at trackIndex as the given RingtoneManager sound type by starting
    * SetRingtoneService. The service gets the item, the playlist's asset folder and the type; the
    * outcome arrives as a broadcast to SetRingtoneReceiver. Every refusal is reported with a long
    * toast.
    */
   private void setAsSound(int trackIndex, int type)
   {
      // "mounted" is the value of Environment.MEDIA_MOUNTED. Read-only or absent storage is
      // refused, and the toast names the sound type.
      if ("mounted".equals(Environment.getExternalStorageState()))
      {
         if (playlist != null)
         {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex))
            {
               item = playlist.getItem(trackIndex);
            }
            if (item != null)
            {
               // Live streams have no file to copy. A device without telephony cannot take a
               // ringtone, but it can still take notification and alarm sounds.
               if (item.trackType.isLiveStream())
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
               }
               else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
               else
               {
                  // The whole AudioItem is put in the intent as an extra, so it must be Parcelable
                  // or Serializable.
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.example.audioapp.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.example.audioapp.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                  intent.putExtra("com.example.audioapp.SetRingtoneService.RINGTONE_TYPE", type);
                  startService(intent);
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
      }
   }

   private void setTotalTimeText(String timeText)
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null)
      {
         totalTimeView.setText(timeText);
      }
   }

   /**
    * Plays the track at playIndex through the service. The list's current index is moved first,
    * the item is read from the adapter's list, the service is given this list and is told to play
    * that index. Nothing is sent when the item or the service is missing.
    */
   private void playTrackAt(int playIndex)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(playIndex);
      }
      AudioItem itemToPlay = null;
      // trackList must be set; onCreate assigns it before any track can be clicked.
      PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
      if (adapter != null && adapter.playlist != null)
      {
         itemToPlay = adapter.playlist.getItem(playIndex);
      }
      // Requires the service to exist. The bind below therefore happens only after a disconnect or
      // an onStop while audioService still holds a reference.
      if (itemToPlay != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.startPosition = 0;
         audioService.setAutoResume(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, Audio180840.this, audioService.getClass());
         intent.putExtra("com.example.audioapp.extra.TRACK_INDEX", playIndex);
         startService(intent);
         // Clearing the cached title view makes setupSeekBar fetch the now-playing text again once
         // the new track is prepared.
         titleView = null;
         // A missing binding is restored with the same play intent; startService has already
         // delivered that intent, so binding only re-establishes the connection.
         if (!serviceBound)
         {
            serviceBindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
         }
         else
         {
            setupSeekBar();
         }
      }
   }

   private void setCurrentTimeText(String timeText)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(timeText);
      }
   }

   /**
    * Evaluates to "audio_event"; callers discard the result.
    */
   private static String getEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Turns a RingtoneManager type into its display label for toasts. Any other value throws
    * IllegalArgumentException; setAsSound only passes the three RingtoneManager types.
    */
   private String getSoundTypeName(int soundType)
   {
      String typeName = null;
      switch (soundType)
      {
      case RingtoneManager.TYPE_RINGTONE:
         typeName = getString(R.string.ringtone);
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         typeName = getString(R.string.notification_sound);
         break;
      case RingtoneManager.TYPE_ALARM:
         typeName = getString(R.string.alarm_sound);
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + soundType);
      }
      return typeName;
   }

   /**
    * statusText keeps the last title so it survives recreation through the instance state and can
    * be compared with the no_track placeholder.
    */
   private void setTrackTitle(String title)
   {
      statusText = title;

      if (titleView == null)
      {
         titleView = (TextView) findViewById(R.id.track_title);
      }
      if (titleView != null)
      {
         titleView.setText(title);
      }
   }

   /**
    * Asks the playlist manager to rebuild the list from the four track resource arrays and save it
    * to the JSON file afterwards. The settings for the list are first stored as the manager's
    * current playlist; the result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and both
    * stop the spinner started here.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("com.example.player.Audio180840.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio180840_PlaylistManager.class);
      // The path and owner class match those used when onCreate builds the list from resources.
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio180840.this);
      builder.path = "Audio180840/playlist_654982_522836_180840";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = loadShuffleMode();
      builder.repeatMode = loadRepeatMode();
      builder.ownerClassName = getClass().getName();
      // The manager reads its playlist from this static slot, so it must be set before
      // startService sends EXPAND.
      Audio180840_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.example.player.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180840_track_files);
      intent.putExtra("com.example.player.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180840_track_titles);
      intent.putExtra("com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180840_track_descriptions);
      intent.putExtra("com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180840_track_types);
      intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio180840_playlist.json");
      // Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not call
      // savePlaylist again.
      intent.putExtra("com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      startRefreshSpin();
   }

   /**
    * Shows the list in the RecyclerView. It creates the adapter with this activity as click and
    * context-menu listener, or gives an existing adapter the new list. It then scrolls to the row
    * saved by savePlaybackState, and on a fresh start may play the first track.
    */
   private void bindTrackList()
   {
      if (trackList == null)
      {
         return;
      }
      if (trackList.getAdapter() == null)
      {
         // The adapter takes the list and both listener roles from this activity in one
         // constructor call.
         trackList.setAdapter(new PlaylistAdapter(Audio180840.this, Audio180840.this, Audio180840.this, playlist));
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
         // A missing "listIndex" gives 0, the top of the list.
         int index = preferences.getInt("listIndex", 0);
         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(index);
         }
      }
      // The same fresh-start rule as in onServiceConnected, for when the list arrives after the
      // binding.
      if (freshStart && playlist != null && audioService != null)
      {
         boolean listingSameAsPlaying = playlist.isSameAs(audioService.getPlaylist());
         if (audioService.isStopped() || audioService.isPaused() && !listingSameAsPlaying)
         {
            playTrackAt(0);
         }
         freshStart = false;
      }
   }

   /**
    * Returns the stored repeat mode, or OFF when none is stored. The stored name must match a
    * RepeatMode constant, because valueOf throws on any other text. The fallbacks to the list or
    * the service apply only when no preferences object is returned.
    */
   private Playlist.RepeatMode loadRepeatMode()
   {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences preferences = getSharedPreferences("com.example.audioapp.AudioActivity", Context.MODE_PRIVATE);
      if (preferences != null)
      {
         // The default argument makes a missing key read as OFF, not null.
         repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      // Only reached with a null mode, which in the code shown happens only when
      // getSharedPreferences returned null.
      if (repeatMode == null)
      {
         if (playlist != null)
         {
            repeatMode = playlist.repeatMode;
         }
         else if (audioService != null)
         {
            repeatMode = audioService.getRepeatMode();
         }
         else
         {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }
      return repeatMode;
   }

   /**
    * The shuffle counterpart of loadRepeatMode, reading PLAYLIST_MODE with SEQUENTIAL as the
    * default. The same valueOf rule applies to the stored name.
    */
   private Playlist.ShuffleMode loadShuffleMode()
   {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences preferences = getSharedPreferences("com.example.audioapp.AudioActivity", Context.MODE_PRIVATE);
      if (preferences != null)
      {
         shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      if (shuffleMode == null)
      {
         if (playlist != null)
         {
            shuffleMode = playlist.shuffleMode;
         }
         else if (audioService != null)
         {
            shuffleMode = audioService.getShuffleMode();
         }
         else
         {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   /**
    * Stores the top fully visible row, the list's player state and its current index in this
    * activity's own preferences, the file read by getPreferences. These are separate from the
    * shared mode preferences.
    */
   private void savePlaybackState()
   {
      if (layoutManager == null)
      {
         return;
      }
      // -1 means no row is fully visible, for example an empty list; it is stored as 0 so the
      // later scroll stays in range.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1)
      {
         index = 0;
      }
      // getPreferences is private to this activity class, so other screens do not overwrite
      // "listIndex".
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putInt("listIndex", index);
            if (playlist != null)
            {
               editor.putString("playerState", playlist.playerState.name());
               editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
         }
      }
   }

   /**
    * True only when a service exists, the activity has a list, and the service's list is the same
    * playlist as that list. Controls, the seek bar and broadcasts all act only while this holds.
    */
   private boolean isPlayingPlaylist()
   {
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }

   /**
    * Before API 23, writing system settings needs no runtime grant, so the answer is always true
    * there.
    */
   private boolean canWriteSettings()
   {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
   }

   /**
    * Cancels the pending blink and leaves the time label visible, so it never stays hidden. It
    * does nothing while currentTimeView has not been looked up yet.
    */
   private void stopBlinking()
   {
      // If the time view has not been looked up yet, the running flag is not cleared either.
      if (blinker != null && currentTimeView != null)
      {
         blinker.handler.removeCallbacks(blinker.blinkRunnable);
         blinker.running = false;
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * A missing TelephonyManager counts as telephony being available; only PHONE_TYPE_NONE counts
    * as no telephony.
    */
   private boolean hasTelephony()
   {
      TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      // Used to refuse ringtones and to hide the ringtone menu entry on devices without a phone
      // radio.
      return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Expands the refresh action view, which shows the progress spinner. Before the options menu
    * exists, the request is only recorded, and onCreateOptionsMenu replays it.
    */
   private void startRefreshSpin()
   {
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         refreshPending = false;
      }
      else
      {
         refreshPending = true;
      }
   }

   /**
    * Collapses the spinner when the menu item exists and always clears the pending request, so a
    * later menu build does not start it again.
    */
   private void stopRefreshSpin()
   {
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      refreshPending = false;
   }

   /**
    * Puts the seek bar and current time back to zero when playback stops; the view is looked up if
    * it was cleared in onStop.
    */
   private void resetSeekBar()
   {
      if (seekBar == null)
      {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null)
      {
         seekBar.setProgress(0);
      }
      setCurrentTimeText("0:00");
   }

   /**
    * Prepares the seek bar for the service's current track. The bar is disabled unless the service
    * is playing this list; once the track is prepared, its range, position, times and title are
    * set, and polling starts while it plays. It also installs the drag listener and updates the
    * play/pause buttons.
    */
   private void setupSeekBar()
   {
      // Looked up again on every call because onStop clears the cached reference.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar == null)
      {
         return;
      }
      // While the bar is disabled, the play/pause buttons and the listener are left as they were.
      if (audioService == null || !isPlayingPlaylist())
      {
         seekBar.setEnabled(false);
         return;
      }
      seekBar.setEnabled(true);
      // Duration and position are only meaningful after the player has prepared; before that the
      // bar just sits at zero.
      if (audioService.isPrepared())
      {
         seekBar.setMax(audioService.getDuration());
         if (titleView == null)
         {
            // The title is filled only when the cached title view was cleared, as playTrackAt and
            // onStop do.
            setTrackTitle(audioService.getNowPlayingText());
         }
         int seekPosition = audioService.getCurrentPosition();
         if (seekPosition != -1)
         {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormat.format(seekPosition));
         }
         else
         {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
         }
         int totalTime = audioService.getDuration();
         if (totalTime != -1)
         {
            setTotalTimeText(TimeFormat.format(totalTime));
         }
         else
         {
            setTotalTimeText("0:00");
         }
         // Starts the one-second polling only for a track that is already playing.
         if (audioService.isPlaying())
         {
            seekBar.postDelayed(progressUpdater, 1000L);
         }
      }
      else
      {
         seekBar.setProgress(0);
      }
      // The listener reacts only to user drags, never to the updater's own setProgress calls.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
         {
            if (fromUser && audioService != null)
            {
               // Seeking is sent only while the service plays this list; the time label follows
               // the drag in any case.
               if (isPlayingPlaylist())
               {
                  audioService.seekTo(progress);
               }
               setCurrentTimeText(TimeFormat.format(progress));
            }
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar)
         {
         }

         @Override
         public void onStopTrackingTouch(SeekBar seekBar)
         {
         }
      });
      // audioService is non-null here because the early return above covers null.
      updatePlayButtons(audioService.isPlaying());
   }

   /**
    * Saves the activity's list to the JSON file through the playlist manager. The static slot is
    * filled before the SAVE intent so the service finds the list to write.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("com.example.player.Audio180840.PlaylistManager.action.SAVE", null, Audio180840.this, Audio180840_PlaylistManager.class);
      intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio180840_playlist.json");
      // The service reads the list from this static slot, so the slot must be filled before
      // startService.
      Audio180840_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Schedules the first blink after the Blinker's delay. The running flag keeps repeated calls
    * from queuing more than one pending run.
    */
   private void startBlinking()
   {
      if (blinker != null)
      {
         // While a blink is already running, repeated calls do nothing.
         if (!blinker.running)
         {
            blinker.handler.postDelayed(blinker.blinkRunnable, blinker.delayMillis);
            blinker.running = true;
         }
      }
   }

   /**
    * Redraws both mode icons from the stored preferences, not from the list or the service.
    */
   private void updateModeIcons()
   {
      updateShuffleIcon(loadShuffleMode());
      updateRepeatIcon(loadRepeatMode());
   }

   /**
    * Called by the adapter when a row is tapped; the position is the track index.
    */
   @Override
   public final void onTrackClick(int position)
   {
      // Negative positions are ignored.
      if (position >= 0)
      {
         playTrackAt(position);
         getEventName();
         getActivityTitleForAnalytics();
      }
   }

   /**
    * Builds a track's context menu. The track index is used as the item id of every entry, so
    * onContextItemSelected gets it back from getItemId and picks the action from the group.
    * Entries appear only for enabled features.
    */
   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int id)
   {
      if (playlist == null || !playlist.isValidIndex(id))
      {
         return;
      }
      AudioItem trackItem = playlist.getItem(id);
      if (trackItem != null)
      {
         menu.setHeaderTitle(trackItem.title);
         // Track info needs a real item; a missing item only changes the header.
         menu.add(GROUP_TRACK_INFO, id, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony, the same rule setAsSound enforces.
      if (ringtoneEnabled && hasTelephony())
      {
         menu.add(GROUP_RINGTONE, id, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled)
      {
         menu.add(GROUP_NOTIFICATION, id, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled)
      {
         menu.add(GROUP_ALARM, id, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled)
      {
         menu.add(GROUP_SHARE, id, 0, R.string.audio_context_menu_share);
      }
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio180840_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   /**
    * The parent candidates come from the same array onCreate searches for activityIndex.
    */
   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
      // Asks the shared static helper whether a parent screen can be reached.
      return navigationHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * Continues a sound request after the user returns from the system write-settings screen. The
    * result code is ignored and the permission is checked again. If it was granted, the stored
    * sound type and track go back through the storage permission step; otherwise the request is
    * dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // 50 is the code requestWriteSettingsPermission uses; other codes only reach super.
      if (requestCode == 50)
      {
         if (canWriteSettings())
         {
            if (pendingSoundType != -1 && pendingTrackIndex != -1)
            {
               setSoundWithPermission(pendingSoundType, pendingTrackIndex);
            }
         }
         else
         {
            pendingSoundType = -1;
            pendingTrackIndex = -1;
         }
      }
      // The parent still receives every result, including code 50.
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Handles the control buttons. Play gives this list to the service and plays its current index,
    * or 0 without a list, with player type 0. Pause and stop only send the matching action. Prev
    * and next go through the service when it plays this list, and otherwise just move the list's
    * cursor. The indicators toggle shuffle and cycle repeat.
    */
   @Override
   public void onClick(View sender)
   {
      if (sender == null)
      {
         return;
      }
      int id = sender.getId();
      // Play always hands this list to the service first, so it also takes over playback from
      // another list.
      if (id == R.id.play)
      {
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio180840.this, audioService.getClass());
            // A list with no current index passes -1, whatever the service makes of that.
            intent.putExtra("com.example.audioapp.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.example.audioapp.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
         }
      }
      else if (id == R.id.pause)
      {
         if (audioService != null)
         {
            Intent intent = new Intent(audioService.getPauseAction(), null, Audio180840.this, audioService.getClass());
            startService(intent);
         }
      }
      else if (id == R.id.stop)
      {
         if (audioService != null)
         {
            Intent intent = new Intent(audioService.getStopAction(), null, Audio180840.this, audioService.getClass());
            startService(intent);
         }
      }
      else if (id == R.id.prev)
      {
         // When not playing, prev and next only move the highlighted track and redraw the list;
         // nothing starts playing.
         if (isPlayingPlaylist())
         {
            Intent intent = new Intent(audioService.getPreviousAction(), null, Audio180840.this, audioService.getClass());
            startService(intent);
         }
         else if (playlist != null)
         {
            // A null trackList would fail here; onCreate sets it before buttons can be clicked.
            playlist.moveToPrevious();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         {
            Toast.makeText(Audio180840.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.next)
      {
         if (isPlayingPlaylist())
         {
            Intent intent = new Intent(audioService.getNextAction(), null, Audio180840.this, audioService.getClass());
            startService(intent);
         }
         else if (playlist != null)
         {
            playlist.moveToNext(Playlist.TrackAdvance.MANUAL);
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         {
            Toast.makeText(Audio180840.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.indicator_shuffle)
      {
         // The toggle reads the stored mode, not the list's mode, so it matches the icon drawn by
         // updateModeIcons.
         Playlist.ShuffleMode shuffleMode = loadShuffleMode();
         if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
         {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         }
         else
         {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      }
      else if (id == R.id.indicator_repeat)
      {
         // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast each
         // time.
         Playlist.RepeatMode repeatMode = loadRepeatMode();
         switch (repeatMode)
         {
            case ALL_TRACKS:
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
            case OFF:
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;
            default:
               break;
         }
      }
   }

   /**
    * Acts on the context menu entry using the group id as the action and the item id as the track
    * index. Sound entries first check the settings-write permission and then the storage
    * permission. Play, resume, pause, stop and restart reuse playTrackAt or service actions. Cache
    * entries call the cache service directly or send it intents. Handled groups return true.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem)
   {
      int id = menuItem.getItemId();
      // -1 is the item id of entries not created by onCreateTrackContextMenu; they go to the
      // parent.
      if (id == -1)
      {
         return super.onContextItemSelected(menuItem);
      }

      // Only the ringtone, notification, alarm, share and track info groups are ever added by
      // onCreateTrackContextMenu.
      switch (menuItem.getGroupId())
      {
      case GROUP_RINGTONE:
         if (ringtoneEnabled)
         {
            // The settings-write check comes first; storage is checked later in
            // setSoundWithPermission, or after returning from the settings screen.
            if (canWriteSettings())
            {
               setSoundWithPermission(1, id);
            }
            else
            {
               requestWriteSettingsPermission(1, id);
            }
         }
         break;
      case GROUP_NOTIFICATION:
         if (notificationEnabled)
         {
            if (canWriteSettings())
            {
               setSoundWithPermission(2, id);
            }
            else
            {
               requestWriteSettingsPermission(2, id);
            }
         }
         break;
      case GROUP_ALARM:
         if (alarmEnabled)
         {
            if (canWriteSettings())
            {
               setSoundWithPermission(3, id);
            }
            else
            {
               requestWriteSettingsPermission(3, id);
            }
         }
         break;
      case GROUP_SHARE:
         if (shareEnabled)
         {
            // The share intent is built only when the item exists; otherwise an error toast is
            // shown instead.
            Intent intent = null;
            if (playlist != null)
            {
               AudioItem trackItem = playlist.getItem(id);
               if (trackItem != null)
               {
                  String shareText = describeTrack(trackItem);
                  if (shareText.length() == 0)
                  {
                     shareText = getString(R.string.listening_to, AppInfo.getActivityTitle(Audio180840.this, activityIndex));
                  }
                  intent = new Intent(Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(Intent.EXTRA_TEXT, shareText);
               }
               else
               {
                  Toast.makeText(Audio180840.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            }
            else
            {
               Toast.makeText(Audio180840.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null)
            {
               startActivity(intent);
            }
         }
         break;
      // Track info only records the item and shows the wait dialog. The fetch itself starts when
      // onPrepareDialog prepares DIALOG_WAIT.
      case GROUP_TRACK_INFO:
         if (playlist != null)
         {
            AudioItem trackItem = playlist.getItem(id);
            if (trackItem != null)
            {
               trackItem.trackType.isLiveStream();
               // pendingTrack is what onPrepareDialog reads, so it must be set before showDialog.
               pendingTrack = trackItem;
               showDialog(DIALOG_WAIT);
            }
         }
         break;
      // Downloads the item for playback. Streams and items that cannot be cached are skipped; the
      // last argument, or the AUTOPLAY extra, is true here and false for the cache-only group.
      case GROUP_CACHE_SOUND:
         if (playlist != null)
         {
            AudioItem trackItem = playlist.getItem(id);
            if (trackItem != null && trackItem.isCacheable() && !trackItem.trackType.isLiveStream())
            {
               if (cacheService != null)
               {
                  // With a live binding the download call goes directly to the service; otherwise
                  // an intent starts the service to do it.
                  cacheService.download(trackItem.uri, false, true);
               }
               else
               {
                  Intent intent = new Intent("org.example.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("org.example.player.extra.FROM_URI", trackItem.uri);
                  intent.putExtra("org.example.player.extra.AUTOPLAY", true);
                  startService(intent);
               }
               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         break;
      // The same download as above without autoplay, so the file is only stored.
      case GROUP_CACHE_ONLY:
         if (playlist != null)
         {
            AudioItem trackItem = playlist.getItem(id);
            if (trackItem != null && trackItem.isCacheable() && !trackItem.trackType.isLiveStream())
            {
               if (cacheService != null)
               {
                  cacheService.download(trackItem.uri, false, false);
               }
               else
               {
                  Intent intent = new Intent("org.example.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("org.example.player.extra.FROM_URI", trackItem.uri);
                  intent.putExtra("org.example.player.extra.AUTOPLAY", false);
                  startService(intent);
               }
            }
         }
         break;
      // Cancels a download in progress by sending CANCEL to FileDownloader through the cache
      // service. It requires a bound cache service and a non-empty URI.
      case GROUP_CACHE_CANCEL:
         if (playlist != null && cacheService != null)
         {
            AudioItem trackItem = playlist.getItem(id);
            if (trackItem != null)
            {
               String fromUri = trackItem.uri;
               if (cacheService.cacheStore != null && fromUri != null && fromUri.length() > 0)
               {
                  CacheItem.CacheState state = cacheService.cacheStore.getStatus(fromUri);
                  // Only a DOWNLOADING item is cancelled; queued items are left in the queue.
                  if (state != CacheItem.CacheState.QUEUED && state == CacheItem.CacheState.DOWNLOADING)
                  {
                     Intent intent = new Intent("org.example.player.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                     intent.putExtra("org.example.player.extra.FROM_URI", fromUri);
                     cacheService.startService(intent);
                  }
               }
            }
         }
         break;
      case GROUP_PLAY:
         playTrackAt(id);
         getEventName();
         getActivityTitleForAnalytics();
         break;
      case GROUP_RESUME:
         playTrackAt(id);
         getEventName();
         getActivityTitleForAnalytics();
         break;
      // Pause and stop act only when the chosen row is the current track of the list the service
      // plays; any other row is ignored.
      case GROUP_PAUSE:
         if (audioService != null && playlist != null)
         {
            // Both conditions are needed, because the same index in another list is a different
            // track.
            boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
            if (isCurrentTrack)
            {
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
               Intent intent = new Intent(audioService.getPauseAction(), null, Audio180840.this, audioService.getClass());
               startService(intent);
            }
         }
         break;
      case GROUP_STOP:
         if (audioService != null && playlist != null)
         {
            boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
            if (isCurrentTrack)
            {
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
               Intent intent = new Intent(audioService.getStopAction(), null, Audio180840.this, audioService.getClass());
               startService(intent);
            }
         }
         break;
      // Restart sets the position to 0. For the current track the service seeks to 0 and the saved
      // cache position is cleared; for other tracks only the saved position is cleared. The list
      // is redrawn when something changed.
      case GROUP_RESTART:
         if (audioService != null && playlist != null)
         {
            boolean refreshList;
            boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
            if (isCurrentTrack)
            {
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
               audioService.seekTo(0);
               // The saved position is cleared too, so the track does not resume from its old
               // point later.
               if (cacheService != null)
               {
                  cacheService.savePosition(playlist.getItemUri(id), 0);
               }
               refreshList = true;
            }
            else if (cacheService != null)
            {
               cacheService.savePosition(playlist.getItemUri(id), 0);
               refreshList = true;
            }
            else
            {
               refreshList = false;
            }
            if (refreshList)
            {
               RecyclerView.Adapter adapter = trackList.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
         }
         break;
      // Removes the cached audio for the item, directly or through a DELETE intent.
      case GROUP_CACHE_DELETE:
         if (playlist != null)
         {
            AudioItem trackItem = playlist.getItem(id);
            if (trackItem != null)
            {
               if (cacheService != null)
               {
                  cacheService.deleteAudio(trackItem.uri);
               }
               else
               {
                  Intent intent = new Intent("org.example.player.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("org.example.player.extra.FROM_URI", trackItem.uri);
                  startService(intent);
               }
            }
         }
         break;
      default:
         return super.onContextItemSelected(menuItem);
      }
      return true;
   }

   /**
    * Sets up the screen. It inflates the controls, wires the buttons and the list, finds
    * activityIndex and restores saved state. The list comes from one of three sources: a manager
    * load for expandable lists, the resource arrays, or a manager operation already running whose
    * broadcast will deliver it. Finally it sets the volume stream, loads the ad, records the
    * rotation and applies the theme colours.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Audio180840_activity_title);
      // The controls come from a ViewStub. If inflating it yields nothing, the stub is hidden
      // instead.
      ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
      if (musicControlsStub != null)
      {
         musicControlsStub.setLayoutResource(R.layout.music_controls);
         // NO_ID keeps the inflated layout's own id, which findViewById(R.id.music_controls) in
         // onToolbarSwatchReady relies on.
         musicControlsStub.setInflatedId(View.NO_ID);
         if (musicControlsStub.inflate() == null)
         {
            musicControlsStub.setVisibility(View.GONE);
         }
      }
      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }
      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null)
      {
         prevButton.setOnClickListener(this);
      }
      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null)
      {
         nextButton.setOnClickListener(this);
      }
      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
      {
         shuffleButton.setOnClickListener(this);
      }
      ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatButton != null)
      {
         repeatButton.setOnClickListener(this);
      }
      // trackList is used without null checks in several handlers, so the layout must contain
      // R.id.recycler.
      trackList = (RecyclerView) findViewById(R.id.recycler);
      trackList.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      trackList.setLayoutManager(layoutManager);
      if (activityIndex == -1)
      {
         // Find this activity's position in the list of activity classes.
         String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
         String className = getClass().getName();
         String packagePrefix = getPackageName() + ".";
         int index = -1;
         for (int i = 0; i < classNames.length; i++)
         {
            if (className.equals(packagePrefix + classNames[i]))
            {
               index = i;
               break;
            }
         }
         activityIndex = index;
      }
      // Set when the info dialog was showing or a fetch was pending at save time; such a start
      // passes a max age of 0 to the load.
      boolean trackInfoWanted;
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastFailedUrl = savedInstanceState.getString("LastBad7Html");
         pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         // A pending fetch counts, because preparing DIALOG_WAIT after recreation restarts it.
         trackInfoWanted = pendingTrack != null || showingTrackInfo;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }
         refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
      {
         trackInfoWanted = false;
      }
      // True only without saved state; onServiceConnected and bindTrackList use it to start the
      // first track once.
      freshStart = savedInstanceState == null;
      // While the manager is still loading or expanding, no new request is sent; the running one
      // will report through a broadcast.
      if (!Audio180840_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(this);
         if (playlistExpandable)
         {
            needRefreshAction = true;
            // Normally a saved file up to 86,400,000 ms old, which is 24 hours, is accepted. The
            // max age is 0 when track info is showing or wanted.
            loadPlaylist(!showingTrackInfo && !trackInfoWanted ? 86400000L : 0L);
         }
         else
         {
            // A list that cannot be expanded is built straight from the four resource arrays; the
            // arrays are passed in a fixed order of files, titles, descriptions and types.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.path = "Audio180840/playlist_654982_522836_180840";
            builder.origin = Playlist.PlaylistBuilder.Origin.RESOURCES;
            Resources resources = getResources();
            builder.setTracks(resources.getStringArray(R.array.Audio180840_track_files),
                  resources.getStringArray(R.array.Audio180840_track_titles),
                  resources.getStringArray(R.array.Audio180840_track_descriptions),
                  resources.getStringArray(R.array.Audio180840_track_types));
            builder.source = Playlist.PlaylistSource.AUTOMATIC;
            builder.shuffleMode = loadShuffleMode();
            builder.repeatMode = loadRepeatMode();
            builder.ownerClassName = getClass().getName();
            // The list exists at once, so the adapter is bound right away, without waiting for a
            // broadcast.
            playlist = builder.build();
            bindTrackList();
         }
      }
      else
      {
         // On a fresh creation the flags are not restored, so they are worked out directly.
         if (savedInstanceState == null)
         {
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
         }
         // A running expansion shows the spinner; the request is held until the menu exists.
         if (Audio180840_PlaylistManager.isExpanding(this))
         {
            startRefreshSpin();
         }
      }
      // The hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
      Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (defaultDisplay != null)
      {
         displayRotation = defaultDisplay.getRotation();
      }
      // The colours first come from the theme; onToolbarSwatchReady may replace them later.
      applyThemeColors(-1);
   }

   /**
    * Builds the two managed dialogs. The info dialog keeps its inflated view in trackInfoView so
    * onPrepareDialog and onSaveInstanceState can reach it. The wait dialog's cancel handler stops
    * the fetch.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog = null;

      switch (id)
      {
      case DIALOG_TRACK_INFO:
         // The view is inflated with a null parent because the dialog builder attaches it.
         trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
         builder.setTitle(R.string.track_info_dialog_title);
         dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
               // OK and cancel both clear the flag, so the dialog is not shown again after
               // recreation.
               showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener()
         {
            @Override
            public void onCancel(DialogInterface di)
            {
               showingTrackInfo = false;
            }
         }).create();
         break;
      case DIALOG_WAIT:
         ProgressDialog pd = new ProgressDialog(Audio180840.this);
         dialog = pd;
         pd.setMessage(getString(R.string.getting_track_info));
         pd.setIndeterminate(true);
         // Cancelling the wait stops the fetch and forgets the item, so a later save does not
         // restart it.
         pd.setOnCancelListener(new DialogInterface.OnCancelListener()
         {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
               if (trackInfoTask != null)
               {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  pendingTrack = null;
                  Audio180840.this.removeDialog(DIALOG_WAIT);
               }
            }
         });
         break;
      default:
         dialog = super.onCreateDialog(id);
         break;
      }
      return dialog;
   }

   /**
    * Inflates the options menu. Share is shown as an action when shareMenuVisible is set and
    * removed otherwise. Refresh is kept only when needRefreshAction is set, and then a spinner
    * request recorded before the menu existed is replayed.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // shareMenuVisible starts true and nothing shown sets it false, so share normally stays.
      if (shareMenuVisible)
      {
         MenuItem menuItem = menu.findItem(R.id.share);
         if (menuItem != null)
         {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      // refreshItem is saved here so startRefreshSpin and stopRefreshSpin can reach it; it is null
      // whenever the item is removed.
      if (needRefreshAction)
      {
         refreshItem = menu.findItem(R.id.refresh);
         // Replays a spin requested before the menu was built, including one restored from saved
         // state.
         if (refreshPending)
         {
            startRefreshSpin();
         }
      }
      else
      {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Cancels a running info fetch, forgets the pending item and drops the service reference. The
    * binding itself was already released in onStop.
    */
   @Override
   protected void onDestroy()
   {
      super.onDestroy();
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrack = null;
      // After this, callbacks that check audioService do nothing.
      audioService = null;
   }

   /**
    * Handles the options menu. Share builds text from the service's now-playing text and link, or
    * from the list's current item, or from the activity title as a last resort. Stop sends the
    * stop action. Refresh saves the scroll state and expands the list. The mode items set shuffle
    * or repeat without a toast, repeat only when a list exists.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;
      switch (item.getItemId())
      {
      case R.id.share:
         String shareText = "";
         // The service's text is used only once its track is prepared; before that, the list's
         // current item describes the track.
         if (audioService != null && audioService.isPrepared())
         {
            String title = audioService.getNowPlayingText();
            // The no_track placeholder is not shared as a title.
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
            {
               shareText = getString(R.string.listening_to, title);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            // A web link is appended after a space, as in describeTrack.
            if (currentItem != null && currentItem.hasWebLink())
            {
               if (shareText.length() > 0)
               {
                  shareText = shareText + " ";
               }
               shareText = shareText + currentItem.uri;
            }
         }
         else if (playlist != null && playlist.getCurrentIndex() != -1)
         {
            // describeTrack always returns the listening_to text, so this branch gives non-empty
            // text.
            shareText = describeTrack(playlist.getCurrentItem());
         }
         // The fallback shares the activity's title when there is nothing about a track to share.
         if (shareText.length() == 0)
         {
            shareText = getString(R.string.listening_to, AppInfo.getActivityTitle(Audio180840.this, activityIndex));
         }
         Intent shareIntent = new Intent(Intent.ACTION_SEND);
         shareIntent.setType("text/plain");
         shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
         startActivity(shareIntent);
         handled = true;
         break;
      case R.id.stop:
         if (audioService != null)
         {
            Intent intent = new Intent(audioService.getStopAction(), null, Audio180840.this, audioService.getClass());
            startService(intent);
         }
         handled = true;
         break;
      // The scroll position is saved first so bindTrackList can scroll back after the expanded
      // list arrives.
      case R.id.refresh:
         savePlaybackState();
         expandPlaylist();
         getEventName();
         getActivityTitleForAnalytics();
         handled = true;
         break;
      case R.id.shuffle_mode_on:
         setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         break;
      case R.id.shuffle_mode_off:
         setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         break;
      // Repeat changes from the menu need an existing list; without one, the item is left to the
      // parent.
      case R.id.repeat_mode_off:
         if (playlist != null)
         {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
         }
         break;
      case R.id.repeat_mode_single:
         if (playlist != null)
         {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
         }
         break;
      case R.id.repeat_mode_all:
         if (playlist != null)
         {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
         }
         break;
      case R.id.goto_current_track:
         Toast.makeText(Audio180840.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      default:
         break;
      }
      return handled || super.onOptionsItemSelected(item);
   }

   /**
    * Saves the scroll row and player state every time the screen leaves the foreground.
    */
   @Override
   protected void onPause()
   {
      super.onPause();
      savePlaybackState();
      configChanging = false;
   }

   /**
    * Fills a managed dialog before it shows. For DIALOG_TRACK_INFO, each section with its heading
    * and divider is shown only when its text is non-empty. For DIALOG_WAIT, this is where the
    * fetch for pendingTrack starts, and the kind of fetch depends on whether the item is a stream,
    * an asset or remote.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      if (id == DIALOG_TRACK_INFO)
      {
         // Nothing is filled unless the flag is set and the view was inflated by onCreateDialog.
         if (!showingTrackInfo || trackInfoView == null)
         {
            return;
         }
         TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
         if (titleTextView != null)
         {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            {
               titleTextView.setText(trackInfoTitle);
            }
            else
            {
               titleTextView.setText(getString(R.string.track_has_no_title));
            }
         }
         View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
         View artistLineView = trackInfoView.findViewById(R.id.artist_line);
         TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
         // Artist, album, year, stream status and description follow one rule: empty or null text
         // hides the heading, divider and value.
         if (trackInfoArtist != null && trackInfoArtist.length() > 0)
         {
            if (artistHeadingView != null)
            {
               artistHeadingView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null)
            {
               artistLineView.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null)
            {
               artistTextView.setText(trackInfoArtist);
               artistTextView.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (artistHeadingView != null)
            {
               artistHeadingView.setVisibility(View.GONE);
            }
            if (artistLineView != null)
            {
               artistLineView.setVisibility(View.GONE);
            }
            if (artistTextView != null)
            {
               artistTextView.setVisibility(View.GONE);
            }
         }
         View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
         View albumLineView = trackInfoView.findViewById(R.id.album_line);
         TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
         if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
         {
            if (albumHeadingView != null)
            {
               albumHeadingView.setVisibility(View.VISIBLE);
            }
            if (albumLineView != null)
            {
               albumLineView.setVisibility(View.VISIBLE);
            }
            if (albumTextView != null)
            {
               albumTextView.setText(trackInfoAlbum);
               albumTextView.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (albumHeadingView != null)
            {
               albumHeadingView.setVisibility(View.GONE);
            }
            if (albumLineView != null)
            {
               albumLineView.setVisibility(View.GONE);
            }
            if (albumTextView != null)
            {
               albumTextView.setVisibility(View.GONE);
            }
         }
         View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
         View yearLineView = trackInfoView.findViewById(R.id.year_line);
         TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
         if (trackInfoYear != null && trackInfoYear.length() > 0)
         {
            if (yearHeadingView != null)
            {
               yearHeadingView.setVisibility(View.VISIBLE);
            }
            if (yearLineView != null)
            {
               yearLineView.setVisibility(View.VISIBLE);
            }
            if (yearTextView != null)
            {
               yearTextView.setText(trackInfoYear);
               yearTextView.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (yearHeadingView != null)
            {
               yearHeadingView.setVisibility(View.GONE);
            }
            if (yearLineView != null)
            {
               yearLineView.setVisibility(View.GONE);
            }
            if (yearTextView != null)
            {
               yearTextView.setVisibility(View.GONE);
            }
         }
         View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
         View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
         TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
         if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
         {
            if (shoutcastHeadingView != null)
            {
               shoutcastHeadingView.setVisibility(View.VISIBLE);
            }
            if (shoutcastLineView != null)
            {
               shoutcastLineView.setVisibility(View.VISIBLE);
            }
            if (shoutcastTextView != null)
            {
               shoutcastTextView.setText(trackInfoShoutcast);
               shoutcastTextView.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (shoutcastHeadingView != null)
            {
               shoutcastHeadingView.setVisibility(View.GONE);
            }
            if (shoutcastLineView != null)
            {
               shoutcastLineView.setVisibility(View.GONE);
            }
            if (shoutcastTextView != null)
            {
               shoutcastTextView.setVisibility(View.GONE);
            }
         }
         View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
         View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
         TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
         if (trackInfoDescription != null && trackInfoDescription.length() > 0)
         {
            if (descriptionHeadingView != null)
            {
               descriptionHeadingView.setVisibility(View.VISIBLE);
            }
            if (descriptionLineView != null)
            {
               descriptionLineView.setVisibility(View.VISIBLE);
            }
            if (descriptionTextView != null)
            {
               descriptionTextView.setText(trackInfoDescription);
               descriptionTextView.setVisibility(View.VISIBLE);
               // Only the description section restores the scroll offset, which covers long
               // descriptions.
               final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
               if (scrollView != null)
               {
                  // The scroll is posted so it runs after layout; scrolling before the text is
                  // measured would have no effect.
                  scrollView.post(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        scrollView.scrollTo(0, trackInfoScrollY);
                     }
                  });
               }
            }
         }
         else
         {
            if (descriptionHeadingView != null)
            {
               descriptionHeadingView.setVisibility(View.GONE);
            }
            if (descriptionLineView != null)
            {
               descriptionLineView.setVisibility(View.GONE);
            }
            if (descriptionTextView != null)
            {
               descriptionTextView.setVisibility(View.GONE);
            }
         }
      }
      else if (id == DIALOG_WAIT)
      {
         // A null pendingTrack, for example after cancel, just closes the wait dialog.
         final AudioItem trackInfoItem = pendingTrack;
         if (trackInfoItem != null)
         {
            // Streams get live metadata, unless the last fetch for this URL failed; then empty
            // metadata is shown at once without a network call.
            if (trackInfoItem.trackType.isLiveStream())
            {
               // Only a URL different from the last failed one is fetched again.
               if (isDifferentFromLastFailed(trackInfoItem.uri))
               {
                  pendingTrack = trackInfoItem;
                  MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.Listener()
                  {
                     @Override
                     public void onMetadata(StreamMetadata metadata)
                     {
                        // A null result records the URL as failed, so later requests for it skip
                        // the fetch.
                        if (metadata == null)
                        {
                           lastFailedUrl = trackInfoItem.uri;
                        }
                        showTrackInfo(trackInfoItem, metadata);
                     }
                  });
                  // Stored before execute so cancelling the wait dialog can stop it.
                  trackInfoTask = metadataTask;
                  metadataTask.execute(trackInfoItem.uri);
               }
               else
               {
                  showTrackInfo(trackInfoItem, StreamMetadata.empty());
               }
            }
            else
            {
               pendingTrack = trackInfoItem;
               TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
               {
                  @Override
                  public void onTrackInfo(String title, String album, String artist, String year)
                  {
                     trackInfoTask = null;
                     pendingTrack = null;
                     removeDialog(DIALOG_WAIT);
                     trackInfoTitle = title != null && title.length() > 0 ? title : trackInfoItem.title;
                     trackInfoAlbum = album;
                     trackInfoArtist = artist;
                     trackInfoYear = year;
                     trackInfoShoutcast = "";
                     trackInfoDescription = trackInfoItem.description;
                     trackInfoScrollY = 0;
                     showingTrackInfo = true;
                     showDialog(DIALOG_TRACK_INFO);
                  }
               };
               // Asset tracks are read through an asset file descriptor and other tracks remotely;
               // both report through the same listener, which fills the fields and swaps the
               // dialogs.
               if (trackInfoItem.isAsset())
               {
                  LocalInfoTask localTask = new LocalInfoTask(listener);
                  trackInfoTask = localTask;
                  try
                  {
                     String assetFilename = trackInfoItem.uri;
                     String assetFolder = playlist.assetFolder;
                     // The path is the playlist's asset folder joined to the file name with a
                     // slash, or the file name alone when there is no folder. For example, folder
                     // "audio" and file "a.mp3" give "audio/a.mp3".
                     String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetFilename : assetFilename;
                     localTask.execute(getAssets().openFd(assetPath));
                  }
                  catch (IOException ioe)
                  {
                     ioe.printStackTrace();
                     // If the asset cannot be opened, the dialog still appears, showing only the
                     // item's own title and description.
                     trackInfoTask = null;
                     pendingTrack = null;
                     if (handler != null)
                     {
                        handler.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              removeDialog(DIALOG_WAIT);
                              fillTrackInfo(trackInfoItem, null);
                              trackInfoScrollY = 0;
                              showingTrackInfo = true;
                              showDialog(DIALOG_TRACK_INFO);
                           }
                        });
                     }
                  }
               }
               else
               {
                  // Non-asset tracks are read from their URI by a remote task.
                  RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                  trackInfoTask = remoteTask;
                  remoteTask.execute(trackInfoItem.uri);
               }
            }
         }
         else if (handler != null)
         {
            // Posted instead of run at once, because the dialog is still being prepared in this
            // call.
            handler.post(new Runnable()
            {
               @Override
               public void run()
               {
                  removeDialog(DIALOG_WAIT);
               }
            });
         }
      }
   }

   /**
    * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
    * is about to show.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleMenuItem != null)
      {
         SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
         if (shuffleSubmenu != null)
         {
            int menuItemId;
            // Only SEQUENTIAL counts as off; any other stored mode checks the on entry.
            if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
               menuItemId = R.id.shuffle_mode_off;
            }
            else
            {
               menuItemId = R.id.shuffle_mode_on;
            }
            MenuItem menuItem = shuffleSubmenu.findItem(menuItemId);
            if (menuItem != null)
            {
               menuItem.setChecked(true);
            }
         }
      }
      MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
      if (repeatMenuItem != null)
      {
         SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
         if (repeatSubmenu != null)
         {
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            int menuItemId;
            // Unknown values fall through to the off entry, the first label.
            switch (repeatMode)
            {
            default:
            case OFF:
               menuItemId = R.id.repeat_mode_off;
               break;
            case ALL_TRACKS:
               menuItemId = R.id.repeat_mode_all;
               break;
            case ONE_TRACK:
               menuItemId = R.id.repeat_mode_single;
               break;
            }
            MenuItem menuItem = repeatSubmenu.findItem(menuItemId);
            if (menuItem != null)
            {
               menuItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissionsArray, int[] grantResults)
   {
      switch (requestCode)
      {
      // The request code is the sound type, and pendingTrackIndex carries the track index saved
      // before the request. An empty or denied grant result does nothing; the pair is cleared
      // either way.
      case 1:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
         {
            setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
         {
            setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
         {
            setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissionsArray, grantResults);
         break;
      }
      pendingSoundType = -1;
      pendingTrackIndex = -1;
   }

   /**
    * On return from the stopped state, an expandable list is refreshed from the manager's recorded
    * status. EXPANDED expands again, and SAVED loads the file with a 24-hour max age; other
    * statuses do nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();
      // Lists built from resources need no refresh, so only expandable ones go further.
      if (playlistExpandable)
      {
         AdManager.refresh();
         // The status the manager recorded decides how the list is brought back.
         PlaylistStatus playlistStatus = Audio180840_PlaylistManager.readStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (playlistStatus == PlaylistStatus.SAVED)
         {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   /**
    * Called only when the activity is being recreated for a configuration change, so the flag
    * marks that case until onPause clears it.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Writes the state that onCreate reads back. That is the pending fetch item, the failed stream
    * URL, the info dialog flag, scroll and fields, the spinner and refresh flags, and the title.
    * The keys must match those used in onCreate.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      if (pendingTrack != null)
      {
         // Save pending item so we can use it again to show track info on screen rotation.
         outState.putParcelable("GettingTrackInfo", pendingTrack);
      }
      // Stored under "LastBad7Html", the key onCreate reads it back from.
      outState.putString("LastBad7Html", lastFailedUrl);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is captured only while the info dialog is open; otherwise the last value
      // is not written.
      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", refreshPending);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * Connects to the playback service and registers the three broadcast receivers, then sets up
    * the seek bar. The seek bar stays disabled until the service plays this list.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      // The player type preference is read fresh each time the screen starts.
      playerType = PodcastPreferences.getPlayerType(Audio180840.this);

      // Binding with BIND_AUTO_CREATE creates the service if needed; the connection callback
      // completes the setup.
      if (!serviceBound && !serviceBindRequested)
      {
         serviceBindRequested = true;
         Intent service = new Intent("com.example.audioapp.audio.action.START", null, Audio180840.this, AudioService.class);
         service.putExtra("com.example.audioapp.extra.PLAYER_TYPE", 0);
         bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is registered only if not already present; onStop unregisters each one and
      // clears its field, so every start registers it again.
      if (audioServiceReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.example.audioapp.broadcast.STATE_CHANGED");
         filter.addAction("com.example.audioapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.example.audioapp.broadcast.POSITION_CHANGED");
         filter.addAction("com.example.audioapp.broadcast.TRACK_CHANGED");
         filter.addAction("com.example.audioapp.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
         {
            registerReceiver(audioServiceReceiver, filter);
         }
      }
      if (ringtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.example.audioapp.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.example.audioapp.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
         {
            registerReceiver(ringtoneReceiver, filter);
         }
      }
      if (playlistReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.example.player.Audio180840.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.example.player.Audio180840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.example.player.Audio180840.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.example.player.Audio180840.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.example.player.Audio180840.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
         {
            registerReceiver(playlistReceiver, filter);
         }
      }

      // The connection may not exist yet, in which case this leaves the bar disabled and
      // onServiceConnected calls it again.
      setupSeekBar();
   }

   /**
    * Saves an expandable list unless the manager is already saving or expanding, then cancels the
    * cache sync, unbinds the player, unregisters the receivers, forgets the cached views and stops
    * the spinner.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      // A save already in progress is not doubled; an expansion also saves on its own.
      if (playlistExpandable && !Audio180840_PlaylistManager.isSavingOrExpanding(this))
      {
         savePlaylist();
      }
      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      // The bind-requested flag is cleared with the binding, so the next onStart binds again.
      if (serviceBound)
      {
         unbindService(playerConnection);
         serviceBound = false;
         serviceBindRequested = false;
      }
      if (audioServiceReceiver != null)
      {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (ringtoneReceiver != null)
      {
         unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null)
      {
         unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      // The cached views are cleared so setTrackTitle and setupSeekBar look them up again.
      titleView = null;
      seekBar = null;
      stopRefreshSpin();
   }

   /**
    * Receives the toolbar colours. A colour of -1 leaves the controls' background alone, and the
    * text colour, possibly -1, goes to applyThemeColors.
    */
   @Override
   protected void onToolbarSwatchReady(int color, int textColor)
   {
      // Only a real colour repaints the controls background.
      if (color != -1)
      {
         toolbarColor = color;
         LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControlsView != null)
         {
            musicControlsView.setBackgroundColor(toolbarColor);
         }
      }
      applyThemeColors(textColor);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   // <editor-fold desc="Private types">
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String intentAction = intent.getAction();
         if ("com.example.audioapp.SetRingtoneService.RINGTONE_SET".equals(intentAction))
         {
         }
         else if ("com.example.audioapp.SetRingtoneService.ERROR".equals(intentAction))
         {
         }
      }
   }

   /**
    * Reacts to the playlist manager. A loaded or expanded list replaces the activity's list, takes
    * the stored modes, is reconciled with the service and bound to the view. A failed load starts
    * an expansion. An expansion error stops the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {

      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         // The loaded case also saves the list back and refreshes the seek bar and pause blink;
         // the expanded case skips the save and stops the spinner.
         if ("com.example.player.Audio180840.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            boolean listingSameAsPlaying = true;
            // Decided before the list is replaced. It is false when there is no service, or when
            // the service holds a list that is not the same as the old one. A service with no list
            // counts as true.
            if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
            {
               listingSameAsPlaying = false;
            }
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            // The new list is read from the manager's static slot, the same slot expandPlaylist
            // and savePlaylist fill.
            Playlist incomingPlaylist = Audio180840_PlaylistManager.getCurrentPlaylist();
            if (incomingPlaylist != null)
            {
               playlist = incomingPlaylist;
               // The stored preferences override whatever modes the file carried.
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // Runs before bindTrackList so the fresh-start check sees the service already
               // holding the new list.
               applyLoadedPlaylist(playlist);
               bindTrackList();
               updateModeIcons();
               // The list is written back so the file keeps the modes just applied.
               savePlaylist();
               // If the service was playing the old version of this list, it is moved onto the new
               // object, even when applyLoadedPlaylist returned early.
               if (listingSameAsPlaying)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
               setupSeekBar();
               if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
               {
                  startBlinking();
               }
            }
         }
         else if ("com.example.player.Audio180840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No usable saved file, so the list is rebuilt from resources.
            expandPlaylist();
         }
         else if ("com.example.player.Audio180840.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean listingSameAsPlaying = true;
            if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
            {
               listingSameAsPlaying = false;
            }
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            Playlist incomingPlaylist = Audio180840_PlaylistManager.getCurrentPlaylist();
            if (incomingPlaylist != null)
            {
               playlist = incomingPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               applyLoadedPlaylist(playlist);
               bindTrackList();
               updateModeIcons();
               // The same hand-over rule as for a loaded list.
               if (listingSameAsPlaying)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }
            // Stopped even when no list arrived, so the spinner never stays on.
            stopRefreshSpin();
         }
         else if ("com.example.player.Audio180840.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.example.player.Audio180840.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String statusString = intent.getStringExtra("com.example.player.PlaylistManager.extra.STATUS");
            if (statusString != null)
            {
               // The status text must match a PlaylistStatus constant, since valueOf throws on
               // anything else.
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status)
               {
               case ERROR_EXPANDING:
                  stopRefreshSpin();
                  break;
               default:
                  break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {

      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Updates the screen from playback broadcasts, but only while the service plays this activity's
    * list; broadcasts about other lists are ignored.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {

      @Override
      public void onReceive(Context context, Intent intent)
      {
         String intentAction = intent.getAction();
         // Every action is skipped when another list is playing, so another screen's playback
         // never changes these controls.
         if (isPlayingPlaylist())
         {
            if ("com.example.audioapp.broadcast.STATE_CHANGED".equals(intentAction))
            {
               String playerState = intent.getStringExtra("com.example.audioapp.extra.STATE");
               intent.getIntExtra("com.example.audioapp.extra.PLAYER_TYPE", 0);
               // The STATE extra must name a PlaybackState constant; after the state is handled,
               // the list redraws so rows show the new state.
               switch (AudioService.PlaybackState.valueOf(playerState))
               {
               // Preparing shows the new track's text, shows the pause button, and resets the
               // time, since no position is known yet.
               case Preparing:
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayButtons(true);
                  stopBlinking();
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               // Stopped resets the bar, shows play and stops blinking.
               case Stopped:
                  resetSeekBar();
                  updatePlayButtons(false);
                  stopBlinking();
                  // The title is cleared unless it already shows the no_track placeholder.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }
                  break;
               // setupSeekBar sets the range and starts the one-second polling for the playing
               // track.
               case Playing:
                  setupSeekBar();
                  updatePlayButtons(true);
                  stopBlinking();
                  break;
               // Paused shows play and makes the current time blink until the next state change.
               case Paused:
                  updatePlayButtons(false);
                  startBlinking();
                  break;
               default:
                  break;
               }
               // The redraw runs after every state change, whichever case matched.
               RecyclerView.Adapter adapter = trackList.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else if ("com.example.audioapp.broadcast.POSITION_CHANGED".equals(intentAction))
            {
               if (seekBar != null)
               {
                  // A missing position extra reads as 0.
                  int position = intent.getIntExtra("com.example.audioapp.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormat.format(position));
               }
            }
            else if ("com.example.audioapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
            {
               String nowPlayingText = intent.getStringExtra("com.example.audioapp.extra.NOW_PLAYING_TEXT");
               // An empty text becomes the no_track placeholder; a stopped player shows an empty
               // title instead of a stale one.
               if (nowPlayingText != null && nowPlayingText.length() != 0)
               {
                  // This applies only when stopped and the title is not already the placeholder.
                  if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                  {
                     nowPlayingText = "";
                  }
               }
               else
               {
                  nowPlayingText = getString(R.string.no_track);
               }
               setTrackTitle(nowPlayingText);
            }
            else if ("com.example.audioapp.broadcast.TRACK_CHANGED".equals(intentAction))
            {
            }
            else if ("com.example.audioapp.broadcast.ERROR".equals(intentAction))
            {
               // Error messages are shown in the title line; a null message leaves the title as it
               // was.
               String errorStatus = intent.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");
               if (errorStatus != null)
               {
                  setTrackTitle(errorStatus);
               }
            }
         }
      }
   }

   /**
    * Brings the cache service's records in line with the list and the player on a background
    * thread. It marks files missing on disk as not downloaded, starts queued downloads when
    * allowed, and moves playing or streaming marks to the current track. It returns whether
    * anything changed, so onPostExecute can redraw the list.
    */
   final class CacheSyncTask extends AsyncTask
   {
      /**
       * Must be set before execute; doInBackground uses it without a null check.
       */
      Audio180840 activity;

      @Override
      protected Object doInBackground(Object[] params)
      {
         boolean needToUpdate = false;
         // Without a list or a cache service, nothing is checked and false is returned.
         if (activity.playlist != null && activity.cacheService != null)
         {
            String state = Environment.getExternalStorageState();
            // Files count as present only on mounted or read-only storage. Otherwise every
            // downloaded item is marked not downloaded.
            boolean readyForIO = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
            // Decided once for the whole pass, so all queued items follow the same policy.
            boolean okToStartDownloads = DownloadPolicy.canDownloadNow();
            if (activity.audioService != null)
            {
               // If we're playing the playlist, get the current item.
               boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               // AudioItem.none() stands for "no current item" when another list is playing, so no
               // row matches.
               AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();
               int itemCount = activity.playlist.size();
               for (int i = 0; i < itemCount && !isCancelled(); i++)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item == null)
                  {
                     continue;
                  }
                  String fromUri = item.uri;
                  boolean isCurrentItem;
                  // Items are compared by normalized URI ignoring case, so two spellings of the
                  // same address match.
                  if (currentItem != null && item.uri != null && currentItem.uri != null)
                  {
                     isCurrentItem = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                  }
                  else
                  {
                     isCurrentItem = false;
                  }
                  if (activity.cacheService.hasItem(fromUri))
                  {
                     CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                     // A downloaded mark whose file is gone is cleared, so the row stops claiming
                     // a local copy.
                     if (cacheItem.isDownloaded)
                     {
                        boolean fileExists = readyForIO && isCacheFileExisting(activity, fromUri);
                        if (!fileExists)
                        {
                           activity.cacheService.setDownloaded(fromUri, false);
                           needToUpdate = true;
                        }
                     }
                     CacheItem.CacheState status = cacheItem.state;
                     // Queued items start downloading only when policy allows; streams and items
                     // that cannot be cached stay queued.
                     if (okToStartDownloads && status == CacheItem.CacheState.QUEUED)
                     {
                        if (item.isCacheable() && !item.trackType.isLiveStream())
                        {
                           activity.cacheService.download(item.uri, false, false);
                        }
                     }
                     else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                     {
                        // A playing or streaming mark left on a track that is not current is reset
                        // to STOPPED.
                        if (!isPlayingPlaylist || !isCurrentItem)
                        {
                           activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                           needToUpdate = true;
                        }
                     }
                  }
                  // The current track gets STREAMING, PLAYING or PAUSED to match the service; a
                  // stopped service leaves its mark unchanged.
                  if (isPlayingPlaylist && isCurrentItem)
                  {
                     if (activity.audioService.isPlaying())
                     {
                        if (activity.audioService.isStreaming())
                        {
                           activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                           needToUpdate = true;
                        }
                        else
                        {
                           activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                           needToUpdate = true;
                        }
                     }
                     else if (activity.audioService.isPaused())
                     {
                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                        needToUpdate = true;
                     }
                  }
               }
            }
            else
            {
               // With no service, only the file check runs.
               int itemCount = activity.playlist.size();
               for (int i = 0; i < itemCount && !isCancelled(); i++)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item == null)
                  {
                     continue;
                  }
                  String fromUri = item.uri;
                  if (activity.cacheService.hasItem(fromUri) && activity.cacheService.getItem(fromUri).isDownloaded)
                  {
                     boolean fileExists = readyForIO && isCacheFileExisting(activity, fromUri);
                     if (!fileExists)
                     {
                        activity.cacheService.setDownloaded(fromUri, false);
                        needToUpdate = true;
                     }
                  }
               }
            }
         }
         // The loops stop early once the task is cancelled, returning what was found so far.
         return needToUpdate;
      }

      @Override
      protected void onCancelled()
      {
      }

      @Override
      protected void onPostExecute(Object result)
      {
         // The Boolean comes from doInBackground.
         boolean needToUpdate = (Boolean) result;
         if (isCancelled())
         {
            return;
         }
         // The list is redrawn only when a record changed and the view still exists.
         if (!needToUpdate || activity.trackList == null)
         {
            return;
         }
         RecyclerView.Adapter adapter = activity.trackList.getAdapter();
         if (adapter != null)
         {
            adapter.notifyDataSetChanged();
         }
      }
   }
   // </editor-fold>
}
