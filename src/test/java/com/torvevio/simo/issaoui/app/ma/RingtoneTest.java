/*
 * Drives the screen's set-as-ringtone flow end to end and checks what reaches the media provider,
 * the system default sound settings and the app's broadcasts. Each test opens a row's context
 * menu, answers the write-settings dialog, comes back from the settings screen and answers the
 * storage request, calling host.run() after each step before it looks at the result. The
 * write-settings app op starts errored in setUp, so a test must switch it to allowed before the
 * screen can get past that step. MediaProvider records every inserted row, and the assertions read
 * those rows back by position.
 */
package com.torvevio.simo.issaoui.app.ma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Set as ringtone / notification / alarm from the context menu of the launched screen,
 * through the write-settings and storage permission steps, with SetRingtoneService run as the
 * system runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The one permission the screen should request for writing the copy; the request is compared
     * against it and the shadow application grants it.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Stand-in for the device's media provider: keeps the inserted rows and answers their type. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Rows in insert order: the row at index i has id i + 1, which insert returns and getType
         * reads back.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the new row count, so the first insert yields a URI ending in /1 and the
            // third one ending in /3.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Maps the id back to its row: id 3 reads rows.get(2) and answers the MIME type that
            // row was inserted with, and an id that was never handed out throws
            // IndexOutOfBoundsException.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        /**
         * Deletes, queries and updates are not recorded; only inserts feed the assertions.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Host host;
    private MediaProvider media;
    private Audio236380 screen;

    @Before
    public void setUp() {
        host = new Host();
        // Registers the recorder under the plain "media" authority used by MediaStore content
        // URIs.
        media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        // RingtoneManager names the provider with the user in front of the authority.
        ShadowContentResolver.registerProviderInternal("0@media", media);
        // Every test starts with write settings denied, so the screen has to ask for it before
        // anything is written.
        writeSettings(AppOpsManager.MODE_ERRORED);
    }

    private void writeSettings(int mode) {
        // Sets the mode for this process's uid and package, which is the pair the app op is looked
        // up by.
        shadowOf(host.app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    /**
     * Clicks a button of the newest dialog, such as DialogInterface.BUTTON_POSITIVE, then runs the
     * host before the caller checks the outcome.
     */
    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.run();
    }

    /** Comes back from the system's write-settings screen. */
    private void returnFromSettings() {
        // Takes the next started activity, so the settings intent must be the next one the screen
        // started; a null here fails on getAction.
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // RESULT_OK is sent even while the op is still errored, so the screen's decision rests on
        // the app op mode; the refused test shows this, since it gets no storage request
        // afterwards.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.run();
    }

    private void storagePermission(int code, int result) {
        // Fails unless the screen's latest permission request asked for exactly
        // WRITE_EXTERNAL_STORAGE.
        assertArrayEquals(STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The grant goes into the shadow application first, so a permission check made inside
            // the callback sees it; a denied result leaves it ungranted.
            shadowOf(host.app).grantPermissions(STORAGE);
        }
        // Delivers the answer under the request code the test passes in.
        screen.onRequestPermissionsResult(code, STORAGE, new int[]{result});
        host.run();
    }

    private Uri defaultOf(int type) {
        // Reads the default the system settings hold for a RingtoneManager type; this is null when
        // it was never set.
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    private int broadcasts(String action) {
        int count = 0;
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            // Matches the full action name, so "RINGTONE_SET" counts only
            // SetRingtoneService.RINGTONE_SET broadcasts sent during this test.
            if (("com.torvevio.simo.issaoui.app.ma.SetRingtoneService." + action).equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    /** The copy the default of a type names, checked against the media row and the given bytes. */
    private void assertDefaultIsCopy(int type, String folder, String name, String title, byte[] bytes)
            throws IOException {
        // Takes the last inserted row, so the copy under test must be the latest insert.
        ContentValues row = media.rows.get(media.rows.size() - 1);
        File copy = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(title, row.getAsString(MediaStore.MediaColumns.TITLE));
        // Exactly one of the three flags should be true: for TYPE_RINGTONE, IS_RINGTONE is true
        // and the other two are false.
        assertEquals(type == RingtoneManager.TYPE_RINGTONE, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(type == RingtoneManager.TYPE_NOTIFICATION,
                row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(type == RingtoneManager.TYPE_ALARM, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // The default must be the content URI for the copy's path, with the row count as its id,
        // which is the id insert handed back; after one insert it ends in /1.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()),
                media.rows.size()), defaultOf(type));
        // The file in the public folder must match the source byte for byte.
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void grantedStepsMakeTheAssetCopyTheDefaultRingtone() throws IOException {
        screen = host.launch();
        // Row 0's ringtone item opens the write-settings question, and the positive answer leads
        // on to the settings screen.
        host.contextMenu(screen, 0, R.string.audio_context_menu_ringtone);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Allowing the op before coming back is what lets the screen go on to the storage request.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        returnFromSettings();
        storagePermission(1, PackageManager.PERMISSION_GRANTED);

        byte[] asset;
        // The expected bytes come from the bundled asset, which the copy is named after and which
        // is titled "Morning Tone".
        try (InputStream in = host.app.getAssets().open("Audio236380/morning_tone.wav")) {
            asset = in.readAllBytes();
        }
        assertDefaultIsCopy(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "morning_tone.wav",
                "Morning Tone", asset);
        // Exactly one RINGTONE_SET broadcast is sent.
        assertEquals(1, broadcasts("RINGTONE_SET"));
    }

    @Test
    public void refusedStepsLeaveTheDefaultsUnchanged() {
        // A prior alarm default lets the test tell "left alone" apart from "cleared".
        Uri before = Uri.parse("content://media/internal/audio/media/7");
        RingtoneManager.setActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM, before);
        screen = host.launch();

        // Cancel at the write-settings question.
        host.contextMenu(screen, 0, R.string.audio_context_menu_ringtone);
        answer(DialogInterface.BUTTON_NEGATIVE);
        // The negative answer starts no activity.
        assertNull(shadowOf(screen).getNextStartedActivity());
        // Back from the settings screen without the permission.
        host.contextMenu(screen, 1, R.string.audio_context_menu_notification_sound);
        answer(DialogInterface.BUTTON_POSITIVE);
        returnFromSettings();
        // Returning while the op is still errored ends the flow before any storage request.
        assertNull(shadowOf(screen).getLastRequestedPermission());
        // Write settings allowed, storage refused.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // With the op allowed, the menu goes straight to the storage request, with no dialog to
        // answer.
        host.contextMenu(screen, 2, R.string.audio_context_menu_alarm_sound);
        storagePermission(3, PackageManager.PERMISSION_DENIED);

        // No rows, untouched defaults and no broadcasts of either kind: every refusal stops before
        // anything is written.
        assertEquals(0, media.rows.size());
        assertNull(defaultOf(RingtoneManager.TYPE_RINGTONE));
        assertNull(defaultOf(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(before, defaultOf(RingtoneManager.TYPE_ALARM));
        assertEquals(0, broadcasts("RINGTONE_SET") + broadcasts("ERROR"));
    }

    @Test
    public void liveTrackIsRefusedAndUrlTrackNeedsItsCachedCopy() throws IOException {
        // Both permissions are granted up front, so only the track type and the cache decide the
        // outcome.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(STORAGE);
        // Port -1 leaves the port out of the URL; nothing is fetched from it in this test.
        String url = TrackInfoTest.url(-1, "/tracks/bell.mp3");
        Playlist playlist = new Playlist();
        playlist.items.add(new AudioItem("Radio", TrackInfoTest.url(-1, "/live"), "", AudioItem.TrackType.LIVE));
        playlist.items.add(new AudioItem("Bell", url, "", AudioItem.TrackType.AUDIO));
        screen = host.launchWith(playlist);

        host.contextMenu(screen, 0, R.string.audio_context_menu_ringtone);
        // The live row is refused at once with a toast, before any copy is made.
        assertEquals("A live stream cannot be set as the ringtone", ShadowToast.getTextOfLatestToast());
        assertEquals(0, media.rows.size());

        // Not downloaded: nothing to copy.
        host.contextMenu(screen, 1, R.string.audio_context_menu_notification_sound);
        // Without a cached file the service reports ERROR and no default is set.
        assertEquals(1, broadcasts("ERROR"));
        assertNull(defaultOf(RingtoneManager.TYPE_NOTIFICATION));

        byte[] cached = {1, 2, 3, 4};
        // Writes four bytes where AudioCacheMap places the cached copy of this URL, creating its
        // folders first.
        File file = new File(new AudioCacheMap().createPath(url));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(cached);
        }
        // The same menu item now copies the cached bytes; the file name comes from the URL's last
        // segment and the title from the item.
        host.contextMenu(screen, 1, R.string.audio_context_menu_notification_sound);
        assertDefaultIsCopy(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "bell.mp3",
                "Bell", cached);
        // Still one RINGTONE_SET, which comes from this second attempt only.
        assertEquals(1, broadcasts("RINGTONE_SET"));
    }
}
