/*
 * Drives the audio screen end to end under Robolectric: each test taps rows, buttons, menu items
 * or the seek bar of the launched activity, lets Host run the main looper and every service that
 * was started, then checks the shared AudioService and the views. The player, the screen and the
 * test all see one AudioService instance, because Host keeps one controller per service class.
 * Host's media provider gives every source the same length, so simulated time maps exactly onto
 * positions and displayed times. Each test gets a fresh Host and screen from the @Before method.
 */
package com.torvevio.simo.issaoui.app.ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Playback through the launched screen: Host plays every source for one minute.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Set again before each test: host runs the app, a holds the screen that launch returns, and
     * service is the player that screen is bound to.
     */
    private Host host;
    private Audio236380 a;
    private AudioService service;

    @Before
    public void launch() {
        host = new Host();
        a = host.launch();
        // Host's constructor already created this service to supply its binder, so get returns
        // that same instance rather than a new one.
        service = host.get(AudioService.class);
    }

    /**
     * findViewHolderForAdapterPosition gives null for rows that are not laid out, so host.list
     * measures and lays out the list first; run then delivers the start intent that the click
     * sends to the service.
     */
    private void tapRow(int index) {
        host.list(a).findViewHolderForAdapterPosition(index).itemView.performClick();
        host.run();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        host.run();
    }

    /**
     * Advancing the main looper's clock moves the shadow players forward and fires due callbacks
     * such as time updates and the pause blink; run afterwards delivers any service starts those
     * callbacks made.
     */
    private void elapse(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void tapPlaysTheRowAndPauseBlinksThenPlayResumes() {
        // Row 1 is Evening Tone; its 60000 ms length shows as 1:00, and the seek bar's max is the
        // length in milliseconds.
        tapRow(1);
        assertTrue(service.isPlaying());
        assertEquals("Evening Tone", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(Host.TRACK_MILLIS, seekBar.getMax());
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));

        // After 5000 ms the label reads 0:05; the progress is in milliseconds, so dividing by 1000
        // gives 5.
        elapse(5000);
        assertEquals("0:05", text(R.id.time_current));
        assertEquals(5, seekBar.getProgress() / 1000);

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // While paused, the current time switches between invisible and visible every 500 ms.
        elapse(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        elapse(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        click(R.id.play);
        assertTrue(service.isPlaying());
        // A range is checked because only keeping the paused position matters here, not the exact
        // millisecond.
        assertTrue("the paused track resumes", service.getPosition() >= 5000 && service.getPosition() < 6000);
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        // 5 s before the pause plus 2 s more gives 0:07, and the blink has stopped, so the label
        // stays visible.
        elapse(2000);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        assertEquals("0:07", text(R.id.time_current));
    }

    @Test
    public void nextPrevAndStopGoThroughTheService() {
        // Starting from row 0, next goes to index 1 and prev comes back to 0, and playback
        // continues through both.
        tapRow(0);
        click(R.id.next);
        assertEquals("Evening Tone", text(R.id.track_title));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        click(R.id.prev);
        assertEquals("Morning Tone", text(R.id.track_title));
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // clickMenuItem only runs the menu handler, so run is needed to deliver the stop to the
        // service.
        shadowOf(a).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(service.isStopped());
        // A stopped service reports -1 as its position, and the screen clears the title and shows
        // 0:00.
        assertEquals(-1, service.getPosition());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void nextAndPrevMoveTheSelectionWhileAnotherPlaylistIsTheServices() {
        // The service is handed a different playlist from the one the list shows, so next and prev
        // only move the activated row; the service stays stopped and keeps that exact object, as
        // the identity check at the end shows.
        Playlist other = new Playlist();
        service.setPlaylist(other);
        click(R.id.next);
        click(R.id.next);
        assertTrue(host.list(a).getChildAt(1).isActivated());
        click(R.id.prev);
        assertTrue(host.list(a).getChildAt(0).isActivated());
        assertTrue(service.isStopped());
        assertTrue(service.getPlaylist() == other);
    }

    @Test
    public void seekBarDragSeeksThePlayer() {
        tapRow(0);
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        // A real drag cannot be simulated, so the listener is called directly with fromUser true
        // and 30000 ms, which the label then shows as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        assertEquals(30000, service.getPosition());
        assertEquals(30000, seekBar.getProgress());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsApplyToTheServicePlaylist() {
        // The shuffle order is random, so it is sorted and compared with 0, 1, 2, which checks
        // that it holds each of the three tracks exactly once.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        List<Integer> order = new ArrayList<>(service.getPlaylist().shuffleOrder);
        Collections.sort(order);
        assertEquals(Arrays.asList(0, 1, 2), order);

        // Each tap moves to the next mode in the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF;
        // the field and the getter agree.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void contextMenuPlaysPausesResetsAndStopsTheRow() {
        // Row 2 is Night Tone; each context menu entry acts on that row through the service.
        host.contextMenu(a, 2, R.string.audio_context_menu_play);
        assertTrue(service.isPlaying());
        assertEquals("Night Tone", text(R.id.track_title));
        elapse(3000);
        host.contextMenu(a, 2, R.string.audio_context_menu_pause);
        assertTrue(service.isPaused());
        host.contextMenu(a, 2, R.string.audio_context_menu_reset_progress);
        assertEquals(0, service.getPosition());
        assertEquals("0:00", text(R.id.time_current));
        host.contextMenu(a, 2, R.string.audio_context_menu_stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void completionAdvancesByRepeatMode() {
        // Row 2 is the last track, so with OFF its completion after TRACK_MILLIS stops playback
        // instead of moving on.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        tapRow(2);
        elapse(Host.TRACK_MILLIS);
        assertTrue("the last track ends the playlist", service.isStopped());

        // With ALL_TRACKS, the completion of the last track wraps around to index 0, Morning Tone.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        tapRow(2);
        elapse(Host.TRACK_MILLIS);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Morning Tone", text(R.id.track_title));

        // With ONE_TRACK, the track completes at 60000 ms and starts over, so after 61000 ms the
        // position is 1000 and the index is still 0.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        elapse(Host.TRACK_MILLIS + 1000);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("the same track starts over", 1000, service.getPosition());
    }

    @Test
    public void unplayableSourceAndPlayerErrorSendError() {
        // A fourth item at index 3 that the service cannot play; the list shows no row for it, so
        // the play intent names the index directly.
        service.getPlaylist().items.add(new AudioItem("Lost Tone", "lost_tone.wav", "", AudioItem.TrackType.AUDIO));
        a.startService(new Intent(service.getPlayAction(), null, a, AudioService.class)
                .putExtra("com.torvevio.simo.issaoui.app.ma.extra.TRACK_INDEX", 3));
        host.run();
        assertTrue(service.isStopped());
        assertTrue(text(R.id.track_title), text(R.id.track_title).startsWith("Cannot play Lost Tone"));
        // The error broadcast must carry the default category, not only the action.
        assertTrue(shadowOf(a.getApplication()).getBroadcastIntents().stream().anyMatch(intent ->
                "com.torvevio.simo.issaoui.app.ma.broadcast.ERROR".equals(intent.getAction())
                        && intent.hasCategory(Intent.CATEGORY_DEFAULT)));

        // The provider is replaced for players created from now on: each reports an error at 1000
        // ms with MEDIA_ERROR_UNKNOWN (1) and MEDIA_ERROR_IO (-1004), which the title shows as
        // error 1, -1004.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0);
            info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return info;
        });
        tapRow(0);
        assertTrue(service.isPlaying());
        elapse(1000);
        assertTrue(service.isStopped());
        assertEquals("Cannot play Morning Tone (MediaPlayer error 1, -1004)", text(R.id.track_title));
    }
}
