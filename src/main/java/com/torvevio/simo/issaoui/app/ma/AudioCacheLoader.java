/*
 * Loads the saved audio cache records in the background and reports the outcome by broadcast, so
 * the requester waits for a LOADED or ERROR intent rather than a return value. The file is read
 * fully into memory, decoded as UTF-8 and parsed by AudioCacheMap.fromJson. Every request with an
 * intent gets exactly one broadcast; a null intent gets none.
 */
package com.torvevio.simo.issaoui.app.ma;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads an AudioCacheMap from the app file named by FILENAME, on the IntentService's worker
 * thread. Answers AudioCacheLoader.broadcast.LOADED with FILENAME and the map in AUDIO_CACHE, or
 * ERROR with FILENAME. A missing file is the first run and loads as an empty map; a file that
 * cannot be read or is not the JSON AudioCacheSaver writes is an ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        // IntentService uses this name for its worker thread.
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.torvevio.simo.issaoui.app.ma.extra.FILENAME");
        AudioCacheMap cache = null;
        // A null or empty filename skips reading and leaves cache null, which yields ERROR.
        if (filename != null && filename.length() > 0) {
            InputStream input = null;
            try {
                input = openFileInput(filename);
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 at end of stream, and each pass appends only the count of bytes
                // actually read.
                while ((count = input.read(buffer)) != -1) {
                    data.write(buffer, 0, count);
                }
                // A parse or read failure leaves cache null, which becomes ERROR below.
                cache = AudioCacheMap.fromJson(new JSONObject(new String(data.toByteArray(), StandardCharsets.UTF_8)));
            } catch (FileNotFoundException e) {
                // Nothing saved yet
                cache = new AudioCacheMap();
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        Intent broadcastIntent = new Intent();
        // A receiver matches only if its filter lists CATEGORY_DEFAULT, since every category of
        // the intent must appear in the filter.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME is echoed on both outcomes so a receiver can tell which request this answers;
        // it may be null.
        broadcastIntent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.FILENAME", filename);
        if (cache != null) {
            broadcastIntent.setAction("com.torvevio.simo.issaoui.app.ma.AudioCacheLoader.broadcast.LOADED");
            broadcastIntent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.AUDIO_CACHE", cache);
        } else {
            broadcastIntent.setAction("com.torvevio.simo.issaoui.app.ma.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(broadcastIntent);
    }
}
