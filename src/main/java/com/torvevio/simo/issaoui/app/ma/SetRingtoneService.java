/*
 * onHandleIntent runs on IntentService's worker thread, one intent at a time. For each intent it
 * calls copyOut, then register, then RingtoneManager, passing the file and then the content uri
 * from step to step. A failure in any step stops the chain, and the broadcast catch turns it into
 * an ERROR result. directoryOf supplies the folder for copyOut, and the same type value drives the
 * MediaStore flags in register.
 */
package com.torvevio.simo.issaoui.app.ma;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a track the system's default ringtone, notification sound or alarm sound. The track is
 * copied into the shared Ringtones, Notifications or Alarms folder, registered with MediaStore
 * and set as the default of its type. An asset track is read from the playlist's asset folder, a
 * URL track from its cached copy (it must have been downloaded). The outcome is broadcast as
 * RINGTONE_SET or ERROR (with ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {

    /**
     * Intent extras: AUDIO_ITEM is a Parcelable AudioItem, AUDIO_FOLDER is the asset folder for
     * asset tracks, and RINGTONE_TYPE is a RingtoneManager TYPE_ constant.
     */
    static final String AUDIO_ITEM = "com.torvevio.simo.issaoui.app.ma.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.torvevio.simo.issaoui.app.ma.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.torvevio.simo.issaoui.app.ma.SetRingtoneService.RINGTONE_TYPE";
    /**
     * RINGTONE_SET and ERROR are broadcast actions, and both are sent with CATEGORY_DEFAULT;
     * ERROR_MESSAGE is the extra on ERROR.
     */
    static final String RINGTONE_SET = "com.torvevio.simo.issaoui.app.ma.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.torvevio.simo.issaoui.app.ma.SetRingtoneService.ERROR";
    static final String ERROR_MESSAGE = "com.torvevio.simo.issaoui.app.ma.SetRingtoneService.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem audio = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type means TYPE_RINGTONE; directoryOf also sends unknown types to the
        // Ringtones folder.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            File file = copyOut(audio, folder, type);
            Uri uri = register(file, audio, type);
            // The steps must run in this order because the default has to be the MediaStore uri
            // that register returns, and that needs the copied file first.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            Intent result = new Intent(RINGTONE_SET);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            sendBroadcast(result);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            Intent result = new Intent(ERROR);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // The message is null when the exception carries none, so receivers must accept a
            // missing text.
            result.putExtra(ERROR_MESSAGE, e.getMessage());
            sendBroadcast(result);
        }
    }

    /**
     * Copies the track into the public folder of its type, keeping the track's file name, and
     * returns the copy. For example asset "tone.mp3" as an alarm becomes Alarms/tone.mp3.
     */
    private File copyOut(AudioItem audio, String folder, int type) throws IOException {
        String cachePath = null;
        InputStream in;
        if (audio.isUrl()) {
            // A URL track is read from the path AudioCacheMap derives for its uri; if no copy
            // exists there, FileInputStream throws FileNotFoundException, which is an IOException,
            // and the service broadcasts ERROR.
            cachePath = new AudioCacheMap().createPath(audio.uri);
            in = new FileInputStream(cachePath);
        } else {
            // Folder "sounds" with uri "tone.mp3" opens asset "sounds/tone.mp3"; a null or empty
            // folder opens "tone.mp3" from the asset root.
            String path = folder != null && !"".equals(folder)
                    ? folder + "/" + audio.uri
                    : audio.uri;
            in = getAssets().open(path);
        }
        // The outer finally closes the input even when creating or writing the output fails.
        try {
            String name = Uri.parse(audio.uri).getLastPathSegment();
            if (name == null || name.length() == 0) {
                name = new File(cachePath).getName();
            }
            File directory = Environment.getExternalStoragePublicDirectory(directoryOf(type));
            // The mkdirs result is ignored; if the folder still doesn't exist, FileOutputStream
            // throws and the outcome is an ERROR broadcast.
            directory.mkdirs();
            // A file of the same name in that folder is overwritten.
            File file = new File(directory, name);
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // Copies in 8 KB chunks until read returns -1, writing only the count read each
                // time, since the last chunk is usually short.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
            return file;
        } finally {
            in.close();
        }
    }

    /**
     * Adds the copy to MediaStore as a sound of the given type, replacing an earlier entry for
     * the same file, and returns its content uri.
     */
    private Uri register(File file, AudioItem audio, int type) throws IOException {
        String path = file.getAbsolutePath();
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        if (mimeType == null) {
            mimeType = "audio/*";
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, audio.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // For the three known types exactly one of the IS_ flags is true, and IS_MUSIC is always
        // false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // The content uri is chosen from the file path, so the entry goes to the volume that holds
        // the copy.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // Rows with the same DATA path are deleted first, so setting the same file again replaces
        // its entry instead of adding a second one.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                new String[]{path});
        Uri uri = getContentResolver().insert(contentUri, values);
        // A null insert becomes an IOException, so the service broadcasts ERROR and never sets a
        // null default.
        if (uri == null) {
            throw new IOException("MediaStore did not register " + path);
        }
        return uri;
    }

    /**
     * Maps NOTIFICATION and ALARM to their folders; RINGTONE and every other value map to
     * Ringtones.
     */
    private static String directoryOf(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            case RingtoneManager.TYPE_RINGTONE:
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
