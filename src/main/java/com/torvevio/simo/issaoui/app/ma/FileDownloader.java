/*
 * Downloads one file per start intent on the IntentService worker thread and reports each stage as
 * a broadcast. onHandleIntent reads the extras, skips the fetch when the target exists and
 * overwriting is off, then streams the response into a side file and renames it into place.
 * onStartCommand runs on the main thread and shares two volatile fields with the worker,
 * downloadingUri and cancelled, so a CANCEL for the uri in flight stops the copy loop. Every
 * broadcast goes through broadcast, which always carries the source, the target and the autoplay
 * flag.
 */
package com.torvevio.simo.issaoui.app.ma;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI with HttpURLConnection into the file TO_PATH, one download at a time on the
 * IntentService's worker thread. The bytes go to TO_PATH + ".part" first and the file is renamed
 * when complete, so TO_PATH only ever holds a whole copy. Answers FileDownloader.broadcast.
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE), each with FROM_URI,
 * TO_PATH and AUTOPLAY. The CANCEL action is handled in {@link #onStartCommand}.
 */
public class FileDownloader extends IntentService {

    /**
     * The uri being fetched on the worker thread, null between downloads.
     */
    private volatile String downloadingUri;

    /**
     * Set by a CANCEL for downloadingUri; the copy loop checks it between reads.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null
                || "com.torvevio.simo.issaoui.app.ma.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Cancelling is handled in onStartCommand.
            return;
        }
        // FROM_URI and TO_PATH are required. ACCEPT_HEADER, OVERWRITE and UNACCEPTABLE_MIME_TYPES
        // are optional, and AUTOPLAY is only echoed back in every broadcast.
        String fromUri = intent.getStringExtra("com.torvevio.simo.issaoui.app.ma.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.torvevio.simo.issaoui.app.ma.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.torvevio.simo.issaoui.app.ma.extra.ACCEPT_HEADER");
        boolean autoPlay = intent.getBooleanExtra("com.torvevio.simo.issaoui.app.ma.extra.AUTOPLAY", false);
        boolean overwrite = intent.getBooleanExtra("com.torvevio.simo.issaoui.app.ma.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                "com.torvevio.simo.issaoui.app.ma.extra.UNACCEPTABLE_MIME_TYPES");

        // A missing or empty source or target ends in ERROR before any file or network work; the
        // message then shows null for whatever was missing.
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcast("com.torvevio.simo.issaoui.app.ma.FileDownloader.broadcast.ERROR", fromUri, toPath, autoPlay,
                    "Nothing to download from " + fromUri + " to " + toPath);
            return;
        }

        File target = new File(toPath);
        if (!overwrite && target.exists()) {
            // The copy is already there and may not be replaced
            broadcast("com.torvevio.simo.issaoui.app.ma.FileDownloader.broadcast.DOWNLOADED", fromUri, toPath, autoPlay,
                    null);
            return;
        }

        // cancelled is cleared before downloadingUri is set, so the reset cannot wipe out a CANCEL
        // that arrives once the uri is visible; in the reverse order that CANCEL could be lost.
        this.cancelled = false;
        this.downloadingUri = fromUri;
        // Writing to the .part file keeps a half-finished transfer from ever looking like a
        // finished copy at TO_PATH; a failure or a cancel deletes it.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // DOWNLOADING goes out before connecting, so listeners hear of the attempt even when
            // the connection then fails and ERROR follows.
            broadcast("com.torvevio.simo.issaoui.app.ma.FileDownloader.broadcast.DOWNLOADING", fromUri, toPath,
                    autoPlay, null);

            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // The timeouts are 15 s to connect and 30 s between reads; either one raises an
            // IOException and ends in ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Only 200 counts as success; any other code, such as 206 or 404, becomes an
            // IOException that carries the code and the message.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are dropped and case is ignored: "Audio/MPEG; charset=x" gives
                // "audio/mpeg", which matches a list entry of "audio/mpeg" in any case.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equals(unacceptable.toLowerCase(Locale.US))) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                    }
                }
            }

            File dir = target.getParentFile();
            if (dir != null) {
                // When the directory cannot be made, opening the part file below throws and the
                // download ends in ERROR.
                dir.mkdirs();
            }
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // cancelled is tested before every read, so a CANCEL takes effect after at most
                // one more buffer of 8192 bytes, or once a blocked read returns or times out.
                while (!this.cancelled && (count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
            } finally {
                output.close();
                input.close();
            }

            // A cancelled copy writes nothing to TO_PATH; any earlier copy there is left as it
            // was.
            if (this.cancelled) {
                part.delete();
                broadcast("com.torvevio.simo.issaoui.app.ma.FileDownloader.broadcast.CANCELLED", fromUri, toPath,
                        autoPlay, null);
                return;
            }
            // The old copy is deleted first because File.renameTo may fail on some platforms when
            // the destination exists; a failed delete or rename reports ERROR, and the catch
            // removes the part file.
            if ((target.exists() && !target.delete()) || !part.renameTo(target)) {
                throw new IOException("Unable to write " + toPath);
            }
            broadcast("com.torvevio.simo.issaoui.app.ma.FileDownloader.broadcast.DOWNLOADED", fromUri, toPath,
                    autoPlay, null);
        } catch (IOException e) {
            part.delete();
            // Some exceptions carry no message; e.toString() then gives at least the exception
            // class.
            String message = e.getMessage();
            broadcast("com.torvevio.simo.issaoui.app.ma.FileDownloader.broadcast.ERROR", fromUri, toPath, autoPlay,
                    message != null && message.length() > 0 ? message : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Clearing the uri after every download makes later CANCELs for it do nothing until it
            // is being downloaded again.
            this.downloadingUri = null;
        }
    }

    /**
     * Builds an implicit broadcast with the default category; ERROR_MESSAGE is added only for
     * errors, so it is absent from every other broadcast.
     */
    private void broadcast(String action, String fromUri, String toPath, boolean autoPlay, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.TO_PATH", toPath);
        broadcastIntent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.AUTOPLAY", autoPlay);
        if (errorMessage != null) {
            broadcastIntent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.ERROR_MESSAGE", errorMessage);
        }
        sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && "com.torvevio.simo.issaoui.app.ma.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // This runs on the main thread while onHandleIntent runs on the worker thread, so a
            // CANCEL stops the running download instead of waiting in the queue behind it. Only a
            // download of the same uri is stopped.
            String uri = intent.getStringExtra("com.torvevio.simo.issaoui.app.ma.extra.FROM_URI");
            // Between downloads downloadingUri is null, and equals never matches it.
            if (uri != null && uri.equals(this.downloadingUri)) {
                this.cancelled = true;
            }
        }
        // The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
