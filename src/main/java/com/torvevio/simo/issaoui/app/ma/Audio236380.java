/*
 * Shows an audio playlist in a RecyclerView with play, pause, seek, previous, next, shuffle and
 * repeat controls. Playback runs through a bound AudioService and downloads through a bound
 * AudioCacheService. The playlist is either built straight from the Audio236380_track_* resource
 * arrays or loaded, expanded and saved by Audio236380_PlaylistManager, which reports back through
 * broadcasts that PlaylistManagerReceiver handles. onStart binds both services and registers four
 * broadcast receivers, and onStop undoes all of it, so code that runs between those points checks
 * the service fields for null before using them. Shuffle and repeat modes are kept in a shared
 * preference file and pushed into both the local playlist and the service's playlist whenever they
 * change.
 */
package com.torvevio.simo.issaoui.app.ma;

import android.Manifest;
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
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * The activity is its own button click listener, row click listener and row context-menu listener,
 * and setupList passes the activity itself to PlaylistAdapter so that rows report back here.
 */
public class Audio236380 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Stays -1 until onCreate finds this class's name in the activity_000_classes array. The index
     * is passed to ActivityUtils.getName to build the share text when no track text is available.
     */
    int activityIndex = -1;
    /**
     * The playlist shown in the list. It is replaced when the playlist manager broadcasts a loaded
     * or expanded playlist, and by the service's own instance when onServiceConnected finds that
     * the two match.
     */
    private Playlist currentPlaylist;
    private CacheStore cacheStore;

    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable asks
     * it with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentCheck =
            new AndromoActivity.ParentChecker();
    /**
     * Taken from the toolbar's normal swatch in onToolbarSwatchReady and painted onto the
     * music_controls bar.
     */
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the sound request code (1 ringtone, 2 notification, 3 alarm) while the write-settings
     * screen or the storage permission prompt is open. -1 means nothing is pending. It is reset to
     * -1 when the request finishes, is declined or is cancelled.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist position that the pending sound request applies to, paired with
     * pendingRequestCode. -1 when nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * The last text given to setTitleText, kept even when the title view is missing. It is saved
     * in the instance state, and the Stopped handling compares it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Read from PodcastPreferences in onStart. The intents built in this activity pass PLAYER_TYPE
     * 0 regardless of this value.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a quick second message replaces the text of the first
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Both colours start at the same value until applyTheme replaces them. Active tints the play,
     * pause, prev and next controls and the text views. Inactive tints the shuffle and repeat
     * indicators when their mode is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Set when bindService is called for the player and cleared in onStop, so onStart does not
     * bind twice while a connection is still pending. serviceBound only turns true once
     * onServiceConnected runs.
     */
    private boolean serviceBindRequested = false;
    private boolean serviceBound = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * True when Playlist.hasSaved reports a stored playlist. It decides whether onStop saves the
     * playlist and whether onRestart reloads or re-expands it, and it is kept across rotation in
     * the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is started as soon as both the service and the list are ready.
     * onServiceConnected and setupList each consume it and reset it. onCreate clears it.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;
    /**
     * The refresh menu item whose action view is expanded to show progress. It is null before the
     * options menu exists or when the refresh entry was removed, and startProgress then defers the
     * request.
     */
    private MenuItem refreshItem;
    /**
     * Records a progress request made before the menu existed. onCreateOptionsMenu honours it once
     * refreshItem is known, and it is saved across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry. It is set when the playlist comes from a
     * saved or expandable source.
     */
    private boolean needRefreshAction;
    /**
     * Each of these switches gates one context-menu or options-menu entry, and the matching
     * handler checks the same switch again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Toggled by the blink runnable so successive runs alternate between hiding and showing the
     * elapsed-time label.
     */
    private boolean blinkVisible = false;
    /**
     * The track-info dialog's state. All of these fields are written by showTrackInfo, saved in
     * onSaveInstanceState and restored in onCreate, so after a rotation the dialog can be refilled
     * in onPrepareDialog.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null only while the progress dialog (id 3)
     * is meant to be up, and onCreate treats a restored non-null value as a fetch in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last HTML received by a live-stream info fetch, or "" when that fetch returned none. It
     * is declared volatile so every thread reads the latest write. It is also saved in the
     * instance state.
     */
    volatile String lastHtml;
    private View trackInfoView;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so the
     * runnables posted through it run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Playback service connection. On connect it shares or adopts a playlist with the service and
     * brings the seek bar, blink state and indicators up to date.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a ServiceBinder whose service field holds a reference to the running
            // AudioService. The cast assumes that AudioService returned that binder.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            // Runs after audioService is assigned, because updateSeekBar reads it to decide
            // whether to enable the bar and where to poll.
            updateSeekBar();
            // If the service was already paused when the activity connected, the elapsed-time
            // label starts blinking. The running flag keeps the blink from being posted twice.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null && !blinkTimer.running) {
                    blinkTimer.handler.postDelayed(blinkTimer.blinkRunnable, blinkTimer.intervalMillis);
                    blinkTimer.running = true;
                }
            }

            // If the service holds no playlist, or an empty one, it is given this activity's
            // playlist without autoplay. If it holds a matching playlist, the activity adopts the
            // service's instance so that the current index and player state shown agree with what
            // is playing. A different playlist is left alone.
            if (currentPlaylist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playIndex = 0;
                    audioService.setAutoplay(false);
                } else if (currentPlaylist.matches(p)) {
                    currentPlaylist = p;
                    audioService.playIndex = 0;
                    audioService.setAutoplay(false);
                    // The adapter is pointed at the adopted instance too, because it otherwise
                    // keeps drawing the replaced object.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                // A refresh requested before the service was bound starts the first track now that
                // playback is possible.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // The indicators are repainted from the stored modes, so they match what the service
            // was told.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Cache service connection. It makes sure the cache index file belonging to this activity is
     * the one loaded, then reconciles the playlist with the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            AudioCacheService cache = cacheService;
            // A fixed file name per activity, so each playlist activity keeps its own download
            // index.
            String path = "Audio236380_cache.dat";
            // If no file is loaded, this activity's file is loaded. If a different file is loaded,
            // this activity's name is stored as pending and the file currently held is saved under
            // its own name. If the same file is loaded, any pending name is cleared.
            if (cache.loadedFilename == null ||
                    cache.loadedFilename.length() == 0) {
                cache.loadCache(path);
            } else if (!path.equals(cache.loadedFilename)) {
                cache.pendingFilename = path;
                cache.saveCache(cache.loadedFilename);
            } else {
                cache.pendingFilename = "";
            }
            // Runs even when the load is still in progress. AudioCacheServiceReceiver runs
            // updateCache again on the LOADED broadcast.
            updateCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheStore = null;
        }
    };
    /**
     * Non-null once the cache service has connected. CacheUpdateTask and the download, cancel,
     * delete and progress actions use it directly, and fall back to startService intents when it
     * is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;

    // Blinks the elapsed time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
        // Each run flips the elapsed-time label. blinkVisible starts false, so the first run hides
        // the label and the next one shows it. Blinking is started and stopped elsewhere by
        // posting or removing blinkRunnable on the timer's handler and setting its running flag.
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * The cache pass in flight, if any. updateCache and onStop cancel it, and onPostExecute skips
     * refreshing the list once it has been cancelled.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * An earlier run is cancelled first, so onStop's cancel reaches the only task left.
     */
    private void updateCache() {
        // cancel(true) also interrupts the old pass's thread. Its loop checks isCancelled on every
        // item, so it stops part way through the playlist.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
        }
        cacheUpdateTask = new CacheUpdateTask();
        // The task reads and writes the activity's fields through owner from its background
        // thread.
        cacheUpdateTask.owner = this;
        cacheUpdateTask.execute();
    }
    /**
     * Polls the service once a second while it is playing and copies the position into the seek
     * bar and the elapsed-time label.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // The service reports -1 when it has no position. The bar is still given -1, which
                // ProgressBar clamps to 0, and the label shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Posted on the seek bar, so it runs on the UI thread. It reschedules only
                    // while isPlaying is true, so after a pause or stop the loop ends at the next
                    // tick.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The view is looked up lazily because onStop clears the cached title and seek bar references.
     * A layout without the view makes the call a no-op.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded before the view lookup, so the text survives in the instance state
     * even when the title view is missing.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * True when the service holds a playlist that matches this activity's playlist, whether it is
     * playing, paused or stopped. Example: paused on this playlist gives true; playing another
     * activity's playlist gives false.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.currentPlaylist != null
                && this.currentPlaylist.matches(this.audioService.getPlaylist());
    }

    /**
     * Looks the seek bar up again on every call and enables it only while this activity's playlist
     * is in the service. It sets the range to the track duration, shows position and total time,
     * starts polling when playing and installs the drag listener.
     */
    private void updateSeekBar() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlaylistPlaying()) {
                this.seekBar.setEnabled(true);

                if (this.audioService.hasTrack()) {
                    // The max is the service's duration in the same unit as getPosition and seek,
                    // so progress values can be passed through without conversion.
                    this.seekBar.setMax(this.audioService.getDuration());

                    // titleView is null after onStart or playTrack, which is the moment to take
                    // the title from the service rather than from a saved string.
                    if (this.titleView == null) {
                        setTitleText(this.audioService.getTitle());
                    }

                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A -1 duration means none is known yet, and the total label shows 0:00
                    // instead of a formatted negative time.
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Replaced on each call, so only the latest listener is active.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    // Only user drags seek the service; setProgress calls from the polling and the
                    // receivers arrive with fromUser false and do not loop back into seek. The
                    // check is repeated at drag time because the service may have switched to
                    // another playlist since the listener was installed.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio236380.this.audioService != null) {
                            if (Audio236380.this.isPlaylistPlaying()) {
                                Audio236380.this.audioService.seek(progress);
                            }
                            Audio236380.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                // Play and pause buttons are synced to the service here, because this method runs
                // on connect, on start and on every Playing broadcast.
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // Disabled when the service is missing or holds another playlist, so a drag cannot
                // move someone else's playback.
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True only when the cache service is bound, the key is non-empty and a file exists at the
     * path the cache service gives for that key. CacheUpdateTask uses it to notice files that were
     * deleted from disk.
     */
    private boolean cacheCheck(String key) {
        return this.cacheService != null && key != null && key.length() > 0
                && new File(this.cacheService.getPath(key)).exists();
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored so that a row tap
     * during a layout change cannot start playback.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
        }
    }

    /**
     * The group id of each entry selects the action in onContextItemSelected: 1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info, 11 download and play, 12 download, 13 cancel
     * download, 14 play, 16 pause, 17 stop, 18 reset progress, 19 delete. The item id carries the
     * track position. The ringtone entry needs a phone radio; 11, 12, 13 and 19 a downloadable track
     * that is not live.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // An invalid position or a null playlist produces an empty menu. No header is set and no
        // entries are added.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem audio = currentPlaylist.itemAt(position);
            // The track info entry needs an item to describe, so it is added only when the item is
            // non-null. Otherwise the header falls back to the generic title.
            if (audio != null) {
                menu.setHeaderTitle(audio.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // On a device whose telephony manager reports no phone type, the ringtone entry is
                // left out, matching the check setSound makes again before acting.
                if (hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Computed once and used for both the download entries and the delete entry at the
            // end, so those rows appear or disappear together.
            boolean downloadable = audio != null && audio.isDownloadable() && !audio.trackType.isLive();
            if (downloadable) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            // These playback entries are offered for every row. The pause, stop and reset handlers
            // then act only when the row is the current track of this playlist in the service,
            // except that reset can also clear saved progress.
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
            if (downloadable) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * The analytics title is the same string resource as the toolbar title set in onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio236380_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" argument.
        return parentCheck.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the one requestWriteSettings uses for the system write-settings screen.
     * The result code is ignored and the permission is checked directly. If it was granted and a
     * sound request is pending, the request resumes, which may still ask for storage permission.
     * Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    requestSetSound(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        // Called for every request code, including 50, so the base class also sees each result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player bar buttons. Play, pause and stop go to the service as startService
     * intents with the service's own action strings. Prev and next fall back to moving the local
     * selection when this playlist is not in the service.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // A play press always hands this activity's playlist to the service first, so it
                // takes over playback from any other playlist.
                this.audioService.setPlaylist(this.currentPlaylist);
                this.audioService.playIndex = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // The track sent is the playlist's current index, or 0 when there is no playlist.
                int index = this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0;
                intent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.TRACK_INDEX", index);
                intent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When this playlist is in the service, the service steps the track. Otherwise only
            // the highlighted row moves and the list is redrawn, without starting playback.
            if (isPlaylistPlaying()) {
                startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            } else if (this.currentPlaylist != null) {
                this.currentPlaylist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.currentPlaylist != null) {
                this.currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
            // the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and each
            // step shows its own toast.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The item id is the track position set in onCreateContextMenu, and the group id picks the
     * action. An id of -1, or a group that is not handled here, goes to the base class. The method
     * returns true for the handled groups even when their guards skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean changed;
        final int index = item.getItemId();
        if (index == -1) {
            changed = super.onContextItemSelected(item);
        } else {
            changed = true;
            switch (item.getGroupId()) {
                // For the three sound groups, write-settings permission is checked first. If it is
                // missing, requestWriteSettings shows a prompt and onActivityResult resumes the
                // request. If it is present, requestSetSound takes over with the storage
                // permission step.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                case 4: // share
                    if (this.shareContextEnabled) {
                        Intent intent = null;
                        if (this.currentPlaylist != null) {
                            AudioItem audio = currentPlaylist.itemAt(index);
                            if (audio != null) {
                                // The share text describes the chosen row. If it comes back empty,
                                // the text falls back to naming this activity.
                                String text = buildListeningText(audio);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ActivityUtils.getName(this, this.activityIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6: // track info
                    if (this.currentPlaylist != null) {
                        AudioItem audio = this.currentPlaylist.itemAt(index);
                        if (audio != null) {
                            // Only the item is stored and the progress dialog (id 3) is shown. The
                            // fetch itself starts in onPrepareDialog, so a dialog restored after a
                            // rotation restarts it as well.
                            this.trackInfoItem = audio;
                            showDialog(3);
                        }
                    }
                    break;
                // Download and play: this repeats the downloadable and not-live check from menu
                // creation. A bound cache service is called directly. Otherwise a DOWNLOAD intent
                // with AUTOPLAY true starts the service, and the later DOWNLOADED broadcast makes
                // AudioCacheServiceReceiver play the track.
                case 11:
                    if (this.currentPlaylist != null) {
                        AudioItem audio = this.currentPlaylist.itemAt(index);
                        if (audio != null && audio.isDownloadable() && !audio.trackType.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audio.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.torvevio.simo.issaoui.app.ma.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.FROM_URI", audio.uri);
                                intent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Plain download: the same as group 11, but the third download argument and the
                // AUTOPLAY extra are false, so the finished download is not played.
                case 12:
                    if (this.currentPlaylist != null) {
                        AudioItem audio = this.currentPlaylist.itemAt(index);
                        if (audio != null && audio.isDownloadable() && !audio.trackType.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audio.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.torvevio.simo.issaoui.app.ma.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.FROM_URI", audio.uri);
                                intent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancel works only with a bound cache service that has its cache index, and only
                // for a track whose status is DOWNLOADING. The CANCEL intent is sent to
                // FileDownloader through the cache service's own context.
                case 13:
                    if (this.currentPlaylist != null && this.cacheService != null) {
                        AudioItem audio = this.currentPlaylist.itemAt(index);
                        if (audio != null) {
                            AudioCacheService service = this.cacheService;
                            String uri = audio.uri;
                            if (service.cache != null && uri != null && uri.length() > 0) {
                                CacheItem.DownloadStatus status = service.cache.getStatus(uri);
                                if (status == CacheItem.DownloadStatus.DOWNLOADING) {
                                    Intent intent = new Intent("com.torvevio.simo.issaoui.app.ma.FileDownloader.action.CANCEL",
                                            null, service.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.FROM_URI", uri);
                                    service.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 14:
                    playTrack(index);
                    break;
                case 15:
                    playTrack(index);
                    break;
                // Pause and stop act only when the row is the current track of this activity's
                // playlist in the service. On any other row they do nothing.
                case 16:
                    if (this.audioService != null && this.currentPlaylist != null
                            && this.currentPlaylist.matches(this.audioService.getPlaylist())
                            && this.currentPlaylist.isCurrentTrack(index)) {
                        this.audioService.playIndex = 0;
                        this.audioService.setAutoplay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.currentPlaylist != null
                            && this.currentPlaylist.matches(this.audioService.getPlaylist())
                            && this.currentPlaylist.isCurrentTrack(index)) {
                        this.audioService.playIndex = 0;
                        this.audioService.setAutoplay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // On the current playing track, the service is seeked to 0 and the saved progress
                // in the cache is zeroed. On any other track only the saved progress is zeroed,
                // and that needs the cache service. The list is redrawn only when something was
                // reset.
                case 18:
                    boolean progressReset = false;
                    if (this.audioService != null && this.currentPlaylist != null) {
                        if (this.currentPlaylist.matches(this.audioService.getPlaylist()) &&
                                this.currentPlaylist.isCurrentTrack(index)) {
                            this.audioService.playIndex = 0;
                            this.audioService.setAutoplay(false);
                            this.audioService.seek(0);
                            if (this.cacheService != null) {
                                String key = this.currentPlaylist.getItemUrl(index);
                                this.cacheService.setProgress(key, 0);
                            }
                            progressReset = true;
                        } else if (this.cacheService != null) {
                            String key = this.currentPlaylist.getItemUrl(index);
                            this.cacheService.setProgress(key, 0);
                            progressReset = true;
                        }
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // The cached file is deleted through the bound service, or through a DELETE intent
                // when the cache service is not bound.
                case 19:
                    if (this.currentPlaylist != null) {
                        AudioItem audio = this.currentPlaylist.itemAt(index);
                        if (audio != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(audio.uri);
                            } else {
                                Intent intent = new Intent("com.torvevio.simo.issaoui.app.ma.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.FROM_URI", audio.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    changed = super.onContextItemSelected(item);
                    break;
            }
        }
        return changed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets the content view before the toolbar and stub lookups below, which
        // depend on it.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio236380_activity_title);
        // The player bar lives in a ViewStub. It is inflated with the music_controls layout and
        // hidden if inflation gives nothing, so later lookups of the play and pause controls may
        // return null.
        ViewStub playerContainer = findViewById(R.id.music_controls);
        if (playerContainer != null) {
            playerContainer.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id given by the layout on the inflated root, so later
            // lookups such as R.id.music_controls still find it.
            playerContainer.setInflatedId(View.NO_ID);
            if (playerContainer.inflate() == null) {
                playerContainer.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // recyclerView must exist in audio_main. It is dereferenced without a null check here and
        // in several handlers.
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        boolean loading = false;
        // activityIndex is found by matching this class's full name against each array entry
        // prefixed with the package name and a dot. Example: package p and entry "Audio236380"
        // give "p.Audio236380". When nothing matches, the index stays -1.
        if (this.activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String matchName = getPackageName() + ".";
            int classCount = classNames.length;
            for (int i = 0; i < classCount; i++) {
                if (className.equals(matchName + classNames[i])) {
                    this.activityIndex = i;
                    break;
                }
            }
        }

        // A restored trackInfoItem means an info fetch was in progress when the activity was
        // destroyed. loading makes the playlist reload below use a zero max age.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                loading = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTitleText(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.pendingRefresh = false;
        // While the manager is still loading, no second load is started. On a fresh start the
        // flags are derived from whether a saved playlist exists, and progress is shown if the
        // manager is expanding. The manager's broadcast then delivers the playlist.
        if (Audio236380_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.hasSaved(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio236380_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        } else {
            // With a saved playlist, it is loaded from file and the answer arrives as
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Without one, the playlist is built from the
            // resource arrays right here and the list is set up at once.
            this.playlistExpandable = Playlist.hasSaved(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // While track info is shown or being fetched, only load the cached playlist
                long maxAge = (this.showingTrackInfo || loading) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                // Uses the same playlist id that expandPlaylist gives the manager, so both paths
                // describe the same playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio236380/playlist_719277_408968_236380";
                expander.sourceType = Playlist.PlaylistExpander.ExpanderState.RESOURCES;
                Resources resources = getResources();
                expander.setTracks(
                        resources.getStringArray(R.array.Audio236380_track_files),
                        resources.getStringArray(R.array.Audio236380_track_titles),
                        resources.getStringArray(R.array.Audio236380_track_descriptions),
                        resources.getStringArray(R.array.Audio236380_track_types)
                );
                expander.expandTrigger = Playlist.ExpandTrigger.AUTOMATIC;
                // The stored modes are copied into the new playlist, so the first service handover
                // already carries them.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                this.currentPlaylist = expander.build();
                setupList();
            }
        }

        // While this activity is in front, the volume keys control the music stream rather than
        // the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.show(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 tells applyTheme to read its colours from the toolbar theme. onToolbarSwatchReady
        // later repaints the controls with the swatch colour.
        applyTheme(-1);
    }

    /**
     * Dialog 2 is the track-info view. Its inflated view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset. Dialog 3 is
     * the cancelable progress shown during a fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear showingTrackInfo, which is saved in the
                            // instance state and gates the filling in onPrepareDialog.
                            public void onClick(DialogInterface dialog, int button) {
                                Audio236380.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Audio236380.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling drops the task and the item, so onSaveInstanceState stops
                        // saving it. removeDialog discards the managed dialog, so the next request
                        // builds a fresh one. Nothing happens if no task was started.
                        if (Audio236380.this.trackInfoTask != null) {
                            Audio236380.this.trackInfoTask.cancel(true);
                            Audio236380.this.trackInfoTask = null;
                            Audio236380.this.trackInfoItem = null;
                            Audio236380.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share entry is forced into the toolbar with its own icon or removed entirely. The
     * refresh entry is kept only when needRefreshAction is set. A progress request that came in
     * before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the base class's three-argument overload with false for its last argument, rather
        // than the standard one-argument version.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // The task is cancelled and the references cleared so a late callback finds no item.
        // audioService is dropped because the binding ended in onStop.
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
    }

    /**
     * Handled items return true. The shuffle entries return false, so the base class also sees
     * them. The repeat entries return false only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            default:
                handled = false;
                break;
            case R.id.share:
                String text = "";
                // The share text prefers the track the service holds. Its title, ignored when it
                // equals the no_track text, is wrapped in listening_to, and a URL item's URI is
                // appended after a space. Example: title "Song" and URI u give
                // listening_to("Song") + " " + u.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getTitle();
                    if (title == null || title.length() <= 0 || title.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                    if (title.length() > 0) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audio = this.audioService.getCurrentItem();
                    if (audio != null && audio.isUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audio.uri;
                    }
                } else if (this.currentPlaylist != null) {
                    if (this.currentPlaylist.getCurrentIndex() != -1) {
                        AudioItem audio = this.currentPlaylist.getCurrentItem();
                        text = buildListeningText(audio);
                    }
                }
                // With no track text at all, the share falls back to naming this activity.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            ActivityUtils.getName(this, this.activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so setupList can return to the
                // same row when the new playlist arrives.
                savePosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll row and the playlist's player state are written every time the activity
        // leaves the foreground.
        savePosition();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo* fields. Each of the artist, album, year,
     * trackInfoShoutcast and description groups (heading, divider line and value) is shown only
     * when its text is non-empty. Dialog 3 starts the fetch that fits the item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Skipped when the flag is off or the view was never inflated, so a stale dialog
                // is not refilled.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView text;
                    TextView value;
                    View heading;
                    View line;
                    text = this.trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        if (this.trackInfoTitle != null
                                && this.trackInfoTitle.length() > 0) {
                            text.setText(this.trackInfoTitle);
                        } else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    line = this.trackInfoView.findViewById(R.id.artist_line);
                    value = this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null
                            && this.trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(this.trackInfoArtist);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    value = this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(this.trackInfoAlbum);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    value = this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null
                            && this.trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(this.trackInfoYear);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    value = this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null
                            && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(this.trackInfoShoutcast);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    value = this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null
                            && this.trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(this.trackInfoDescription);
                            value.setVisibility(View.VISIBLE);

                            // The scroll is posted, because before layout the content has no
                            // height and an immediate scrollTo would be clamped to 0.
                            final ScrollView scroller = this.trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    public void run() {
                                        scroller.scrollTo(0, Audio236380.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Copied to a final local so the callbacks below still refer to this item after
                // trackInfoItem is cleared.
                final AudioItem audio = this.trackInfoItem;
                if (audio != null) {
                    // Live streams are queried with HtmlTrackInfoTask on their URI. If isNewHtml
                    // says the URI is not new, no task runs and empty info is shown at once.
                    if (audio.trackType.isLive()) {
                        if (isNewHtml(audio.uri)) {
                            HtmlTrackInfoTask.Callbacks callbacks =
                                    new HtmlTrackInfoTask.Callbacks() {
                                public void getTrackInfo(String html, int position) {
                                    // The parsed info starts empty. It is parsed from the HTML
                                    // only when HTML arrived and the content view exists. A null
                                    // result stores "" in lastHtml.
                                    TrackInfo trackInfo = TrackInfo.empty();
                                    if (html != null) {
                                        Audio236380.this.lastHtml = html;
                                        View view = Audio236380.this.findViewById(android.R.id.content);
                                        if (view != null) {
                                            trackInfo = TrackInfo.parse(view, html, position);
                                        }
                                    } else {
                                        Audio236380.this.lastHtml = "";
                                    }
                                    Audio236380.this.showTrackInfo(audio, trackInfo);
                                }
                            };
                            HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(callbacks);
                            this.trackInfoTask = htmlTask;
                            htmlTask.execute(audio.uri);
                        } else {
                            showTrackInfo(audio, TrackInfo.empty());
                        }
                    } else {
                        // Files and streams share one callback that turns a null result into empty
                        // info, so the dialog opens either way.
                        TrackInfoTask.Callbacks callbacks =
                                new TrackInfoTask.Callbacks() {
                            public void getTrackInfo(TrackInfo info) {
                                        if (info != null) {
                                            Audio236380.this.showTrackInfo(audio, info);
                                        } else {
                                            Audio236380.this.showTrackInfo(audio,
                                                    TrackInfo.empty());
                                        }
                            }
                        };
                        // Asset tracks are read through a file descriptor for the asset path,
                        // which is the playlist folder joined to the file name. Example: folder
                        // "music" and file "a.mp3" give "music/a.mp3"; a null or empty folder
                        // gives "a.mp3".
                        if (audio.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callbacks);
                            this.trackInfoTask = assetTask;
                            try {
                                String file = audio.uri;
                                String folder = this.currentPlaylist.folder;
                                String path = folder != null && !"".equals(folder)
                                        ? folder + "/" + file
                                        : file;
                                assetTask.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // empty info is shown, so the progress dialog still closes.
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.trackInfoItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        public void run() {
                                            Audio236380.this.showTrackInfo(audio,
                                                    TrackInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callbacks);
                            this.trackInfoTask = streamTask;
                            streamTask.execute(audio.uri);
                        }
                    }
                } else if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        public void run() {
                            Audio236380.this.removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Checks the shuffle and repeat radio entries that match the stored modes each time the menu
     * opens, so the submenus follow changes made with the buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                // An unknown repeat mode falls into the default branch and checks the off entry.
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound request codes that requestSetSound passes to
     * requestPermissions. An empty grantResults, which means the prompt was interrupted, is
     * treated as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Request code 3 stands for the alarm, though TYPE_ALARM is 4.
                    setSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes that the base class
        // handles.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. An EXPANDED manager status
        // re-expands from the resources, SAVED reloads the file if it is under a day old, and any
        // other status does nothing.
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistManagerStatus status = Audio236380_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change. onPause clears the
        // flag again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is pending, so onCreate's non-null check really
        // means that a fetch was in progress.
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown. Otherwise no
        // value is saved, and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroller = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                this.trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start so changes made elsewhere take effect.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Binding is guarded by both flags, so a connection requested but not yet delivered is not
        // requested again. The START intent also creates the service, because of BIND_AUTO_CREATE.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.torvevio.simo.issaoui.app.ma.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }
        // The cache binding is guarded only by cacheBound, so a start that comes before the
        // previous connection is delivered binds again.
        if (!this.cacheBound) {
            this.cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        // Receiver for playlist playback events
        if (this.audioServiceReceiver == null) {
            // Each receiver is registered only if its field is null. onStop unregisters it and
            // sets the field back to null, so registrations stay paired.
            IntentFilter filter =
                    new IntentFilter("com.torvevio.simo.issaoui.app.ma.broadcast.STATE_CHANGED");
            filter.addAction("com.torvevio.simo.issaoui.app.ma.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torvevio.simo.issaoui.app.ma.broadcast.POSITION_CHANGED");
            filter.addAction("com.torvevio.simo.issaoui.app.ma.broadcast.TRACK_CHANGED");
            filter.addAction("com.torvevio.simo.issaoui.app.ma.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            registerReceiver(this.audioServiceReceiver, filter);
        }
        // Receiver for ringtone events
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.torvevio.simo.issaoui.app.ma.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torvevio.simo.issaoui.app.ma.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            registerReceiver(this.setRingtoneReceiver, filter);
        }
        // Receiver for playlist manager events
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.torvevio.simo.issaoui.app.ma.Audio236380.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torvevio.simo.issaoui.app.ma.Audio236380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torvevio.simo.issaoui.app.ma.Audio236380.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torvevio.simo.issaoui.app.ma.Audio236380.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torvevio.simo.issaoui.app.ma.Audio236380.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            registerReceiver(this.playlistManagerReceiver, filter);
        }
        // Receiver for cache events
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.torvevio.simo.issaoui.app.ma.AudioCache.broadcast.LOADED");
            filter.addAction("com.torvevio.simo.issaoui.app.ma.AudioCache.broadcast.DOWNLOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(this.audioCacheServiceReceiver, filter);
        }

        // The seek bar is synced right away. If the service is not bound yet, onServiceConnected
        // calls updateSeekBar again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving.
        if (this.playlistExpandable && !Audio236380_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The cache pass is cancelled so it does not finish against a cache service that is about
        // to be unbound.
        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }
        // Unbinding is keyed on the requested flags, so a binding whose connection has not arrived
        // yet is released as well.
        if (this.serviceBindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheBindRequested) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        // The cached title and seek bar references are dropped, so the next start looks them up
        // again. The progress indicator is collapsed.
        this.titleView = null;
        this.seekBar = null;
        stopProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int normalSwatch, int accentSwatch) {
        // -1 means no swatch was found and the bar keeps its colour. The accent swatch goes to
        // applyTheme either way, and -1 there means the theme colour.
        if (normalSwatch != -1) {
            this.toolbarColor = normalSwatch;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyTheme(accentSwatch);
    }

    /**
     * Overrides the base class's handling with an empty body, and super is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * One listener serves both buttons and tells them apart by the button argument. Dismissing
     * with back or an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Asks the playlist manager to load the stored JSON file. maxAgeMillis is sent as the
     * MAX_AGE_MILLISECS extra; onCreate passes 0 while track info is shown or being fetched and
     * DateUtils.DAY_IN_MILLIS otherwise. The result comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.torvevio.simo.issaoui.app.ma.Audio236380.PlaylistManager.action.LOAD", null, this,
                Audio236380_PlaylistManager.class);
        intent.putExtra("com.torvevio.simo.issaoui.app.ma.PlaylistManager.extra.FILENAME",
                "Audio236380_playlist.json");
        intent.putExtra("com.torvevio.simo.issaoui.app.ma.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * System write-settings access is a runtime check only from API 23 (M). Earlier versions
     * always return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * False for null input or when the input equals lastHtml. Otherwise true.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastHtml);
    }

    /**
     * Clears the fetch state at once, then on the UI thread closes the progress dialog, builds the
     * title and listener text from info, resets the fields this path never fills and opens dialog
     * 2.
     */
    private void showTrackInfo(final AudioItem audio, final TrackInfo info) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public void run() {
                    Audio236380.this.removeDialog(3);
                    String newline = System.getProperty("line.separator");
                    // info is treated as absent when it is null or is the very object that
                    // TrackInfo.empty() returns (a reference comparison). The title and stats text
                    // then fall back to the plain title and "".
                    if (info != null && info != TrackInfo.empty()) {
                        if (info.genre().length() > 0) {
                            // A non-empty genre is placed under the title after a blank line.
                            // Example: "Title", line break, line break, "Rock".
                            Audio236380.this.trackInfoTitle = audio.title + newline
                                    + newline + info.genre();
                        } else {
                            Audio236380.this.trackInfoTitle = audio.title;
                        }
                        // The trackInfoShoutcast block is five lines: online or offline status
                        // (any non-zero online value counts as online), current and unique
                        // listeners, peak, maximum and bitrate, each formatted by its own string
                        // resource.
                        Audio236380.this.trackInfoShoutcast =
                                (info.online != 0
                                        ? Audio236380.this.getString(R.string.metadata_status_online)
                                        : Audio236380.this.getString(R.string.metadata_status_offline)) +
                                        newline +
                                        Audio236380.this.getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + newline +
                                        Audio236380.this.getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + newline +
                                        Audio236380.this.getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + newline +
                                        Audio236380.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Audio236380.this.trackInfoTitle = audio.title;
                        Audio236380.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set to "", so onPrepareDialog hides those rows
                    // for every fetch made through this method.
                    Audio236380.this.trackInfoArtist = "";
                    Audio236380.this.trackInfoAlbum = "";
                    Audio236380.this.trackInfoYear = "";
                    Audio236380.this.trackInfoDescription = audio.description;
                    Audio236380.this.trackInfoScrollY = 0;
                    Audio236380.this.showingTrackInfo = true;
                    Audio236380.this.showDialog(2);
                }
            });
        }
    }

    /**
     * Builds the listening_to sentence. With a title, the non-empty artist, album and year go in
     * parentheses separated by commas, and a URL item's URI is appended. Example: "T", artist "A",
     * no album, year "Y" gives "T (A, Y)"; album "B" alone gives "T (B)". Without a title the URI
     * is used, or "".
     */
    private String buildListeningText(AudioItem audio) {
        String title = "";
        if (audio != null) {
            title = audio.title;
            if (title != null && title.length() > 0) {
                String artist = audio.artist;
                String album = audio.album;
                String year = audio.year;
                boolean gotArtist = artist != null && artist.length() > 0;
                boolean gotAlbum = album != null && album.length() > 0;
                boolean gotYear = year != null && year.length() > 0;
                if (gotArtist || gotAlbum || gotYear) {
                    title += " (";
                    if (gotArtist) {
                        title += artist;
                        if (gotAlbum) {
                            title += ", " + album;
                        }
                        if (gotYear) {
                            title += ", " + year;
                        }
                    } else if (gotAlbum) {
                        title += album;
                        if (gotYear) {
                            title += ", " + year;
                        }
                    } else {
                        title += year;
                    }
                    title += ")";
                }
                if (audio.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audio.uri;
                }
            } else {
                title = audio.uri;
                if (title == null || title.length() <= 0) {
                    title = "";
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Checks run in this order: external storage is mounted, a playlist exists, the index is
     * valid, the track is not a live stream, and a ringtone needs a phone radio. Each failure
     * shows its own toast. Otherwise SetRingtoneService receives the item, the playlist folder and
     * the RingtoneManager type.
     */
    private void setSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (this.currentPlaylist != null) {
                AudioItem audio = this.currentPlaylist.isValidIndex(index)
                        ? this.currentPlaylist.itemAt(index)
                        : null;
                if (audio != null) {
                    if (audio.trackType.isLive()) {
                        // getSoundTypeName throws for types other than ringtone, notification and
                        // alarm, so only those three may reach this method.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();

                    } else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.torvevio.simo.issaoui.app.ma.SetRingtoneService.AUDIO_ITEM", audio);
                        intent.putExtra("com.torvevio.simo.issaoui.app.ma.SetRingtoneService.AUDIO_FOLDER",
                                this.currentPlaylist.folder);
                        intent.putExtra("com.torvevio.simo.issaoui.app.ma.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Remembers the request, then asks the user to open the system write-settings screen. OK
     * starts it with request code 50, and onActivityResult resumes the request from there. The
     * negative button or cancelling drops the request.
     */
    private void requestWriteSettings(final int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this app's own package, which is where
                        // the permission toggle is.
                        intent.setData(Uri.parse("package:com.torvevio.simo.issaoui.app.ma"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio236380.this.pendingRequestCode = -1;
                        Audio236380.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Audio236380.this.pendingRequestCode = -1;
                Audio236380.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state and current track. Called from onPause and before a refresh.
     */
    private void savePosition() {
        // Nothing is saved before the layout manager exists, which is set up in onCreate.
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.currentPlaylist != null) {
                        editor.putString("playerState",
                                this.currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The intent carries only the file name. The playlist itself is handed over through the
     * manager's static setCurrentPlaylist, which is set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.torvevio.simo.issaoui.app.ma.Audio236380.PlaylistManager.action.SAVE", null, this,
                Audio236380_PlaylistManager.class);
        intent.putExtra("com.torvevio.simo.issaoui.app.ma.PlaylistManager.extra.FILENAME",
                "Audio236380_playlist.json");
        Audio236380_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        startService(intent);
    }

    /**
     * Turns a RingtoneManager type into its display name for toast messages. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Empty or null messages are ignored. A shown toast has its text replaced and is shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Returns true when no TelephonyManager is available, and false only when the device reports
     * PHONE_TYPE_NONE. The ringtone entry and setSound both depend on it.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The pause button shows only when the service is playing this activity's playlist, and the
     * play button shows in every other case. Example: playing another activity's playlist shows
     * play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (show) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (show) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The stored mode name is read from the shared preference file, with OFF as the default. The
     * playlist, the service and OFF are used in that order only when the preferences object is
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.torvevio.simo.issaoui.app.ma.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String repeatMode = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatMode);
        }
        if (mode == null) {
            if (this.currentPlaylist != null) {
                mode = this.currentPlaylist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The new mode goes to the service and to the local playlist, the indicator is repainted and
     * the mode is stored, so getRepeatMode returns it afterwards. A toast is shown only for a
     * non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getSharedPreferences("com.torvevio.simo.issaoui.app.ma.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive colour. ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the active colour. The final filter
     * uses SRC_IN, which tints the icon's shape.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int colorFilter;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    colorFilter = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = this.activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorFilter = this.activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    colorFilter = this.inactiveColor;
                    break;
            }
            imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * -1 means the active colour is read from the toolbar theme style. Any other value is used as
     * the swatch colour. The inactive colour starts as the active one and is replaced by the
     * theme's colour when the theme provides one.
     */
    private void applyTheme(int swatchColor) {
        if (swatchColor == -1) {
            int attrId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                this.activeColor = ThemeUtils.readColor(ThemeUtils.obtainThemeStyle(this, attrId));
            }
        } else {
            this.activeColor = swatchColor;
        }
        this.inactiveColor = this.activeColor;
        int toolbarAttr = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarAttr != 0) {
            this.inactiveColor = ThemeUtils.readColorOr(ThemeUtils.obtainThemeStyle(this, toolbarAttr),
                    this.activeColor);
        }
        // The play, pause, prev and next controls and the three text views get the active colour.
        // The shuffle and repeat indicators get the inactive colour until updateShuffleIndicator
        // and updateRepeatIndicator repaint them for their modes.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }
        text = findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }
    }

    /**
     * Plays a row: the playlist's current index is moved, the item is read from the adapter's
     * playlist (the one drawn on screen), and with a live service the whole playlist and a play
     * intent for that index are sent. A null item or a null service leaves playback untouched.
     */
    private void playTrack(int index) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audio = adapter != null
                ? (adapter.playlist != null ? adapter.playlist.itemAt(index) : null)
                : null;
        if (audio != null) {
            if (this.audioService != null) {

                this.audioService.setPlaylist(this.currentPlaylist);
                this.audioService.playIndex = 0;
                this.audioService.setAutoplay(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                        this.audioService.getClass());
                intent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing titleView makes the next updateSeekBar take the title from the service
                // for the new track.
                this.titleView = null;
                // If the service is not bound yet, the same play intent is used to bind it, and
                // onServiceConnected then syncs the bar.
                if (!this.serviceBound) {
                    this.serviceBindRequested = true;
                    bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in the inactive colour. SHUFFLE keeps the
     * current icon and switches the tint to the active colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int colorFilter;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    colorFilter = this.inactiveColor;
                    break;
                case SHUFFLE:
                    colorFilter = this.activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    colorFilter = this.inactiveColor;
                    break;
            }
            button.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads the shuffle mode name stored under PLAYLIST_MODE, defaulting to SEQUENTIAL. The
     * fallbacks to the playlist, the service and SEQUENTIAL are used only when the preferences
     * object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.torvevio.simo.issaoui.app.ma.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String shuffleMode = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleMode);
        }
        if (mode == null) {
            if (this.currentPlaylist != null) {
                mode = this.currentPlaylist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Sets the mode on the local playlist and reshuffles it when turning shuffle on. Then it sets
     * the mode on the service's playlist, which may be a different object.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.currentPlaylist.reshuffle();
            }
        }
        Playlist playlist = this.audioService != null
                ? this.audioService.getPlaylist()
                : null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When shuffle turns on, the service copies the local shuffle order if the service
                // playlist is empty or has the same size, so both run in the same order. Example:
                // local order of 5 and 5 service items gives a copy; 7 service items means the
                // service reshuffles on its own.
                boolean initialized = false;
                if (this.currentPlaylist != null) {
                    if (this.currentPlaylist.shuffleOrder != null) {
                        if (playlist.items == null || playlist.items.size() == 0
                                || this.currentPlaylist.shuffleOrder.size() == playlist.items.size()) {
                            playlist.shuffleOrder = new ArrayList<>(
                                    this.currentPlaylist.shuffleOrder);
                            initialized = true;
                        }
                    }
                }
                if (!initialized) {
                    playlist.reshuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // The mode is stored after the playlists are updated, so the next getShuffleMode returns
        // it.
        SharedPreferences settings = getSharedPreferences("com.torvevio.simo.issaoui.app.ma.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Stores the request, then makes sure storage write permission is granted. If not, it shows a
     * rationale dialog or asks directly, with code as the request code, and
     * onRequestPermissionsResult finishes the request. If granted, code maps to a RingtoneManager
     * type and the request is cleared.
     */
    private void requestSetSound(final int code, int index) {
        this.pendingRequestCode = code;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when OK is pressed, so
                                // the code stored by this call is the one sent.
                                ActivityCompat.requestPermissions(Audio236380.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio236380.this.pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio236380.this.pendingRequestCode = -1;
                                Audio236380.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio236380.this.pendingRequestCode = -1;
                        Audio236380.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        } else {
            // Codes other than 1, 2 and 3 set nothing, but the pending request is still cleared.
            switch (code) {
                case 1:
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Creates the adapter the first time and only swaps the playlist later, so the same adapter
     * instance persists. It then scrolls to the row saved by savePosition, defaulting to 0.
     */
    private void setupList() {

        if (this.recyclerView != null) {

            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.currentPlaylist);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.currentPlaylist);
                }
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int index = settings.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }
            // A pending refresh plays the first track only when the service is stopped, or paused
            // on a different playlist. It is cleared either way once the service is known.
            if (this.pendingRefresh && this.currentPlaylist != null && this.audioService != null) {
                Playlist audioPlaylist = this.audioService.getPlaylist();
                boolean samePlaylist = this.currentPlaylist.matches(audioPlaylist);
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                this.pendingRefresh = false;
            }
        }
    }

    /**
     * Hands playlist to the service while keeping the service's current track selected. The
     * current playlist is compared with the service's field by field. If they differ and the
     * service's playlist does not match the new one, nothing is handed over. If the service has no
     * playlist, the new one is set directly.
     */
    private void syncPlaylistWithService(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                Playlist current = this.currentPlaylist;
                boolean same;
                if (current == servicePlaylist) {
                    same = true;
                } else if (current != null) {
                    same = ObjectUtils.equal(servicePlaylist.id, current.id)
                            && ObjectUtils.equal(servicePlaylist.name, current.name)
                            && ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
                            && ObjectUtils.equal(servicePlaylist.folder, current.folder)
                            && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            && ObjectUtils.equal(servicePlaylist.expandTrigger, current.expandTrigger)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtils.equal(servicePlaylist.source, current.source)
                            && ObjectUtils.equal(servicePlaylist.items, current.items)
                            && ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);
                } else {
                    same = false;
                }
                if (!same) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's current index is trusted only if it names the item the service
                    // reports as current. Otherwise that item is searched for in the new list,
                    // first with equals and then by a case-insensitive URI match. Example: the
                    // item is at 5 with a URI differing only in case, so the index becomes 5.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.itemAt(index),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (playlist.items != null) {
                                int size = playlist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(playlist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (playlist.items != null && uri != null) {
                                    int size = playlist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(playlist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index that is still -1 leaves the new playlist's current index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist copies the service's playback state before the handover, so its
                // rows show the right status.
                playlist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.playIndex = 0;
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. An empty
     * expander with the id and modes is placed in the manager's static slot, and the intent names
     * the arrays and the output file, with SAVE_AFTER_EXPANDING true. The result arrives as
     * PLAYLIST_EXPANDED, and the progress indicator is shown meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.torvevio.simo.issaoui.app.ma.Audio236380.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio236380_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio236380/playlist_719277_408968_236380";
        expander.expandTrigger = Playlist.ExpandTrigger.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio236380_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.torvevio.simo.issaoui.app.ma.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio236380_track_files);
        intent.putExtra("com.torvevio.simo.issaoui.app.ma.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio236380_track_titles);
        intent.putExtra("com.torvevio.simo.issaoui.app.ma.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio236380_track_descriptions);
        intent.putExtra("com.torvevio.simo.issaoui.app.ma.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio236380_track_types);
        intent.putExtra("com.torvevio.simo.issaoui.app.ma.PlaylistManager.extra.FILENAME",
                "Audio236380_playlist.json");
        intent.putExtra("com.torvevio.simo.issaoui.app.ma.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startProgress();
    }

    /**
     * Expands the refresh item's action view if the menu exists. Otherwise the request is recorded
     * for onCreateOptionsMenu.
     */
    private void startProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Maps a broadcast's state name to the enum. A missing or unknown name gives null, so
     * AudioServiceReceiver can drop the broadcast instead of throwing. valueOf is case-sensitive.
     */
    private static AudioService.PlaybackState parsePlaybackState(String state) {
        if (state == null) {
            return null;
        }
        try {
            return AudioService.PlaybackState.valueOf(state);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Collapses the action view if there is one, and also drops any progress request still waiting
     * for the menu.
     */
    private void stopProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torvevio.simo.issaoui.app.ma.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.torvevio.simo.issaoui.app.ma.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the cache service's broadcasts. LOADED runs the cache pass again, and DOWNLOADED
     * with AUTOPLAY plays the finished track.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torvevio.simo.issaoui.app.ma.AudioCache.broadcast.LOADED".equals(action)) {
                // The index is read now, so the check in onServiceConnected saw it empty
                updateCache();
            } else if ("com.torvevio.simo.issaoui.app.ma.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && intent.getBooleanExtra("com.torvevio.simo.issaoui.app.ma.extra.AUTOPLAY", false)
                    && currentPlaylist != null) {
                // The first row whose URI equals the downloaded one exactly, with case counting,
                // is played. A URI not in this playlist does nothing.
                String uri = intent.getStringExtra("com.torvevio.simo.issaoui.app.ma.extra.FROM_URI");
                for (int i = 0; i < currentPlaylist.size(); i++) {
                    if (uri != null && uri.equals(currentPlaylist.itemAt(i).uri)) {
                        playTrack(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED replace the current playlist
     * with the manager's static one. NOT_LOADED falls back to expanding from the resources. An
     * ERROR with the ERROR_EXPANDING status closes the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torvevio.simo.issaoui.app.ma.Audio236380.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before currentPlaylist is replaced, so it asks whether the service had
                // no playlist or held the old version of this one.
                boolean playlistWasPlaying = Audio236380.this.audioService != null
                        && (Audio236380.this.audioService.getPlaylist() == null
                        || Audio236380.this.audioService.getPlaylist()
                        .matches(Audio236380.this.currentPlaylist));
                Playlist.RepeatMode repeatMode = Audio236380.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio236380.this.getShuffleMode();
                Playlist playlist = Audio236380_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio236380.this.currentPlaylist = playlist;
                    // The loaded file may carry older modes, so the stored shuffle and repeat
                    // modes override it.
                    Audio236380.this.currentPlaylist.repeatMode = repeatMode;
                    Audio236380.this.currentPlaylist.shuffleMode = shuffleMode;
                    Audio236380.this.syncPlaylistWithService(Audio236380.this.currentPlaylist);
                    Audio236380.this.setupList();
                    Audio236380.this.updateShuffleIndicator(Audio236380.this.getShuffleMode());
                    Audio236380.this.updateRepeatIndicator(Audio236380.this.getRepeatMode());
                    // The freshly loaded playlist is saved back through the manager, which stores
                    // the current modes with it.
                    Audio236380.this.savePlaylist();
                    // The playlist is handed over again only when the service was on this playlist
                    // or had none, so another activity's playback is not replaced.
                    if (playlistWasPlaying) {
                        Audio236380.this.audioService.setPlaylist(Audio236380.this.currentPlaylist);
                        Audio236380.this.audioService.playIndex = 0;
                    }
                    Audio236380.this.updateSeekBar();
                    //Start blinking
                    if (Audio236380.this.audioService != null
                            && Audio236380.this.isPlaylistPlaying()
                            && Audio236380.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        // If the service is paused on this playlist, the elapsed-time label starts
                        // blinking now that the bar has been refreshed.
                        BlinkTimer timer = Audio236380.this.blinkTimer;
                        if (timer != null && !timer.running) {
                            timer.handler.postDelayed(timer.blinkRunnable, timer.intervalMillis);
                            timer.running = true;
                        }
                    }
                }
            } else if ("com.torvevio.simo.issaoui.app.ma.Audio236380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file means building the playlist from the resource arrays
                // instead.
                Audio236380.this.expandPlaylist();
            } else if ("com.torvevio.simo.issaoui.app.ma.Audio236380.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistWasPlaying = Audio236380.this.audioService != null
                        && (Audio236380.this.audioService.getPlaylist() == null
                        || Audio236380.this.audioService.getPlaylist()
                        .matches(Audio236380.this.currentPlaylist));
                Playlist.RepeatMode repeatMode = Audio236380.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio236380.this.getShuffleMode();
                Playlist playlist = Audio236380_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio236380.this.currentPlaylist = playlist;
                    Audio236380.this.currentPlaylist.repeatMode = repeatMode;
                    Audio236380.this.currentPlaylist.shuffleMode = shuffleMode;
                    Audio236380.this.syncPlaylistWithService(Audio236380.this.currentPlaylist);
                    Audio236380.this.setupList();
                    Audio236380.this.updateShuffleIndicator(Audio236380.this.getShuffleMode());
                    Audio236380.this.updateRepeatIndicator(Audio236380.this.getRepeatMode());
                    if (playlistWasPlaying) {
                        Audio236380.this.audioService.setPlaylist(Audio236380.this.currentPlaylist);
                        Audio236380.this.audioService.playIndex = 0;
                    }
                }
                // Progress is closed whether or not the manager delivered a playlist.
                Audio236380.this.stopProgress();
            } else if ("com.torvevio.simo.issaoui.app.ma.Audio236380.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.torvevio.simo.issaoui.app.ma.Audio236380.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name. Unknown names are caught and ignored, and
                // ERROR_EXPANDING is the only status acted on.
                String statusName = intent.getStringExtra("com.torvevio.simo.issaoui.app.ma.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistManagerStatus status;
                    try {
                        status = PlaylistManagerStatus.valueOf(statusName);
                    } catch (IllegalArgumentException e) {
                        status = null;
                    }
                    if (status != null) {
                        switch (status) {
                            case ERROR_EXPANDING:
                                Audio236380.this.stopProgress();
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache index with the disk and with playback for every
     * item in the playlist. It returns whether any record changed, and onPostExecute redraws the
     * list only in that case and only if the task was not cancelled.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
        Audio236380 owner;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            // Nothing is checked until both a playlist and the cache service are available. The
            // result is then false.
            if (this.owner.currentPlaylist != null && this.owner.cacheService != null) {
                String state = Environment.getExternalStorageState();
                // A read-only mount counts as available, since the pass only tests whether files
                // exist.
                boolean extStorage = Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                // Queued downloads start only when NetworkUtils.canDownload allows it.
                boolean download = NetworkUtils.canDownload();
                if (this.owner.audioService != null) {
                    boolean playlistIsPlaying = this.owner.currentPlaylist.matches(this.owner.audioService.getPlaylist());
                    // When another playlist is playing, the current item is AudioItem.empty(). The
                    // status block for the current item below runs only when this playlist is
                    // playing.
                    AudioItem currentAudio = playlistIsPlaying ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audio = this.owner.currentPlaylist.itemAt(i);
                        if (audio != null) {
                            String key = audio.uri;
                            // Items are compared on AudioItem.keyOf of their URIs, ignoring case,
                            // and a null URI on either side means no match.
                            boolean isCurrentAudio = currentAudio != null
                                    && audio.uri != null
                                    && currentAudio.uri != null
                                    && AudioItem.keyOf(audio.uri)
                                    .equalsIgnoreCase(AudioItem.keyOf(currentAudio.uri));
                            // In case the file got deleted outside the app, make sure the item
                            // is marked as not downloaded
                            if (this.owner.cacheService.hasItem(key)) {
                                // A record marked downloaded whose file is missing, or whose
                                // storage is unmounted, is reset to not downloaded.
                                CacheItem item = this.owner.cacheService.getItem(key);
                                if (item.downloaded) {
                                    boolean exists = extStorage
                                            && this.owner.cacheCheck(key);
                                    if (!exists) {
                                        this.owner.cacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.DownloadStatus status = item.status;
                                // QUEUED items that are downloadable and not live start
                                // downloading. Otherwise, a PLAYING or STREAMING status on
                                // anything other than the current item is reset to STOPPED.
                                // Example: track 2 was streaming and the user switched to track 4,
                                // so track 2 becomes STOPPED.
                                if (download && status == CacheItem.DownloadStatus.QUEUED) {
                                    if (audio.isDownloadable()) {
                                        if (!audio.trackType.isLive()) {
                                            this.owner.cacheService.download(
                                                    audio.uri, false, false);
                                        }
                                    }
                                } else {
                                    if (status == CacheItem.DownloadStatus.PLAYING ||
                                            status == CacheItem.DownloadStatus.STREAMING) {
                                        if (!playlistIsPlaying || !isCurrentAudio) {
                                            this.owner.cacheService.setStatus(key,
                                                    CacheItem.DownloadStatus.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            /*
                            If this item is the current audio item and the service is playing or paused, make sure
                            the download status is set to PLAYING, STREAMING or PAUSED.
                             */
                            if (playlistIsPlaying && isCurrentAudio) {
                                // STREAMING or PLAYING is chosen according to the service's
                                // isStreaming, and a paused service gives PAUSED. Each of these
                                // writes counts as a change, even if the status was already the
                                // same.
                                if (this.owner.audioService.isPlaying()) {
                                    CacheItem.DownloadStatus status =
                                            this.owner.audioService.isStreaming()
                                                    ? CacheItem.DownloadStatus.STREAMING
                                                    : CacheItem.DownloadStatus.PLAYING;
                                    this.owner.cacheService.setStatus(key, status);
                                    changed = true;
                                } else if (this.owner.audioService.isPaused()) {
                                    this.owner.cacheService.setStatus(key, CacheItem.DownloadStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the downloaded flags are checked, so no
                    // status is corrected and no download is started.
                    int count = this.owner.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audio = this.owner.currentPlaylist.itemAt(i);
                        if (audio != null) {
                            String key = audio.uri;
                            if (this.owner.cacheService.hasItem(key)) {
                                CacheItem item = this.owner.cacheService.getItem(key);
                                if (item.downloaded) {
                                    boolean exists = extStorage
                                            && this.owner.cacheCheck(key);
                                    if (!exists) {
                                        this.owner.cacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list is redrawn on the UI thread after the pass, so rows show the corrected
            // statuses.
            if (!isCancelled() && changed) {
                if (this.owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Updates the player bar from the playback service's broadcasts. Every broadcast is ignored
     * unless the service holds this activity's playlist, so another activity's playback does not
     * move this bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio236380.this.isPlaylistPlaying()) {
                if ("com.torvevio.simo.issaoui.app.ma.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.torvevio.simo.issaoui.app.ma.extra.STATE");
                    AudioService.PlaybackState playbackState = parsePlaybackState(state);
                    // An unknown or missing state name drops the broadcast before the list is
                    // redrawn.
                    if (playbackState == null) {
                        return;
                    }
                    BlinkTimer timer = Audio236380.this.blinkTimer;
                    switch (playbackState) {
                        // Preparing shows the service's title and the pause button, stops the
                        // blink with the label forced visible, and resets the bar to 0:00.
                        case Preparing:
                            if (Audio236380.this.audioService != null) {
                                Audio236380.this.setTitleText(Audio236380.this.audioService.getTitle());
                            }
                            Audio236380.this.updatePlayPauseButtons(true);
                            if (timer != null && Audio236380.this.currentTimeView != null) {
                                timer.handler.removeCallbacks(timer.blinkRunnable);
                                timer.running = false;
                                Audio236380.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio236380.this.seekBar != null) {
                                Audio236380.this.seekBar.setProgress(0);
                            }
                            Audio236380.this.setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the bar, shows the play button and stops the blink. The
                        // title is blanked unless it already shows the no_track text.
                        case Stopped:
                            if (Audio236380.this.seekBar == null) {
                                Audio236380.this.seekBar = Audio236380.this.findViewById(R.id.seekbar);
                            }
                            if (Audio236380.this.seekBar != null) {
                                Audio236380.this.seekBar.setProgress(0);
                            }
                            Audio236380.this.setCurrentTimeText("0:00");
                            Audio236380.this.updatePlayPauseButtons(false);
                            if (timer != null && Audio236380.this.currentTimeView != null) {
                                timer.handler.removeCallbacks(timer.blinkRunnable);
                                timer.running = false;
                                Audio236380.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio236380.this.statusText != null
                                    && !Audio236380.this.statusText.equals(Audio236380.this.getString(R.string.no_track))) {
                                Audio236380.this.setTitleText("");
                            }
                            break;
                        // Playing calls updateSeekBar, which sets the range and restarts the
                        // one-second polling. The blink is stopped.
                        case Playing:
                            Audio236380.this.updateSeekBar();
                            Audio236380.this.updatePlayPauseButtons(true);
                            if (timer != null && Audio236380.this.currentTimeView != null) {
                                timer.handler.removeCallbacks(timer.blinkRunnable);
                                timer.running = false;
                                Audio236380.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows the play button and starts the blink unless it is already
                        // running.
                        case Paused:
                            Audio236380.this.updatePlayPauseButtons(false);
                            if (timer != null) {
                                if (!timer.running) {
                                    timer.handler.postDelayed(timer.blinkRunnable, timer.intervalMillis);
                                    timer.running = true;
                                }
                            }
                            break;
                    }
                    // The list is redrawn after every state change so row indicators follow the
                    // playback state.
                    RecyclerView.Adapter adapter = Audio236380.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.torvevio.simo.issaoui.app.ma.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio236380.this.seekBar != null) {
                        // The position defaults to 0 when the extra is missing. The change is
                        // skipped while the seek bar reference is null, for example after onStop.
                        int position = intent.getIntExtra("com.torvevio.simo.issaoui.app.ma.extra.SEEK_POSITION", 0);
                        Audio236380.this.seekBar.setProgress(position);
                        Audio236380.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.torvevio.simo.issaoui.app.ma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track string. While the service is stopped, the
                    // title is instead blanked unless it already shows no_track, which matches the
                    // Stopped handling above.
                    String text = intent.getStringExtra("com.torvevio.simo.issaoui.app.ma.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (Audio236380.this.statusText != null
                                && !Audio236380.this.statusText.equals(Audio236380.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    Audio236380.this.setTitleText(text);
                } else if ("com.torvevio.simo.issaoui.app.ma.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.torvevio.simo.issaoui.app.ma.broadcast.ERROR".equals(action)) {
                    // The service's error message replaces the title. A null message leaves the
                    // title as it is.
                    String message = intent.getStringExtra("com.torvevio.simo.issaoui.app.ma.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Audio236380.this.setTitleText(message);
                    }
                }
            }

        }
    }
}
