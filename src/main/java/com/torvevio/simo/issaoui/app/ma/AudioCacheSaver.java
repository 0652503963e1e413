/*
 * Saves the audio cache records in the background and reports the outcome by broadcast. The map is
 * turned into a UTF-8 JSON string before the file is opened, so a JSONException never opens the
 * existing file. openFileOutput in MODE_PRIVATE replaces any earlier content instead of appending.
 * A null intent sends no broadcast.
 */
package com.torvevio.simo.issaoui.app.ma;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the AudioCacheMap in the AUDIO_CACHE extra, as JSON, to the app file named by FILENAME,
 * on the IntentService's worker thread. Answers AudioCacheSaver.broadcast.SAVED or ERROR, each
 * with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        // IntentService uses this name for its worker thread.
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.torvevio.simo.issaoui.app.ma.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.torvevio.simo.issaoui.app.ma.extra.AUDIO_CACHE");
        boolean saved = false;
        // A missing or empty filename, or a missing map, skips writing and reports ERROR.
        if (filename != null && filename.length() > 0 && cache != null) {
            OutputStream output = null;
            try {
                byte[] data = cache.toJson().toString().getBytes(StandardCharsets.UTF_8);
                output = openFileOutput(filename, MODE_PRIVATE);
                output.write(data);
                output.flush();
                // saved turns true only after write and flush have both returned.
                saved = true;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        // A failed close can mean the data never reached the file, so it turns an
                        // earlier success into ERROR.
                        saved = false;
                    }
                }
            }
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(saved
                ? "com.torvevio.simo.issaoui.app.ma.AudioCacheSaver.broadcast.SAVED"
                : "com.torvevio.simo.issaoui.app.ma.AudioCacheSaver.broadcast.ERROR");
        // A receiver matches only if its filter lists CATEGORY_DEFAULT; FILENAME lets it pair this
        // answer with its request.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }
}
