/*
 * Drives one MediaPlayer for the current playlist and keeps a PlaybackState: Stopped, then
 * Preparing, then Playing, with Paused between Playing and a resume. Every play releases the old
 * player and builds a new one. Listener callbacks are ignored unless they come from the current
 * player, so late events from a released player do nothing. Each state change is copied into the
 * playlist and broadcast, and PLAY, PREV and NEXT do nothing until the screen has called
 * setPlaylist.
 */
package com.torvevio.simo.issaoui.app.ma;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer. It is started with the PLAY, PAUSE, STOP,
 * PREV and NEXT actions and bound by the screen, which reads its state directly and follows it
 * through the STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR
 * broadcasts. Asset tracks are read from the playlist's asset folder, URL tracks are streamed.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Stopped is the starting state and the one that stop and every failure return to.
     */
    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    /**
     * Every action, extra and broadcast name is built from this prefix.
     */
    private static final String PREFIX = "com.torvevio.simo.issaoui.app.ma.";

    /**
     * The index setAutoplay(true) plays.
     */
    public int playIndex;

    /**
     * Shared with the screen: the service writes the playlist's current index and playerState, and
     * reads its repeat and shuffle modes.
     */
    private Playlist playlist;
    /**
     * Read only when no playlist is set; otherwise the playlist's own repeatMode is used.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Replaced on every play and set to null whenever it is released.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * True for URL tracks; set when play starts and kept after stop.
     */
    private boolean streaming;
    /**
     * Kept from the last command that carried PLAYER_TYPE and echoed in each STATE_CHANGED
     * broadcast.
     */
    private int playerType;

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPrevAction() {
        return PREFIX + "audio.action.PREV";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this service, through which the
        // screen calls the public methods directly.
        return new ServiceBinder<>(this);
    }

    /**
     * PLAY with the index of the paused track resumes it; any other PLAY starts its track from
     * the beginning. An invalid TRACK_INDEX plays the playlist's current track, or the first in
     * play order when there is none.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // A start with no action does nothing. START_NOT_STICKY keeps the system from restarting
        // the service with a null intent after it is killed.
        if (action == null) {
            return START_NOT_STICKY;
        }
        // The previous type is kept when the extra is absent.
        this.playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", this.playerType);
        if (action.equals(getPlayAction())) {
            if (this.playlist != null) {
                int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
                if (!this.playlist.isValidIndex(index)) {
                    index = this.playlist.getCurrentIndex();
                    if (!this.playlist.isValidIndex(index) && this.playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                        index = this.playlist.getCurrentIndex();
                    }
                }
                // Resuming needs both Paused and the same item as before. Because items are
                // compared rather than indexes, a different item now at the paused index starts
                // from the beginning.
                if (this.state == PlaybackState.Paused
                        && AudioItem.isSameItem(this.currentItem, this.playlist.itemAt(index))) {
                    this.playlist.setCurrentIndex(index);
                    // The paused player is reused, so playback continues from where it stopped
                    // without being prepared again.
                    this.player.start();
                    setState(PlaybackState.Playing);
                } else {
                    play(index);
                }
            }
        } else if (action.equals(getPauseAction())) {
            // PAUSE in any other state, for example while Preparing, is ignored.
            if (this.state == PlaybackState.Playing) {
                this.player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getPrevAction())) {
            // previous and advance move the playlist's index, and play then starts whichever index
            // they chose.
            if (this.playlist != null && this.playlist.previous()) {
                play(this.playlist.getCurrentIndex());
            }
        } else if (action.equals(getNextAction())) {
            if (this.playlist != null && this.playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(this.playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Makes the index the playlist's current track and prepares it; playback starts in
     * onPrepared. A source that cannot be opened stops the player and sends ERROR.
     */
    private void play(int index) {
        // Releasing first means any pending callback of the previous player fails the mp == player
        // checks below.
        releasePlayer();
        AudioItem item = this.playlist != null ? this.playlist.itemAt(index) : null;
        if (item == null) {
            return;
        }
        // The index is committed before preparing, so the playlist already names the new track
        // when the broadcasts go out.
        this.playlist.setCurrentIndex(index);
        this.currentItem = item;
        this.streaming = item.isUrl();
        setState(PlaybackState.Preparing);
        // Broadcasts go out in this order: STATE_CHANGED with Preparing, then TRACK_CHANGED, then
        // NOW_PLAYING_TEXT_CHANGED carrying the new title.
        sendBroadcast(newBroadcast("TRACK_CHANGED"));
        Intent text = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTitle());
        sendBroadcast(text);

        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        this.player.setOnSeekCompleteListener(this);
        try {
            if (this.streaming) {
                this.player.setDataSource(item.uri);
            } else {
                String folder = this.playlist.folder;
                // The asset path is folder/uri, so folder music and uri a.mp3 open music/a.mp3; a
                // null or empty folder uses the uri alone.
                String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    // Offset and length are needed because openFd returns a window into the
                    // packaged file, not a file of its own.
                    this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor is closed after setDataSource, whether that call succeeded or
                    // threw.
                    fd.close();
                }
            }
            // Preparation runs in the background: onPrepared starts playback, and onError reports
            // a failure.
            this.player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset (an IOException from openFd) and a runtime failure of the player are
            // handled alike, and the exception message becomes the detail text.
            fail(e.getMessage());
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // The service ends here only once no screen is bound to it.
        stopSelf();
    }

    /**
     * Stops first, so the screen blanks the title on Stopped before ERROR shows the message.
     */
    private void fail(String detail) {
        stop();
        Intent intent = newBroadcast("ERROR");
        // getTitle still works after stop, because stop does not clear currentItem. A track titled
        // Intro with detail x gives "Cannot play Intro (x)"; a null or empty detail drops the
        // brackets.
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", "Cannot play " + getTitle()
                + (detail != null && detail.length() > 0 ? " (" + detail + ")" : ""));
        sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (this.player != null) {
            // Setting the field to null lets play, stop and onDestroy call this again without
            // releasing the same player twice.
            this.player.release();
            this.player = null;
        }
    }

    private void setState(PlaybackState state) {
        this.state = state;
        // The state is copied into the shared playlist before the broadcast, so a receiver that
        // reads the playlist sees the new state.
        if (this.playlist != null) {
            this.playlist.playerState = state;
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", this.playerType);
        sendBroadcast(intent);
    }

    private static Intent newBroadcast(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores a player that was replaced or released while it was preparing.
        if (mp == this.player) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * Moves on by the playlist's repeat and shuffle modes; the end of the playlist with repeat
     * off stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == this.player) {
            // COMPLETED lets the playlist apply its repeat and shuffle modes; when advance returns
            // false nothing follows, so playback stops.
            if (this.playlist != null && this.playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
                play(this.playlist.getCurrentIndex());
            } else {
                stop();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == this.player) {
            fail("MediaPlayer error " + what + ", " + extra);
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mp == this.player) {
            Intent intent = newBroadcast("POSITION_CHANGED");
            // Reports the position actually reached, which can differ from the millis that seek
            // asked for.
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition());
            sendBroadcast(intent);
        }
    }

    public PlaybackState getState() {
        return this.state;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * True plays playIndex of the playlist now; false leaves playback as it is.
     */
    public void setAutoplay(boolean autoplay) {
        if (autoplay) {
            // play returns without starting anything when no playlist has been set.
            play(this.playIndex);
        }
    }

    private boolean isPrepared() {
        return this.state == PlaybackState.Playing || this.state == PlaybackState.Paused;
    }

    /**
     * -1 when no track is loaded, 0 while preparing.
     */
    public int getPosition() {
        if (isPrepared()) {
            // The player is read only in Playing or Paused, the states reached after onPrepared.
            return this.player.getCurrentPosition();
        }
        return this.state == PlaybackState.Preparing ? 0 : -1;
    }

    /**
     * -1 until the track is prepared, and for a stream whose length is unknown.
     */
    public int getDuration() {
        return isPrepared() ? this.player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return this.streaming;
    }

    public boolean hasTrack() {
        // A Stopped service still remembers its last item, so the state is checked as well.
        return this.currentItem != null && this.state != PlaybackState.Stopped;
    }

    public String getTitle() {
        return this.currentItem != null && this.currentItem.title != null ? this.currentItem.title : "";
    }

    /**
     * Seeks the prepared track; POSITION_CHANGED follows when the seek completes.
     */
    public void seek(int millis) {
        if (isPrepared()) {
            this.player.seekTo(millis);
        }
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's mode wins when a playlist is set; setRepeatMode writes both, so they
        // agree.
        return this.playlist != null ? this.playlist.repeatMode : this.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist set, SEQUENTIAL is reported.
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
