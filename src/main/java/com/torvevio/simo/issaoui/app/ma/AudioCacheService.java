/*
 * Keeps a store of audio items keyed by uri and runs their downloads, deletions, saving and
 * loading as an Android service, passing the CacheStore calls to the store held in cache and
 * answering with neutral defaults once that store is null. Downloads and saving and loading of the
 * store are handed to other services, and deletions to a task. Their results come back as
 * broadcasts to three inner receivers registered in onCreate, which update item state and send
 * AudioCache broadcasts of their own. Save and load requests are tracked by filename so that
 * repeats are dropped and a load waiting on a save of the same file runs after it. onDestroy
 * unregisters the receivers, saves the last loaded file and drops the store.
 */
package com.torvevio.simo.issaoui.app.ma;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.torvevio.simo.issaoui.app.ma.CacheItem.DownloadStatus;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {

    private final Handler handler = new Handler();

    /**
     * Name of the file whose load last completed, set only by the loader receiver's LOADED branch;
     * onDestroy passes it to saveCache, so while it is empty nothing is saved on destroy.
     */
    String loadedFilename = "";
    /**
     * A load request put off because a save of the same filename was running; empty means no load
     * is waiting.
     */
    String pendingFilename = "";

    private boolean saving;
    private boolean loading;
    /**
     * Filename of the save in flight, compared by saveCache and loadCache; a null or empty value
     * matches no real request because both reject null and empty names first.
     */
    private String savingFilename;
    private String loadingFilename;

    /**
     * The receivers are null while unregistered; onCreate registers one only when its field is
     * null, and onDestroy unregisters it and nulls the field again.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Starts as a new AudioCacheMap, is replaced by the store carried in a completed load, and
     * becomes null in onDestroy; the delegating methods below check for null before use.
     */
    CacheStore cache = new AudioCacheMap();

    @Override
    public final CacheItem getItem(String uri) {
        // With no store the caller gets CacheItem.empty() rather than null.
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    /**
     * Outside observer of status changes, called after the service has sent its own STATUS_CHANGE
     * broadcast for the same change.
     */
    private CacheListener listener;

    @Override
    public final void setListener(CacheListener listener) {this.listener = listener;}

    @Override
    public final void setProgress(String uri, int progress) {
        // These setters quietly do nothing once cache is null, for example after onDestroy.
        if (cache != null) cache.setProgress(uri, progress);
    }

    @Override
    public final void setItemStatus(String uri, int progress, DownloadStatus downloadStatus) {
        if (cache != null) cache.setItemStatus(uri, progress, downloadStatus);
    }

    @Override
    public final void setStatus(String uri, DownloadStatus downloadStatus) {
        if (cache != null) cache.setStatus(uri, downloadStatus);
    }

    @Override
    public final void setPath(String uri, String path) {
        if (cache != null) cache.setPath(uri, path);
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        if (cache != null) cache.setDownloaded(uri, downloaded);
    }

    /**
     * Returns false only for a null store, a null or empty uri, or no connection; true means the
     * file was already present or a download service was started, not that a download finished.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoPlay) {

        if (cache == null || uri == null || uri.length() <= 0) {
            return false;
        }

        // Reuse the cached file when it is still on disk, otherwise fall through to a new download
        if (!overwrite && cache.isCached(uri)) {
            // If the stored path no longer points to a file, the item counts as not cached and
            // control falls through to a fresh download.
            String path = cache.getPath(uri);
            File file = new File(path);
            boolean exists = file.exists();
            if (exists) {
                // Example: overwrite false, item cached and file present gives READY, an
                // ALREADY_IN_CACHE broadcast with the path and autoPlay flag, and true, with no
                // download started.
                cache.setStatus(uri, DownloadStatus.READY);

                Intent intent = new Intent();
                intent.setAction("com.torvevio.simo.issaoui.app.ma.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.FROM_URI", uri);
                intent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.TO_PATH", path);
                intent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.AUTOPLAY", autoPlay);

                sendBroadcast(intent);
                return true;
            }
        }

        // When offline nothing about the item is changed and false is returned.
        if (NetworkUtils.isConnected()) {

            // QUEUED is set before the downloader starts; FileDownloaderReceiver later moves the
            // item to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
            cache.setStatus(uri, DownloadStatus.QUEUED);

            File dir = new File(cache.getCacheDirectory());
            // Creates the cache directory and any missing parents so the new path has a folder to
            // be written into.
            dir.mkdirs();

            String path = cache.createPath(uri);
            // The new path is stored on the item first, and the intent reads it back through
            // getPath.
            cache.setPath(uri, path);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.FROM_URI", uri);
            intent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.TO_PATH", cache.getPath(uri));
            intent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.AUTOPLAY", autoPlay);
            intent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.OVERWRITE", overwrite);

            // text/html is passed on as a type the downloader is told not to accept, next to the
            // audio Accept header.
            ArrayList<String> unacceptableMimeType = new ArrayList<>();
            unacceptableMimeType.add("text/html");

            intent.putStringArrayListExtra(
                    "com.torvevio.simo.issaoui.app.ma.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptableMimeType
            );

            // startService returns at once; progress and outcome arrive later through
            // FileDownloaderReceiver.
            startService(intent);
            return true;
        }

        return false;
    }
    /**
     * The ERROR broadcast carries an empty FILE extra and no message; both the loader and saver
     * receivers and the downloader receiver use it when there is nothing more specific to send.
     */
    final void broadcastError() {
        String filename = "";
        Intent intent = new Intent();
        intent.setAction("com.torvevio.simo.issaoui.app.ma.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.FILE", filename);
        sendBroadcast(intent);
    }
    /**
     * The status is sent as the enum constant's name, so a receiver can map it back with
     * DownloadStatus.valueOf.
     */
    final void broadcastStatus(String uri, DownloadStatus downloadStatus) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.simo.issaoui.app.ma.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.STATUS", downloadStatus.name());
        intent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.FILE", uri);
        sendBroadcast(intent);
    }

    @Override
    public final boolean hasItem(String uri) {
        return cache != null && cache.hasItem(uri);
    }

    @Override
    public final boolean isCached(String uri) {
        return cache != null && cache.isCached(uri);
    }

    @Override
    public final DownloadStatus getStatus(String uri) {
        // Without a store, status reads as NONE, and path and file name queries below return empty
        // strings.
        return cache != null ? cache.getStatus(uri) : DownloadStatus.NONE;
    }

    @Override
    public final String getPath(String uri) {
        return cache != null ? cache.getPath(uri) : "";
    }

    @Override
    public final String getFileName(String uri) {
        return cache != null ? cache.getFileName(uri) : "";
    }

    @Override
    public final String createPath(String uri) {
        return cache != null ? cache.createPath(uri) : "";
    }

    /**
     * Ignores a null or empty name, a missing store, or a name that is already being saved;
     * example: saveCache("a") twice before SAVED arrives starts a single saver.
     */
    final void saveCache(String filename) {

        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The cast needs cache to be an AudioCacheMap, which holds for each value this class
        // assigns to it.
        intent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.AUDIO_CACHE", ((AudioCacheMap)cache));
        intent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.FILENAME", filename);

        // The saving state is set before the service starts so that a repeat request made in the
        // meantime is turned away.
        saving = true;
        savingFilename = filename;

        startService(intent);
    }

    /**
     * This uses the same duplicate guard, keyed on loadingFilename. A load of the file being saved
     * is deferred in pendingFilename, which the saver receiver drains once the save has ended.
     */
    final void loadCache(String filename) {

        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(loadingFilename)) {
            return;
        }
        // Example: saveCache("x") then loadCache("x") stores "x" as pending and returns; when
        // SAVED for "x" arrives the saver receiver calls loadCache("x") again, which now starts. A
        // different filename loads at once even while a save runs.
        if (filename.equals(savingFilename)) {
            pendingFilename = filename;
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.FILENAME", filename);

        // Set before startService, so a second request for the same name is dropped until the
        // loader reports back.
        loading = true;
        loadingFilename = filename;

        startService(intent);

        // A load that finally starts clears its own deferred request so it is not run a second
        // time.
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }

    }

    /**
     * Returns false, leaving the item untouched, when the uri is empty or the uri is not cached.
     * True means the item was reset or a delete task was started. An item
     * with no path counts as done and keeps its state.
     */
    public final boolean deleteCachedFile(final String uri) {

        if (cache == null || uri == null || uri.length() <= 0 || !cache.isCached(uri)) {
            return false;
        }

        // An item counts as cached here, but it may still have no path recorded.
        final String path = cache.getPath(uri);

        if (path == null || path.length() <= 0) {
            return true;
        }

        boolean exists = new File(path).exists();
        if (exists) {
            // The callback runs after the task ends. On success it reaches the same end state as
            // the missing-file branch below (downloaded false, READY) and also broadcasts DELETED.
            // It goes through this service's setters, as onDestroy may have dropped the cache.
            CacheDeleteTask deleteTask = new CacheDeleteTask(new CacheDeleteTask.DeleteCallback() {
                @Override
                public void onComplete(boolean success) {
                    if (success) {
                        setDownloaded(uri, false);
                        setStatus(uri, DownloadStatus.READY);
                        broadcastDeleted(uri, path);
                    }
                    else {
                        broadcastDeleteError(uri, path);
                    }
                }
            });
            // Deletion runs in the task, so true is returned before the file is actually gone.
            deleteTask.execute(path);
        }
        else {
            // The file is already gone, so the item is reset right away and no DELETED broadcast
            // is sent.
            cache.setDownloaded(uri, false);
            cache.setStatus(uri, DownloadStatus.READY);
        }

        return true;
    }

    void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.simo.issaoui.app.ma.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.FROM_URI", uri);
        intent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.TO_PATH", path);
        sendBroadcast(intent);
    }
    void broadcastDeleteError(String uri, String path) {
        // The user-facing message is built from a string resource with the path formatted into it.
        String message = getString(R.string.unable_to_delete_file, path);
        Intent intent = new Intent();
        intent.setAction("com.torvevio.simo.issaoui.app.ma.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.FILE", uri);
        sendBroadcast(intent);
    }



    /**
     * Handles the loader's results; each branch acts only when the filename matches
     * loadingFilename, so a result for a load that is no longer tracked, such as one reset by
     * onDestroy, is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.torvevio.simo.issaoui.app.ma.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.torvevio.simo.issaoui.app.ma.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {

                    loadedFilename = filename;
                    // The whole in-memory store is swapped for the loaded one, so items that
                    // existed only in the previous store are gone.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.torvevio.simo.issaoui.app.ma.extra.AUDIO_CACHE");

                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }

                    // Installs the same wrapper as onCreate on the new store so its status changes
                    // are still broadcast and passed to listener.
                    cache.setListener(new CacheListener() {
                        @Override
                        public void onStatusChanged(String uri, DownloadStatus downloadStatus) {
                            broadcastStatus(uri, downloadStatus);
                            if (listener != null) listener.onStatusChanged(uri, downloadStatus);
                        }
                    });

                    broadcastLoaded(filename);

                    // The loading state is cleared last, after the LOADED broadcast has gone out.
                    loading = false;
                    loadingFilename = "";
                }
            }
            else if ("com.torvevio.simo.issaoui.app.ma.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torvevio.simo.issaoui.app.ma.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {

                    // The loader's cancellation is re-sent under the service's own CANCELLED
                    // action, with the filename as its only extra.
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFilename = "";
                }
            }
            else if ("com.torvevio.simo.issaoui.app.ma.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torvevio.simo.issaoui.app.ma.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loading = false;
                    loadingFilename = "";
                }
            }
        }
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.simo.issaoui.app.ma.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.FILENAME", filename);
        sendBroadcast(intent);
    }
    /**
     * Loader and saver cancellations both end up here, so a listener can tell them apart only by
     * the filename it tracked.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.simo.issaoui.app.ma.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Each of SAVED, CANCELLED and ERROR ends the tracked save the same way and then starts any
     * load that was waiting on it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.torvevio.simo.issaoui.app.ma.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.torvevio.simo.issaoui.app.ma.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {

                    broadcastSaved(filename);

                    // The save state must be cleared before loadCache runs, since loadCache
                    // compares against savingFilename and would otherwise put the same load off
                    // again.
                    saving = false;
                    savingFilename = "";

                    // A load requested while saving runs once the save has finished
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        // Cleared here too in case loadCache returned early without starting, for
                        // example when that name is already loading.
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.torvevio.simo.issaoui.app.ma.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.torvevio.simo.issaoui.app.ma.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {

                    broadcastCancelled(filename);

                    saving = false;
                    savingFilename = "";

                    // A cancelled save also releases a waiting load.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.torvevio.simo.issaoui.app.ma.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.torvevio.simo.issaoui.app.ma.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {

                    broadcastError();

                    saving = false;
                    savingFilename = "";

                    // A failed save also releases a waiting load, which then reads whatever file
                    // is on disk.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.simo.issaoui.app.ma.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Sent once the downloader reports it has begun, carrying the source uri and target path.
     */
    void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.simo.issaoui.app.ma.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.FROM_URI", uri);
        intent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    /**
     * Carries the autoPlay flag so a receiver can decide whether to start playback.
     */
    void broadcastDownloaded(String uri, String path, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.simo.issaoui.app.ma.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.FROM_URI", uri);
        intent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.TO_PATH", path);
        intent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }


    /**
     * Maps downloader broadcasts onto item state; each branch ignores uris with no item in the
     * current store, such as after a load replaced it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.torvevio.simo.issaoui.app.ma.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String uri = intent.getStringExtra("com.torvevio.simo.issaoui.app.ma.extra.FROM_URI");

                // The target path is taken from the broadcast rather than from the store.
                if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {

                    String path = intent.getStringExtra("com.torvevio.simo.issaoui.app.ma.extra.TO_PATH");

                    cache.setStatus(uri, DownloadStatus.DOWNLOADING);
                    broadcastDownloading(uri, path);
                }
            }
            if ("com.torvevio.simo.issaoui.app.ma.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String uri = intent.getStringExtra("com.torvevio.simo.issaoui.app.ma.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {

                    String path = intent.getStringExtra("com.torvevio.simo.issaoui.app.ma.extra.TO_PATH");

                    // The downloaded flag is set before the status change, so the status change is
                    // reported only once the item is already marked as downloaded.
                    cache.setDownloaded(uri, true);
                    cache.setStatus(uri, DownloadStatus.DOWNLOADED);

                    // autoPlay is false when the downloader's broadcast has no such extra.
                    boolean autoPlay = intent.getBooleanExtra("com.torvevio.simo.issaoui.app.ma.extra.AUTOPLAY", false);

                    broadcastDownloaded(uri, path, autoPlay);
                }
            }
            else if ("com.torvevio.simo.issaoui.app.ma.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String uri = intent.getStringExtra("com.torvevio.simo.issaoui.app.ma.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {

                    // A cancelled download only changes the item's status; the service sends no
                    // other broadcast for it.
                    cache.setStatus(uri, DownloadStatus.CANCELLED);
                }
            }
            else if ("com.torvevio.simo.issaoui.app.ma.FileDownloader.broadcast.ERROR".equals(action)) {

                String uri = intent.getStringExtra("com.torvevio.simo.issaoui.app.ma.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {

                    // ERROR is set whether or not a message came with the failure; the message
                    // only picks which broadcast follows.
                    cache.setStatus(uri, DownloadStatus.ERROR);
                    String errorMsg = intent.getStringExtra("com.torvevio.simo.issaoui.app.ma.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.torvevio.simo.issaoui.app.ma.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Like broadcastDeleteError: the message in ERROR_MESSAGE, the uri in FILE.
                        errorIntent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.ERROR_MESSAGE", errorMsg);
                        errorIntent.putExtra("com.torvevio.simo.issaoui.app.ma.extra.FILE", uri);
                        AudioCacheService.this.sendBroadcast(errorIntent);
                    }
                    else {
                        // With no message, the generic error broadcast with an empty FILE extra is
                        // sent instead.
                        broadcastError();
                    }
                }
            }
        }
    }


    @Override
    public IBinder onBind(Intent intent) {return new ServiceBinder<>(this);}

    @Override
    public void onCreate() {
        // A null store or the shared EMPTY store is replaced with a new map before the listener is
        // installed on it.
        if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap();
        // The wrapper sends a STATUS_CHANGE broadcast for each status change, then passes the
        // change to the outside listener if one is set.
        cache.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String uri, DownloadStatus downloadStatus) {
                broadcastStatus(uri, downloadStatus);
                if (listener != null) listener.onStatusChanged(uri, downloadStatus);
            }
        });
        // The filter takes the four downloader actions in the default category, matching the
        // category those broadcasts are sent with.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torvevio.simo.issaoui.app.ma.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.torvevio.simo.issaoui.app.ma.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.torvevio.simo.issaoui.app.ma.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.torvevio.simo.issaoui.app.ma.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            registerPrivateReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torvevio.simo.issaoui.app.ma.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.torvevio.simo.issaoui.app.ma.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.torvevio.simo.issaoui.app.ma.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            registerPrivateReceiver(saverReceiver, filter);
            // The save and load state starts out clear together with its receiver, so no stale
            // filename can block the first request.
            saving = false;
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torvevio.simo.issaoui.app.ma.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.torvevio.simo.issaoui.app.ma.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.torvevio.simo.issaoui.app.ma.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            registerPrivateReceiver(loaderReceiver, filter);
            loading = false;
            loadingFilename = "";
        }
    }

    private void registerPrivateReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // On API 33 and up the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered and the save state is cleared before saveCache runs, so a
        // stale savingFilename cannot block the final save.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }

        // The final save starts while the store still exists; its result broadcasts have no
        // receiver left in this service.
        saveCache(loadedFilename);
        if (cache != null) cache.setListener(null);
        // After this, the delegating methods return their defaults and the setters do nothing.
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The service acts on the intent's action and returns START_NOT_STICKY, so the system does
        // not recreate it on its own after killing it.
        String action = intent.getAction();
        if (action.equals("com.torvevio.simo.issaoui.app.ma.AudioCache.action.START")) {
            // starting the service is all this action does
        }
        else if (action.equals("com.torvevio.simo.issaoui.app.ma.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.torvevio.simo.issaoui.app.ma.extra.FILENAME");
            // A missing or empty FILENAME falls back to the default cache file; the load branch
            // uses the same name.
            if (filename == null || filename.length() == 0) filename = "com.torvevio.simo.issaoui.app.ma_cache.dat";
            saveCache(filename);
        }
        else if (action.equals("com.torvevio.simo.issaoui.app.ma.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.torvevio.simo.issaoui.app.ma.extra.FILENAME");
            if (filename == null || filename.length() == 0) filename = "com.torvevio.simo.issaoui.app.ma_cache.dat";
            loadCache(filename);
        }
        else if (action.equals("com.torvevio.simo.issaoui.app.ma.AudioCache.action.SET_ITEM")) {
            // not handled
        }
        else if (action.equals("com.torvevio.simo.issaoui.app.ma.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.torvevio.simo.issaoui.app.ma.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.torvevio.simo.issaoui.app.ma.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.torvevio.simo.issaoui.app.ma.extra.AUTOPLAY", false);
            // The result of download is dropped; callers learn the outcome from the broadcasts.
            download(uri, overwrite, autoPlay);
        }
        else if (action.equals("com.torvevio.simo.issaoui.app.ma.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.torvevio.simo.issaoui.app.ma.extra.FROM_URI");
            // A uri that is null or not cached is ignored by deleteCachedFile.
            deleteCachedFile(uri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when new clients bind after
        // all have unbound.
        return true;
    }
}
