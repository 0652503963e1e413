/*
 * Opens track info from row context menus and reads back the dialog's title and status texts for
 * an asset track, a stream and a live stream. A loopback HttpServer started before each test
 * serves /stream, which replies with ICY headers and records the request's Icy-MetaData header,
 * and /7.html, which returns a comma-separated status line; the server is stopped after each test.
 * Tracks aimed at a closed port show what the dialog holds when nothing answers. info closes and
 * drops the dialog after reading it, so the same screen can be asked again.
 */
package com.torvevio.simo.issaoui.app.ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

/**
 * Track info from the context menu of the launched screen, for an asset track (its file's
 * metadata), a stream (its ICY response headers) and a live stream (its SHOUTcast 7.html), each
 * stream served by a loopback server this test starts.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The dialog texts are expected to join their lines with the platform line separator.
     */
    private static final String NL = System.lineSeparator();

    private Host host;
    private HttpServer server;
    private int port;
    /**
     * The server thread writes this and the test thread reads it, hence volatile.
     */
    private volatile String icyMetaData;

    @Before
    public void setUp() throws IOException {
        host = new Host();
        // Port 0 lets the system pick a free loopback port, which is read into port once the
        // server starts; backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/stream", exchange -> {
            // Records the ICY metadata header the client sent, if any.
            icyMetaData = exchange.getRequestHeaders().getFirst("Icy-MetaData");
            exchange.getResponseHeaders().add("icy-genre", "Jazz");
            exchange.getResponseHeaders().add("icy-br", "128");
            // A length of -1 sends headers only, with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.createContext("/7.html", exchange -> {
            // The expected status reads 3 as current listeners, 5 unique, 9 peak, 100 maximum and
            // a 96 kbps bitrate from these fields, and shows Online.
            byte[] page = "<html><body>3,1,9,100,5,96,Song, live</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        port = server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Launches the screen with a saved playlist of the given items, as a later launch finds it.
     */
    private Audio236380 launchWith(AudioItem... items) throws IOException {
        Playlist playlist = new Playlist();
        playlist.folder = "Audio236380";
        for (AudioItem item : items) {
            playlist.items.add(item);
        }
        return host.launchWith(playlist);
    }

    /**
     * Opens track info of a row from its context menu and returns the info dialog's title and
     * status texts (null when hidden); then closes the dialog with OK.
     */
    private String[] info(Audio236380 screen, int position) {
        host.contextMenu(screen, position, R.string.audio_context_menu_track_info);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fails unless the dialog is the track info layout, which holds this scroll view.
        assertNotNull(dialog.findViewById(R.id.scrollview));
        String[] texts = new String[2];
        int[] ids = {R.id.title_text, R.id.shoutcast_text};
        for (int i = 0; i < ids.length; i++) {
            TextView view = dialog.findViewById(ids[i]);
            // A hidden text view reads as null, so callers can tell a hidden status apart from
            // empty text.
            texts[i] = view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
        }
        // OK closes the dialog before it is removed below.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Android prepares a managed dialog on every showDialog, Robolectric only when it creates
        // one: the closed dialog is dropped so the next show prepares it again.
        screen.removeDialog(2);
        host.run();
        return texts;
    }

    private static String status(String online, int current, int unique, int peak, int max, int bitrate) {
        // Builds the expected status with the online word first and then the listener, peak,
        // maximum and bitrate lines; status("Online", 0, 0, 0, 0, 128) is what a stream with only
        // icy-br 128 shows.
        return online + NL + "Listeners: " + current + " (" + unique + " unique)" + NL + "Peak listeners: " + peak
                + NL + "Maximum listeners: " + max + NL + "Bitrate: " + bitrate + " kbps";
    }

    @Test
    public void assetTrackShowsItsFilesGenreAndBitrate() throws IOException {
        Audio236380 screen = host.launch();
        long offset;
        try (AssetFileDescriptor file = host.app.getAssets().openFd("Audio236380/evening_tone.wav")) {
            // The asset's start offset inside the packaged file identifies this asset's
            // descriptor.
            offset = file.getStartOffset();
        }
        // Keys every file-descriptor data source by its start offset, so the metadata added below
        // is found when the screen opens this asset's descriptor.
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        DataSource source = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
        // 705600 bits per second is expected to show as 705 kbps, with the remainder of the
        // division by 1000 dropped.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "705600");

        String[] info = info(screen, 1);
        // The title, a blank line, then the genre.
        assertEquals("Evening Tone" + NL + NL + "Ambient", info[0]);
        // A file shows Offline with zero listeners; only the bitrate comes from the metadata.
        assertEquals(status("Offline", 0, 0, 0, 0, 705), info[1]);

        // A file the retriever cannot read leaves the info empty: the title alone, no status.
        ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException("unreadable"));
        info = info(screen, 1);
        assertEquals("Evening Tone", info[0]);
        assertEquals(null, info[1]);
    }

    @Test
    public void streamShowsItsIcyHeadersAndAnUnreachableOneNothing() throws IOException {
        Audio236380 screen = launchWith(
                new AudioItem("Radio", url(port, "/stream"), "", AudioItem.TrackType.AUDIO),
                new AudioItem("Gone", url(closedPort(), "/stream"), "", AudioItem.TrackType.AUDIO));

        String[] info = info(screen, 0);
        // The screen asked for ICY metadata with the value 1.
        assertEquals("1", icyMetaData);
        assertEquals("Radio" + NL + NL + "Jazz", info[0]);
        // Genre and bitrate come from the icy-genre and icy-br headers; with no listener headers
        // the counts stay zero.
        assertEquals(status("Online", 0, 0, 0, 0, 128), info[1]);

        info = info(screen, 1);
        // With nothing on the port the title stands alone and the status is hidden.
        assertEquals("Gone", info[0]);
        assertEquals(null, info[1]);
    }

    @Test
    public void liveStreamShowsItsStatusPageAndAnUnreachablePageNothing() throws IOException {
        // The live track's own path matches neither served context; the expected status comes from
        // /7.html on the same host and port.
        Audio236380 screen = launchWith(
                new AudioItem("Live", url(port, "/;stream.mp3"), "On air", AudioItem.TrackType.LIVE),
                new AudioItem("Down", url(closedPort(), "/live"), "", AudioItem.TrackType.LIVE));

        String[] info = info(screen, 0);
        assertEquals("Live", info[0]);
        assertEquals(status("Online", 3, 5, 9, 100, 96), info[1]);
        TextView description = ShadowDialog.getLatestDialog().findViewById(R.id.description_text);
        // The item's third constructor argument shows up as the description.
        assertEquals("On air", description.getText().toString());

        info = info(screen, 1);
        assertEquals("Down", info[0]);
        assertEquals(null, info[1]);
    }

    static String url(int port, String path) {
        try {
            // Builds an http URL on the loopback address; port -1 leaves the port out.
            return new URI("http", null, InetAddress.getLoopbackAddress().getHostAddress(), port, path, null, null)
                    .toString();
        } catch (URISyntaxException e) {
            // The syntax error is rethrown unchecked, so callers need not catch it.
            throw new IllegalArgumentException(e);
        }
    }

    /** A loopback port nothing listens on. */
    private static int closedPort() throws IOException {
        // Binds a free port and closes it on return, leaving a port nothing listens on.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
