/*
 * Runs the cache through the real screen, AudioCacheService and FileDownloader under Robolectric,
 * with a JDK HttpServer on loopback serving three paths. Setup starts the server, builds a
 * playlist of its URLs and launches the screen through Host. Each test then acts through a row's
 * context menu or a started intent and checks the service's status, the files on disk and the
 * broadcasts the app sent. Restart tests make a second Host, which gives a new screen and a new
 * service that must read back the saved index.
 */
package com.torvevio.simo.issaoui.app.ma;

import static com.torvevio.simo.issaoui.app.ma.CacheItem.DownloadStatus.CANCELLED;
import static com.torvevio.simo.issaoui.app.ma.CacheItem.DownloadStatus.DOWNLOADED;
import static com.torvevio.simo.issaoui.app.ma.CacheItem.DownloadStatus.DOWNLOADING;
import static com.torvevio.simo.issaoui.app.ma.CacheItem.DownloadStatus.ERROR;
import static com.torvevio.simo.issaoui.app.ma.CacheItem.DownloadStatus.READY;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Offline copies (download, cancel, delete from the context menu; AudioCacheService's DOWNLOAD)
 * and the cache index (Audio236380_cache.dat), against a server on loopback. The screen's saved
 * playlist holds three URL tracks: 0 a song, 1 a slow stream, 2 an HTML page.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefixes of the cache's extra and broadcast names; tests append the suffix, for example
     * BROADCAST + "DELETED".
     */
    private static final String EXTRA = "com.torvevio.simo.issaoui.app.ma.extra.";
    private static final String BROADCAST = "com.torvevio.simo.issaoui.app.ma.AudioCache.broadcast.";

    private HttpServer server;
    /**
     * A cached pool lets the slow handler sleep on its own thread without blocking the other
     * paths.
     */
    private final ExecutorService serverThreads = Executors.newCachedThreadPool();
    /**
     * Counts requests to /song.mp3, so a test can prove that a copy was reused without touching
     * the network.
     */
    private final AtomicInteger songHits = new AtomicInteger();
    /**
     * Volatile because the handler reads it on a server thread while a test changes it on the test
     * thread.
     */
    private volatile String songBody = "song v1";
    private String song;
    private String slow;
    private String page;
    private Host host;
    private Audio236380 screen;
    private AudioCacheService cache;

    @Before
    public void launchWithUrlTracks() throws IOException {
        // Port 0 lets the system pick a free port, which is read back from getAddress to build the
        // base URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(serverThreads);
        server.createContext("/song.mp3", exchange -> {
            songHits.incrementAndGet();
            reply(exchange, "audio/mpeg", songBody);
        });
        // Served as text/html so the downloader has a reason to refuse it.
        server.createContext("/page.mp3", exchange -> reply(exchange, "text/html; charset=utf-8", "<html/>"));
        // Sends 500 chunks of 1 KB with 20 ms pauses, about 10 s in all, with no declared length,
        // long enough to cancel mid-download.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 500; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the downloader hung up
            }
        });
        server.start();
        String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort();
        song = base + "/song.mp3";
        slow = base + "/slow.mp3";
        page = base + "/page.mp3";

        Playlist playlist = new Playlist();
        playlist.playlistId = "Audio236380/playlist_719277_408968_236380";
        playlist.items.add(new AudioItem("Song", song, "", AudioItem.TrackType.AUDIO));
        playlist.items.add(new AudioItem("Slow", slow, "", AudioItem.TrackType.AUDIO));
        playlist.items.add(new AudioItem("Page", page, "", AudioItem.TrackType.AUDIO));
        host = new Host();
        screen = host.launchWith(playlist);
        // The same service instance the screen is bound to, so tests read its state directly.
        cache = host.get(AudioCacheService.class);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
        serverThreads.shutdownNow();
    }

    @Test
    public void downloadWritesTheCopyIntoTheCacheDirectoryAndDeleteRemovesIt() throws IOException {
        host.contextMenu(screen, 0, R.string.audio_context_menu_download);
        // The copy must land in the app's external cache/audio folder.
        File copy = new File(cache.getPath(song));
        assertEquals(new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.torvevio.simo.issaoui.app.ma/cache/audio"), copy.getParentFile());
        assertEquals("song v1", read(copy));
        assertEquals(DOWNLOADED, cache.getStatus(song));
        assertTrue(cache.isCached(song));

        host.contextMenu(screen, 0, R.string.audio_context_menu_delete);
        assertFalse(copy.exists());
        assertFalse(cache.isCached(song));
        assertEquals(READY, cache.getStatus(song));
        // DELETED carries the removed file's path in TO_PATH.
        assertEquals(copy.getPath(), last(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void cancelDuringASlowDownloadEndsCancelledAndLeavesNoFile() throws InterruptedException {
        // The download is picked but run by hand, so the test can act while it is running
        host.pick(screen, 1, R.string.audio_context_menu_download);
        // The pick only queues a FileDownloader start; it is delivered here by hand with start id
        // 1.
        Intent download = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        host.service(FileDownloader.class).withIntent(download).startCommand(0, 1);
        // Polls for up to 500 × 10 ms = 5 s, idling the main looper each time so status changes
        // posted there take effect.
        for (int i = 0; i < 500 && cache.getStatus(slow) != DOWNLOADING; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(DOWNLOADING, cache.getStatus(slow));

        host.contextMenu(screen, 1, R.string.audio_context_menu_cancel_download);
        assertEquals(CANCELLED, cache.getStatus(slow));
        // Neither the final file nor its ".part" partial may remain after the cancel.
        assertFalse(new File(cache.getPath(slow)).exists());
        assertFalse(new File(cache.getPath(slow) + ".part").exists());
    }

    @Test
    public void cacheIndexIsSavedOnSaveCacheAndReadBackWhenTheScreenBindsAgain() {
        host.contextMenu(screen, 0, R.string.audio_context_menu_download);
        // SAVE_CACHE names the index file; the SAVED broadcast echoes that name, and the file must
        // appear in the app's private files.
        host.app.startService(new Intent("com.torvevio.simo.issaoui.app.ma.AudioCache.action.SAVE_CACHE", null,
                host.app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "Audio236380_cache.dat"));
        host.run();
        assertEquals("Audio236380_cache.dat", last(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.app.getFileStreamPath("Audio236380_cache.dat").exists());

        // The screen goes, the process restarts: a new cache service, bound by the new screen
        host.controller.pause().stop().destroy();
        host.run();
        Host restarted = new Host();
        restarted.launch();
        AudioCacheService fresh = restarted.get(AudioCacheService.class);
        // A different instance proves the state came back from the saved index and not from
        // memory.
        assertNotSame(cache, fresh);
        assertEquals("Audio236380_cache.dat", fresh.loadedFilename);
        assertTrue(fresh.isCached(song));
        assertEquals(DOWNLOADED, fresh.getStatus(song));
        assertEquals(cache.getPath(song), fresh.getPath(song));
    }

    @Test
    public void aLoadOfTheIndexAskedForWhileItIsSavedReadsWhatTheSaveWrote() {
        host.contextMenu(screen, 0, R.string.audio_context_menu_download);
        ServiceController<?> service = host.service(AudioCacheService.class);
        // Distinct start ids 90 and 91 keep both commands alive in the same service.
        service.withIntent(new Intent("com.torvevio.simo.issaoui.app.ma.AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", "Audio236380_cache.dat")).startCommand(0, 90);
        service.withIntent(new Intent("com.torvevio.simo.issaoui.app.ma.AudioCache.action.LOAD_CACHE")
                .putExtra(EXTRA + "FILENAME", "Audio236380_cache.dat")).startCommand(0, 91);
        // The saver is the slower of the two: it runs after anything else that was started
        Intent saver = shadowOf(host.app).getNextStartedService();
        host.run();
        host.app.startService(saver);
        host.run();
        // After both have run, the LOADED result must still count the song as cached.
        assertEquals("Audio236380_cache.dat", last(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isCached(song));
    }

    @Test
    public void aCopyDeletedOutsideTheAppIsMarkedNotDownloadedWhenTheScreenComesBack() {
        host.contextMenu(screen, 0, R.string.audio_context_menu_download);
        // The copy is removed without telling the cache; bringing the screen back through stop and
        // restart must clear its cached mark.
        assertTrue(new File(cache.getPath(song)).delete());
        host.controller.pause().stop();
        host.controller.restart().resume();
        host.run();
        assertFalse(cache.isCached(song));
    }

    @Test
    public void aCopyDeletedWhileTheAppWasGoneIsNotDownloadedOnTheNextStart() {
        host.contextMenu(screen, 0, R.string.audio_context_menu_download);
        File copy = new File(cache.getPath(song));
        host.controller.pause().stop().destroy();
        // The service is destroyed too, so the next launch builds one that reads the index while
        // the copy is missing.
        host.service(AudioCacheService.class).destroy();
        host.run();
        assertTrue(copy.delete());
        Host restarted = new Host();
        restarted.launch();
        AudioCacheService fresh = restarted.get(AudioCacheService.class);
        // The record survives and only its cached state is dropped.
        assertTrue(fresh.hasItem(song));
        assertFalse(fresh.isCached(song));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceItsCopyIsIn() {
        host.contextMenu(screen, 0, R.string.audio_context_menu_download_and_play);
        // Play waits for the copy: status DOWNLOADED, then AudioService is playing that uri and
        // the title view shows "Song".
        assertEquals(DOWNLOADED, cache.getStatus(song));
        AudioService player = host.get(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(song, player.getCurrentItem().uri);
        assertEquals("Song", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void aMissingIndexLoadsEmptyAndAnUnreadableOneIsAnError() throws IOException {
        // The launch in launchWithUrlTracks is the first run: no Audio236380_cache.dat yet
        assertEquals("Audio236380_cache.dat", cache.loadedFilename);
        // A missing index still counts as loaded under its name, just with no items.
        assertFalse(cache.hasItem(song));

        host.controller.pause().stop().destroy();
        host.run();
        // Writes a truncated, unreadable index before the next launch; the new service then
        // reports an empty loadedFilename and exactly one ERROR broadcast.
        Files.write(host.app.getFileStreamPath("Audio236380_cache.dat").toPath(), "{items".getBytes(UTF_8));
        Host restarted = new Host();
        restarted.launch();
        assertEquals("", restarted.get(AudioCacheService.class).loadedFilename);
        assertEquals(1, broadcasts(BROADCAST + "ERROR").size());
    }

    @Test
    public void htmlIsRefusedWithAnErrorThatNamesTheTrack() {
        host.contextMenu(screen, 2, R.string.audio_context_menu_download);
        // The refused track ends in ERROR with no file, and its uri is in FILE with the content
        // type named in the message.
        assertEquals(ERROR, cache.getStatus(page));
        assertFalse(new File(cache.getPath(page)).exists());
        Intent error = last(BROADCAST + "ERROR");
        assertEquals(page, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void aCopyIsFetchedAgainOnlyWhenOverwriteIsAsked() throws IOException {
        // A file already at the track's path is taken as the copy, not fetched
        File copy = new File(cache.createPath(song));
        copy.getParentFile().mkdirs();
        Files.write(copy.toPath(), "kept".getBytes(UTF_8));
        host.contextMenu(screen, 0, R.string.audio_context_menu_download);
        assertEquals(DOWNLOADED, cache.getStatus(song));
        // A recorded copy is reused
        host.contextMenu(screen, 0, R.string.audio_context_menu_download);
        // A second request for a recorded copy leaves READY and broadcasts ALREADY_IN_CACHE; zero
        // hits proves that neither request fetched.
        assertEquals(READY, cache.getStatus(song));
        assertEquals(song, last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(0, songHits.get());

        songBody = "song v2";
        // OVERWRITE true forces a fetch: exactly one hit, and the copy now holds the new body.
        host.app.startService(new Intent("com.torvevio.simo.issaoui.app.ma.AudioCache.action.DOWNLOAD", null,
                host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", song).putExtra(EXTRA + "OVERWRITE", true));
        host.run();
        assertEquals(1, songHits.get());
        assertEquals("song v2", read(copy));
        assertEquals(DOWNLOADED, cache.getStatus(song));
    }

    @Test
    public void deletingACopyThatIsAlreadyGoneOnlyResetsTheRecord() {
        host.contextMenu(screen, 0, R.string.audio_context_menu_download);
        assertTrue(new File(cache.getPath(song)).delete());
        // With the file already gone, delete only resets the record to READY and sends no DELETED
        // broadcast.
        host.contextMenu(screen, 0, R.string.audio_context_menu_delete);
        assertFalse(cache.isCached(song));
        assertEquals(READY, cache.getStatus(song));
        assertTrue(broadcasts(BROADCAST + "DELETED").isEmpty());
    }

    private static void reply(HttpExchange exchange, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // Declares the exact length, unlike the slow path's open-ended stream.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // Keeps every broadcast the app sent with this action, in sending order.
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private Intent last(String action) {
        List<Intent> found = broadcasts(action);
        // Fails the test when none was sent, and otherwise returns the latest.
        assertFalse("no broadcast " + action, found.isEmpty());
        return found.get(found.size() - 1);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }
}
