/*
 * Tests the playlist in two ways. Integration tests launch the screen through Host and check the
 * rows shown, the JSON file and the status the playlist manager records, for first launch,
 * relaunch, stale or corrupt files, refresh, and the manager's SAVE, LOAD and CANCEL actions. Unit
 * tests build Playlist objects directly with saved and three and step them with advance and
 * previous to pin down the repeat and shuffle order rules. setUp clears the manager's static
 * current playlist so one test's playlist cannot leak into the next. The file helpers write the
 * same file the manager reads, then patch its created time to control its age.
 */
package com.torvevio.simo.issaoui.app.ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The playlist as the app runs it (launch, saved playlist, refresh, the manager's actions)
 * and the play-order rules that previous / next / repeat / shuffle rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The same file name that Host.launchWith writes and the screen loads.
     */
    private static final String FILE = "Audio236380_playlist.json";
    private static final String ID = "Audio236380/playlist_719277_408968_236380";
    private static final String MANAGER = "com.torvevio.simo.issaoui.app.ma.Audio236380.PlaylistManager.";
    private static final String EXTRA = "com.torvevio.simo.issaoui.app.ma.PlaylistManager.extra.";
    /**
     * The resource tracks in the order the list shows them on a fresh launch.
     */
    private static final List<String> TONES = Arrays.asList("Morning Tone", "Evening Tone", "Night Tone");

    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        // The manager's current playlist is static and outlives each test's Host, so it is reset
        // before every test.
        Audio236380_PlaylistManager.setCurrentPlaylist(null);
    }

    /** The titles the list's rows show. */
    private List<String> rows(Audio236380 a) {
        // Only laid-out children are counted, so this reads the rows that host.list has just laid
        // out.
        RecyclerView list = host.list(a);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private static Playlist saved(String... titles) {
        // Every item points at the same file; only the titles differ, and the two remaining arrays
        // are passed empty.
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(ID, "Saved");
        String[] files = new String[titles.length];
        Arrays.fill(files, "Audio236380/night_tone.wav");
        e.setTracks(files, titles, new String[0], new String[0]);
        return e.build();
    }

    /** Writes the playlist file, created ageMillis ago, as the manager would have saved it. */
    private void writeFile(Playlist p, long ageMillis) throws Exception {
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(FILE, Context.MODE_PRIVATE))) {
            new Playlist.PlaylistFile(p).write(out);
        }
        // The file is written as the manager writes it, then read back as JSON and rewritten with
        // created set ageMillis before now; with age 0 it counts as just saved.
        JSONObject json = new JSONObject(read());
        json.put("created", System.currentTimeMillis() - ageMillis);
        write(json.toString());
    }

    private void write(String text) throws IOException {
        try (FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private String read() throws IOException {
        return new String(Files.readAllBytes(host.app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8);
    }

    /** What the screen's savePosition leaves behind: later launches go through the manager. */
    private void markSaved() {
        // The Stopped preference is what makes a later launch load through the manager instead of
        // listing the resources directly.
        host.app.getSharedPreferences("Audio236380", Context.MODE_PRIVATE).edit().putString("playerState", "Stopped").commit();
    }

    private PlaylistManagerStatus status() {
        return Audio236380_PlaylistManager.readStatus(host.app);
    }

    @Test
    public void firstLaunchListsTheResourceTracks() {
        // With no saved state, the first launch lists the resource tracks directly and writes no
        // playlist file; uris are relative to the Audio236380 folder.
        Audio236380 a = host.launch();
        assertEquals(TONES, rows(a));
        assertFalse(Playlist.hasSaved(a));
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
        assertEquals("Audio236380", adapter.playlist.folder);
        assertEquals("morning_tone.wav", adapter.playlist.itemAt(0).uri);
    }

    @Test
    public void afterSavePositionTheManagerBuildsSavesAndReloadsThePlaylist() throws Exception {
        // Leaving the first launch saves the position, so the relaunch goes through the manager
        // and finds no file yet.
        host.launch();
        Audio236380 a = host.relaunch();
        // No file yet: LOAD -> NOT_FOUND -> EXPAND, saved.
        assertTrue(Playlist.hasSaved(a));
        assertEquals(TONES, rows(a));
        assertEquals(PlaylistManagerStatus.SAVED, status());
        assertTrue(read().contains("Evening Tone"));

        // With a file 60000 ms old, the next launch shows its two titles instead of the resources.
        host.controller.pause().stop().destroy();
        host.run();
        writeFile(saved("Kept A", "Kept B"), 60000);
        assertEquals(Arrays.asList("Kept A", "Kept B"), rows(host.launch()));
    }

    @Test
    public void aStaleOrCorruptFileIsRebuiltFromTheResources() throws Exception {
        markSaved();
        // A file 25 hours old is rebuilt from the resources, while the 60000 ms file in the
        // previous test was kept, so the age limit lies between the two.
        writeFile(saved("Old"), 25 * 60 * 60 * 1000L);
        assertEquals(TONES, rows(host.launch()));
        assertEquals(PlaylistManagerStatus.SAVED, status());
        assertTrue(read().contains("Night Tone"));

        host.controller.pause().stop().destroy();
        host.run();
        // Truncated JSON cannot be parsed, and the manager rebuilds and saves the resource tracks
        // just as it does for a stale file.
        write("{\"created\": 1, \"items\": [tru");
        assertEquals(TONES, rows(host.launch()));
        assertEquals(PlaylistManagerStatus.SAVED, status());
        assertTrue(read().contains("Morning Tone"));
    }

    @Test
    public void refreshRebuildsAndSavesTheList() throws Exception {
        markSaved();
        writeFile(saved("Kept"), 0);
        Audio236380 a = host.launch();
        assertEquals(Arrays.asList("Kept"), rows(a));

        MenuItem refresh = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // clickMenuItem only starts the expansion; the progress view stays expanded until run
        // delivers the manager's work and its result.
        shadowOf(a).clickMenuItem(R.id.refresh);
        assertTrue("progress shows while expanding", refresh.isActionViewExpanded());
        host.run();
        assertFalse("progress ends with PLAYLIST_EXPANDED", refresh.isActionViewExpanded());
        assertEquals(TONES, rows(a));
        assertEquals(PlaylistManagerStatus.SAVED, status());
        // The rebuilt file holds the three resource tracks in its items array.
        assertEquals(3, new JSONObject(read()).getJSONArray("items").length());
    }

    @Test
    public void managerSavesLoadsAndCancels() {
        // Shuffle order, repeat mode, shuffle mode and current index are all set, so the SAVE and
        // LOAD round trip has to keep every one of them.
        Playlist p = saved("One", "Two", "Three");
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(1);
        Audio236380_PlaylistManager.setCurrentPlaylist(p);
        host.app.startService(new Intent(MANAGER + "action.SAVE", null, host.app, Audio236380_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE));
        host.run();
        assertEquals(PlaylistManagerStatus.SAVED, status());

        Audio236380_PlaylistManager.setCurrentPlaylist(null);
        Intent load = new Intent(MANAGER + "action.LOAD", null, host.app, Audio236380_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
        host.app.startService(load);
        host.run();
        Playlist loaded = Audio236380_PlaylistManager.getCurrentPlaylist();
        // LOAD sets a new Playlist object that matches p, not p itself.
        assertTrue(loaded != p && loaded.matches(p));
        assertEquals(p.items, loaded.items);
        assertEquals(p.shuffleOrder, loaded.shuffleOrder);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);

        // A CANCEL arrives while a LOAD waits in the queue: the LOAD ends cancelled, nothing loaded.
        Audio236380_PlaylistManager.setCurrentPlaylist(null);
        // Both commands reach the service before its worker looper is idled, so the LOAD is still
        // queued when CANCEL arrives; idle then runs the queue.
        ServiceController<?> manager = host.service(Audio236380_PlaylistManager.class);
        manager.withIntent(load).startCommand(0, 100);
        manager.withIntent(new Intent(MANAGER + "action.CANCEL")).startCommand(0, 101);
        host.idle(manager.get());
        assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, status());
        assertNull(Audio236380_PlaylistManager.getCurrentPlaylist());
        // The cancellation is also broadcast, as the last ERROR intent carrying the status
        // CANCELLED_LOADING.
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(MANAGER + "broadcast.ERROR", last.getAction());
        assertEquals("CANCELLED_LOADING", last.getStringExtra(EXTRA + "STATUS"));
    }

    private static Playlist three(Playlist.RepeatMode repeat) {
        Playlist p = saved("A", "B", "C");
        p.repeatMode = repeat;
        return p;
    }

    @Test
    public void advanceFollowsRepeatMode() {
        // With OFF, the first advance lands on index 0; a COMPLETED at the last index returns
        // false and stays at 2, but MANUAL wraps to 0.
        Playlist off = three(Playlist.RepeatMode.OFF);
        assertTrue(off.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        assertFalse(off.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, off.getCurrentIndex());
        assertTrue(off.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());

        // ALL_TRACKS turns a completion at the last index into a wrap to 0.
        Playlist all = three(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());

        // ONE_TRACK repeats the current index on completion, but a MANUAL advance still moves on,
        // here from 1 to 2.
        Playlist one = three(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        assertTrue(one.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());

        // An empty playlist has nowhere to go, so both advance and previous return false.
        Playlist empty = new Playlist();
        assertFalse(empty.advance(Playlist.AdvanceReason.MANUAL));
        assertFalse(empty.previous());
    }

    @Test
    public void shuffleAndPreviousFollowThePlayOrder() {
        // previous on a fresh playlist goes to the last index, 2.
        Playlist p = three(Playlist.RepeatMode.OFF);
        p.previous();
        assertEquals(2, p.getCurrentIndex());

        p = three(Playlist.RepeatMode.OFF);
        // In shuffle mode advance follows shuffleOrder, so the completions visit 2, 0, 1 and then
        // stop, since repeat is OFF.
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        List<Integer> visited = new ArrayList<>();
        while (p.advance(Playlist.AdvanceReason.COMPLETED)) {
            visited.add(p.getCurrentIndex());
        }
        assertEquals(Arrays.asList(2, 0, 1), visited);
        // Index 2 is first in the order 2, 0, 1, so previous wraps to the last entry in the order,
        // index 1.
        p.setCurrentIndex(2);
        assertTrue(p.previous());
        assertEquals(1, p.getCurrentIndex());

        // A playlist saved in sequence and switched to shuffle gets an order that fits its items.
        p = saved("A", "B", "C", "D", "E");
        // The order is emptied to match a playlist saved in sequence; advancing then visits every
        // index from 0 to 4.
        p.shuffleOrder.clear();
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        HashSet<Integer> seen = new HashSet<>();
        while (p.advance(Playlist.AdvanceReason.COMPLETED)) {
            seen.add(p.getCurrentIndex());
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4)), seen);
    }
}
