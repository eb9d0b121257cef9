/*
 * Plays a playlist handed over through setPlaylist, driven by PLAY, PAUSE, STOP, PREVIOUS and NEXT
 * start intents. It reports every state change, track change, seek and error as
 * com.example.audioapp broadcasts. Each new track gets a fresh MediaPlayer prepared
 * asynchronously: play sets Preparing, the prepared callback starts playback, and completion
 * either advances the playlist or stops. The playlist object is shared state, since the service
 * writes the current index, player state and repeat mode into it. Bound clients reach the service
 * through ServiceBinder and read position, duration and state from its getters.
 */
package belmeria.alishmas.mehdi.jahani;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist that it is given with MediaPlayer, and tells the screen what it does through
 * the com.example.audioapp broadcasts.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Where the next prepared track starts, in milliseconds, when auto resume is set.
     */
    public int startPosition;
    /**
     * Checked only when a track finishes preparing.
     */
    private boolean autoResume;
    private Playlist playlist;
    /**
     * Kept so that a repeat mode set before any playlist exists is still reported by
     * getRepeatMode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    /**
     * True only between onPrepared and release. While it is true, player is non-null, which the
     * position, duration and seek methods rely on.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Copied from the PLAYER_TYPE extra into every STATE_CHANGED broadcast; an intent without the
     * extra keeps the previous value.
     */
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves action null. Each action string is compared with equals on the
        // constant side, so no branch runs.
        String action = intent != null ? intent.getAction() : null;
        if (intent != null) {
            playerType = intent.getIntExtra("com.example.audioapp.extra.PLAYER_TYPE", playerType);
        }
        if (getPlayAction().equals(action)) {
            // Without TRACK_INDEX the current track is played. restart false lets a paused current
            // track resume instead of reloading.
            play(intent.getIntExtra("com.example.audioapp.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0), false);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                // restart true reloads the track from its start, even when the move lands back on
                // the paused track.
                play(playlist.getCurrentIndex(), true);
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.moveToNext(Playlist.TrackAdvance.MANUAL)) {
                play(playlist.getCurrentIndex(), true);
            }
        }
        // Not sticky: if the process is killed, the service is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    public String getPlayAction() {
        return "com.example.audioapp.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.example.audioapp.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.example.audioapp.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.example.audioapp.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.example.audioapp.audio.action.NEXT";
    }

    /**
     * Plays track index of the playlist. Unless restart is set, the paused current track resumes
     * where it stopped.
     */
    private void play(int index, boolean restart) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Resumes only when the same track is paused and its player is prepared; anything else
        // falls through to a full reload.
        if (!restart && state == PlaybackState.Paused && prepared && playlist.isCurrentIndex(index)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        // The old player is released before the new one is built. This also clears prepared, so
        // the getters return -1 until onPrepared.
        release();
        AudioItem item = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // startPosition applies only when auto resume is on and the position is above 0; 0
                // starts at the beginning.
                if (autoResume && startPosition > 0) {
                    mp.seekTo(startPosition);
                }
                mp.start();
                setState(PlaybackState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // AUTOMATIC lets the playlist decide whether to advance. When moveToNext returns
                // false, playback stops.
                if (playlist != null && playlist.moveToNext(Playlist.TrackAdvance.AUTOMATIC)) {
                    play(playlist.getCurrentIndex(), true);
                } else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail("Unable to play " + playlist.getCurrentItem().title + " (" + what + ")");
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and advance the playlist.
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(item.assetPath(playlist.assetFolder));
                // Assets are read through a slice of a file descriptor, so the offset and length
                // must be passed. The descriptor can be closed once setDataSource has them.
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Listeners learn of Preparing and the new track before prepareAsync; onPrepared later
            // moves the state to Playing.
            setState(PlaybackState.Preparing);
            broadcast(new Intent("com.example.audioapp.broadcast.TRACK_CHANGED"));
            broadcast(new Intent("com.example.audioapp.broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra("com.example.audioapp.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Errors while opening the source stop playback and broadcast ERROR, just as playback
            // errors do.
            fail("Unable to play " + item.title + ": " + e.getMessage());
        }
    }

    private void pause() {
        // Pausing while Preparing or Stopped does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
    }

    private void fail(String message) {
        stop();
        broadcast(new Intent("com.example.audioapp.broadcast.ERROR").putExtra("com.example.audioapp.extra.ERROR_MESSAGE", message));
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * Every state change is copied into the playlist and broadcast with the current item, which is
     * null when there is no playlist.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent("com.example.audioapp.broadcast.STATE_CHANGED")
                .putExtra("com.example.audioapp.extra.STATE", newState.name())
                .putExtra("com.example.audioapp.extra.PLAYER_TYPE", playerType)
                .putExtra("com.example.audioapp.extra.CURRENT_ITEM", getCurrentItem()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /**
     * The title of the current track, or "" without one.
     */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return item != null && item.title != null ? item.title : "";
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return isPlaying() && item != null && item.trackType.isLiveStream();
    }

    /**
     * Milliseconds into the track, or -1 before it is prepared.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // The broadcast goes out only when a seek was actually made.
            broadcast(new Intent("com.example.audioapp.broadcast.POSITION_CHANGED").putExtra("com.example.audioapp.extra.SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's own mode wins when a playlist is set.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, SEQUENTIAL is reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
