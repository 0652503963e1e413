/*
 * Holds per-track download records (path, progress, downloaded flag, status) in an
 * insertion-ordered map guarded by this object's lock. Writers go through obtain, which creates a
 * record on first touch, while readers use find and fall back to empty values for unknown uris.
 * Status changes are captured under the lock and reported to the listener after the lock is
 * released. The same fields are written in the same order to a Parcel and to JSON, and read back
 * by the Parcel constructor and by fromJson.
 */
package com.torvevio.simo.issaoui.app.ma;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.torvevio.simo.issaoui.app.ma.CacheItem.DownloadStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The cache records, keyed by {@link AudioItem#keyOf(String)} of the track uri. A setter creates
 * the item when there is none; every change of an item's status goes to the listener. The map is
 * Parcelable so it can travel to AudioCacheSaver and back from AudioCacheLoader, which store it as
 * JSON ({@link #toJson()}, {@link #fromJson(JSONObject)}).
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /**
     * A shared map that holds nothing; AudioCacheService replaces it before attaching a listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order is kept, so toJson and writeToParcel emit records in the order they were
     * first created. The map is guarded by this object's monitor.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    /**
     * Fixed at construction, so a copy rebuilt from a Parcel keeps the sender's directory instead
     * of computing its own.
     */
    private final String directory;

    /**
     * Not parcelled or written to JSON, so a copy built from either starts with no listener.
     */
    private CacheListener listener;

    public AudioCacheMap() {
        // Derived from the external storage root each time a map is constructed, including EMPTY
        // and every map that fromJson builds.
        this.directory = Environment.getExternalStorageDirectory()
                + "/Android/data/com.torvevio.simo.issaoui.app.ma/cache/audio";
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other misreads every later record. Keys were trimmed before writing, so they go in without
     * keyOf.
     */
    private AudioCacheMap(Parcel in) {
        this.directory = in.readString();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readString();
            CacheItem item = new CacheItem();
            item.path = in.readString();
            item.progress = in.readInt();
            item.downloaded = in.readInt() != 0;
            // An unknown status name throws IllegalArgumentException here, unlike fromJson, which
            // converts it to a JSONException.
            item.status = DownloadStatus.valueOf(in.readString());
            this.items.put(key, item);
        }
    }

    /**
     * The item of the uri, created when missing. Null for an empty uri, which has no record.
     */
    private CacheItem obtain(String uri) {
        // Every caller holds this object's lock, because obtain changes the map without taking the
        // lock itself.
        String key = AudioItem.keyOf(uri);
        // A null or blank uri trims to "", so it never gets a record and the setters silently
        // ignore it.
        if (key.length() == 0) {
            return null;
        }
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    private synchronized CacheItem find(String uri) {
        return this.items.get(AudioItem.keyOf(uri));
    }

    @Override
    public final CacheItem getItem(String uri) {
        CacheItem item = find(uri);
        // An unknown uri gets CacheItem.empty() rather than null, so callers need no null check.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return this.directory;
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String uri, int progress) {
        synchronized (this) {
            CacheItem item = obtain(uri);
            if (item != null) {
                item.progress = progress;
            }
        }
    }

    @Override
    public final void setItemStatus(String uri, int progress, DownloadStatus downloadStatus) {
        // Progress and status are set under two separate lock acquisitions, so a reader may
        // briefly see the new progress with the old status.
        setProgress(uri, progress);
        setStatus(uri, downloadStatus);
    }

    @Override
    public final void setStatus(String uri, DownloadStatus downloadStatus) {
        DownloadStatus old;
        synchronized (this) {
            CacheItem item = obtain(uri);
            if (item == null) {
                return;
            }
            // Old and new status are captured inside the lock; the report after the block means
            // the listener never runs while this map's lock is held.
            old = item.status;
            item.status = downloadStatus;
        }
        reportStatus(uri, old, downloadStatus);
    }

    /**
     * The listener is called outside the lock, on the caller's thread, and only for a real change.
     */
    private void reportStatus(String uri, DownloadStatus old, DownloadStatus downloadStatus) {
        // The field is read once into a local, so a concurrent setListener cannot change the
        // target between the null check and the call.
        CacheListener l = this.listener;
        if (l != null && old != downloadStatus) {
            l.onStatusChanged(uri, downloadStatus);
        }
    }

    @Override
    public final void setPath(String uri, String path) {
        synchronized (this) {
            CacheItem item = obtain(uri);
            if (item != null) {
                // A null path is stored as "", which keeps getPath and getFileName free of null.
                item.path = path != null ? path : "";
            }
        }
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        synchronized (this) {
            CacheItem item = obtain(uri);
            if (item != null) {
                item.downloaded = downloaded;
            }
        }
    }

    @Override
    public final boolean hasItem(String uri) {
        return find(uri) != null;
    }

    @Override
    public final boolean isCached(String uri) {
        CacheItem item = find(uri);
        // A record that exists but is not marked downloaded counts as not cached.
        return item != null && item.downloaded;
    }

    @Override
    public final DownloadStatus getStatus(String uri) {
        CacheItem item = find(uri);
        return item != null ? item.status : DownloadStatus.NONE;
    }

    @Override
    public final String getPath(String uri) {
        CacheItem item = find(uri);
        return item != null ? item.path : "";
    }

    @Override
    public final String getFileName(String uri) {
        String path = getPath(uri);
        // Returns only the last path element, so a stored path ending in /cache/audio/ab12.mp3
        // gives ab12.mp3; an empty path gives "".
        return path.length() > 0 ? new File(path).getName() : "";
    }

    /**
     * The cache directory and a name made only from the uri: the SHA-1 of its key in hex, plus the
     * extension of the uri's last path segment when it has a short one (so ".mp3" stays ".mp3").
     */
    @Override
    public final String createPath(String uri) {
        String key = AudioItem.keyOf(uri);
        StringBuilder name = new StringBuilder();
        try {
            // SHA-1 gives 20 bytes, so the name is 40 hex characters before any extension.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
            for (byte b : digest) {
                // Masking with 0xff makes a negative byte print as two hex digits, so byte -1
                // gives ff.
                name.append(String.format(Locale.US, "%02x", b & 0xff));
            }
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has SHA-1; the string hash is only a fallback
            name.append(Integer.toHexString(key.hashCode()));
        }
        String segment = Uri.parse(key).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        if (dot >= 0) {
            String extension = segment.substring(dot + 1);
            // The extension is kept only when it is 1 to 5 letters or digits. Song.MP3 gives .mp3,
            // while a segment ending in .tar-gz, or in a bare dot, adds nothing.
            if (extension.length() > 0 && extension.length() <= 5 && extension.matches("[A-Za-z0-9]+")) {
                name.append('.').append(extension.toLowerCase(Locale.US));
            }
        }
        // The same uri, ignoring surrounding whitespace, always yields the same path.
        return this.directory + "/" + name;
    }

    /**
     * The records as JSON: {"items": [{"uri", "path", "progress", "downloaded", "status"}, ...]}.
     */
    final synchronized JSONObject toJson() throws JSONException {
        // The lock is held for the whole walk, so the JSON is one consistent snapshot while
        // setters run on other threads.
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            // The key written under uri is already trimmed, so fromJson can store it back
            // unchanged.
            object.put("uri", entry.getKey());
            object.put("path", item.path);
            object.put("progress", item.progress);
            object.put("downloaded", item.downloaded);
            object.put("status", item.status.name());
            array.put(object);
        }
        JSONObject json = new JSONObject();
        json.put("items", array);
        return json;
    }

    /**
     * A new map holding the records {@link #toJson()} wrote. A missing field or an unknown status
     * name is a JSONException (IllegalArgumentException from valueOf is turned into one).
     */
    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        // getJSONArray and the get calls below throw JSONException when a field is missing or has
        // the wrong type, so one bad record fails the whole load.
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.path = object.getString("path");
            item.progress = object.getInt("progress");
            item.downloaded = object.getBoolean("downloaded");
            try {
                item.status = DownloadStatus.valueOf(object.getString("status"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("Unknown status " + object.getString("status"));
            }
            // When a uri repeats, put replaces the earlier record, so the later one is kept.
            map.items.put(object.getString("uri"), item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor: the directory and the count first,
        // then for each record its key, path, progress, downloaded as 0 or 1, and status name.
        dest.writeString(this.directory);
        dest.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.progress);
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.status.name());
        }
    }

    /**
     * The Parcelable creator used when getParcelableExtra rebuilds the map, as AudioCacheSaver
     * does.
     */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
