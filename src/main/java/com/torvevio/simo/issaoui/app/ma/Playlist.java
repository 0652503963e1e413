/*
 * Holds a playlist's tracks and metadata and the logic for moving through them. The current track
 * is stored as an item index, while previous and advance work in play order: positionOf maps the
 * current index to a position, the step is taken there, and indexAt maps it back, through
 * shuffleOrder in SHUFFLE mode and one-to-one otherwise. PlaylistExpander fills a new playlist
 * from parallel string arrays, and PlaylistFile writes all its fields as one JSON object and reads
 * them back, after which the copy constructor takes them over. The static checkState keeps the
 * sharing on the main thread.
 */
package com.torvevio.simo.issaoui.app.ma;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current track, a play order (sequential or shuffled) and a repeat mode.
 * It is built from resource arrays by {@link PlaylistExpander} and saved to and loaded from an
 * app file by {@link PlaylistFile}.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /** Why the playlist moves on: the user asked, or the current track reached its end. */
    public enum AdvanceReason {MANUAL, COMPLETED}

    /**
     * The only trigger; the field is null when none was set.
     */
    public enum ExpandTrigger {AUTOMATIC}

    public String id;
    public String name;
    public String source;
    /** The asset folder that holds the playlist's asset tracks. */
    public String folder;
    public String playlistId;
    public String title;
    public String tag;
    public String label;
    public String group;
    public String note;
    public String ownerClassName;
    /**
     * Saved and restored with the playlist; a file without it keeps Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public ExpandTrigger expandTrigger;
    public List<AudioItem> items = new ArrayList<>();
    /** The play order in SHUFFLE mode: a permutation of the item indexes. */
    public List<Integer> shuffleOrder = new ArrayList<>();

    /**
     * -1 means no current track; setCurrentIndex never stores an out-of-range value, but the copy
     * constructor copies the value as it is.
     */
    private int currentIndex = -1;

    public Playlist() {
    }

    /**
     * A copy of the playlist that the file has loaded.
     */
    public Playlist(PlaylistFile file, Context context) {
        // file.playlist is set by a successful load or by PlaylistFile(Playlist).
        Playlist p = file.playlist;
        this.id = p.id;
        this.name = p.name;
        this.source = p.source;
        this.folder = p.folder;
        this.playlistId = p.playlistId;
        this.title = p.title;
        this.tag = p.tag;
        this.label = p.label;
        this.group = p.group;
        this.note = p.note;
        this.ownerClassName = p.ownerClassName;
        this.playerState = p.playerState;
        this.repeatMode = p.repeatMode;
        this.shuffleMode = p.shuffleMode;
        this.expandTrigger = p.expandTrigger;
        // The lists are new, so adding or removing tracks here leaves the file's playlist alone,
        // but the AudioItem objects themselves are shared.
        this.items = new ArrayList<>(p.items);
        this.shuffleOrder = new ArrayList<>(p.shuffleOrder);
        this.currentIndex = p.currentIndex;
    }

    /**
     * @return true once the activity's savePosition has stored a player state in its
     * preferences, so the playlist goes through the manager's saved file.
     */
    public static boolean hasSaved(Context c) {
        // Only an Activity has getPreferences; any other Context gives false.
        return c instanceof Activity && ((Activity) c).getPreferences(Context.MODE_PRIVATE).contains("playerState");
    }

    /**
     * Playlists are shared with the player service without locking, so they may only be
     * compared and handed over on the main thread.
     */
    public static void checkState() {
        // myLooper is null on a thread without a looper, which also fails the check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlist used off the main thread");
        }
    }

    public int size() {
        return this.items.size();
    }

    /**
     * @return true when other is the same playlist (same playlistId), whatever its tracks.
     */
    public boolean matches(Playlist other) {
        // Two playlists whose playlistId are both null also match.
        return other != null && ObjectUtils.equal(this.playlistId, other.playlistId);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? this.items.get(index) : null;
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index, including -1, is ignored and the current track stays.
        if (isValidIndex(index)) {
            this.currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return itemAt(this.currentIndex);
    }

    public boolean isCurrentTrack(int index) {
        return isValidIndex(index) && index == this.currentIndex;
    }

    public String getItemUrl(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves one step back in play order, from the first to the last.
     *
     * @return false when the playlist is empty.
     */
    public boolean previous() {
        int count = size();
        if (count == 0) {
            return false;
        }
        // With no valid current index positionOf gives -1, so the step lands at -2 and wraps to
        // the last position. Example: with 3 tracks and the current one at position 0, it moves to
        // position 2.
        int position = positionOf(this.currentIndex) - 1;
        if (position < 0) {
            position = count - 1;
        }
        this.currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves one step forward in play order. A completed track repeats when repeating one track.
     * Past the last track it wraps to the first, except when a track completed with repeat off.
     *
     * @return false when nothing follows (the index is unchanged) or the playlist is empty.
     */
    public boolean advance(AdvanceReason reason) {
        int count = size();
        if (count == 0) {
            return false;
        }
        // The index stays where it is, so the same track plays again; a manual skip still moves
        // on.
        if (reason == AdvanceReason.COMPLETED && this.repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(this.currentIndex)) {
            return true;
        }
        // With no valid current track positionOf gives -1, so the first step reaches position 0.
        int position = positionOf(this.currentIndex) + 1;
        if (position >= count) {
            // A MANUAL step always wraps, and a COMPLETED one wraps only with ALL_TRACKS. Example:
            // 3 tracks at position 2 with repeat OFF: COMPLETED returns false, while MANUAL goes
            // to position 0.
            if (this.repeatMode != RepeatMode.ALL_TRACKS && reason != AdvanceReason.MANUAL) {
                return false;
            }
            position = 0;
        }
        this.currentIndex = indexAt(position);
        return true;
    }

    /**
     * Makes a new random play order for SHUFFLE mode.
     */
    public void reshuffle() {
        // The order is rebuilt over the current item count, so it stays a permutation of
        // 0..size-1; an empty playlist gets an empty order, and Collections.shuffle uses its
        // default random source.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        this.shuffleOrder = order;
    }

    /**
     * @return true when the play order is the shuffle order; one that does not fit the items is
     * renewed first.
     */
    private boolean shuffled() {
        if (this.shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // A missing order, or one left over from before tracks were added or removed, is replaced,
        // so positionOf and indexAt can change shuffleOrder as a side effect. Example: 3 entries
        // for 4 items triggers reshuffle.
        if (this.shuffleOrder == null || this.shuffleOrder.size() != size()) {
            reshuffle();
        }
        return true;
    }

    /** The position of an item index in play order, -1 when it is not there. */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        // In SEQUENTIAL mode position and index are the same; an earlier shuffleOrder is kept but
        // ignored.
        return shuffled() ? this.shuffleOrder.indexOf(index) : index;
    }

    /** The item index at a position in play order. */
    private int indexAt(int position) {
        // position must lie in 0..size()-1; previous and advance only pass values in that range.
        return shuffled() ? this.shuffleOrder.get(position) : position;
    }

    /**
     * Builds a playlist from the resource string arrays of track files, titles, descriptions and
     * types. An asset file is given as "folder/name.ext": the folder becomes the playlist's folder
     * and the name the item's uri. A URL is kept whole.
     */
    public static class PlaylistExpander {

        /**
         * build and cancel set RUNNING, DONE and CANCELLED; RESOURCES is used only as a
         * sourceType.
         */
        public enum ExpanderState {IDLE, RUNNING, RESOURCES, DONE, CANCELLED}

        public String playlistId;
        public String title;
        public String tag;
        public String label;
        public String group;
        public String note;
        public String ownerClassName;
        public ExpandTrigger expandTrigger;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public volatile ExpanderState state = ExpanderState.IDLE;
        /** Where the tracks come from: RESOURCES for the resource arrays. */
        public ExpanderState sourceType;

        /**
         * volatile, so a cancel from another thread is seen by a build in progress, which checks
         * it before the loop, at each track and after the loop.
         */
        private volatile boolean cancelled;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public PlaylistExpander(Context context) {
            // Only the owner class name is taken from the context; playlistId and title stay null
            // until they are set.
            this.ownerClassName = context.getClass().getName();
        }

        public PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The four arrays are parallel by index and are kept as given, not copied. titles,
            // descriptions and types may be shorter or null, and missing entries read as empty
            // strings.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        public PlaylistExpander setResources(String[] files, String[] titles, String[] descriptions,
                                             String[] types) {
            setTracks(files, titles, descriptions, types);
            // build writes the name of this value, "RESOURCES", to the playlist's source.
            this.sourceType = ExpanderState.RESOURCES;
            return this;
        }

        /**
         * @return the new playlist, with no items when no tracks were set, or null when cancelled.
         */
        public Playlist build() {
            // A build cancelled before it starts returns null and leaves state alone; one
            // cancelled midway also returns null, with state CANCELLED as set by cancel.
            if (this.cancelled) {
                return null;
            }
            this.state = ExpanderState.RUNNING;
            Playlist p = new Playlist();
            p.id = this.playlistId;
            p.playlistId = this.playlistId;
            p.name = this.title;
            p.title = this.title;
            p.tag = this.tag;
            p.label = this.label;
            p.group = this.group;
            p.note = this.note;
            p.ownerClassName = this.ownerClassName;
            p.expandTrigger = this.expandTrigger;
            // Without setResources, sourceType is null, and so is the playlist's source.
            p.source = this.sourceType != null ? this.sourceType.name() : null;
            // Null modes are skipped, so the playlist keeps its defaults SEQUENTIAL and OFF.
            if (this.shuffleMode != null) {
                p.shuffleMode = this.shuffleMode;
            }
            if (this.repeatMode != null) {
                p.repeatMode = this.repeatMode;
            }
            if (this.files != null) {
                for (int i = 0; i < this.files.length && !this.cancelled; i++) {
                    String uri = this.files[i];
                    // A type entry of "live" in any case makes a LIVE item; anything else,
                    // including a missing entry, makes an AUDIO item.
                    AudioItem.TrackType type = "live".equalsIgnoreCase(at(this.types, i))
                            ? AudioItem.TrackType.LIVE
                            : AudioItem.TrackType.AUDIO;
                    AudioItem item = new AudioItem(at(this.titles, i), uri, at(this.descriptions, i), type);
                    // For a non-URL entry such as "music/a.mp3" the folder becomes "music" and the
                    // uri "a.mp3". Each such entry overwrites folder, so the last one wins, and an
                    // entry with no slash is kept whole.
                    if (!item.isUrl()) {
                        int slash = uri.lastIndexOf('/');
                        if (slash >= 0) {
                            p.folder = uri.substring(0, slash);
                            item.uri = uri.substring(slash + 1);
                        }
                    }
                    p.items.add(item);
                }
            }
            if (this.cancelled) {
                return null;
            }
            // A shuffled playlist needs a fresh order over the final item count before it is used.
            if (p.shuffleMode == ShuffleMode.SHUFFLE) {
                p.reshuffle();
            }
            this.state = ExpanderState.DONE;
            return p;
        }

        public void cancel() {
            this.cancelled = true;
            this.state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }

        private static String at(String[] array, int i) {
            // Fills the gaps in shorter or null arrays with an empty string instead of throwing.
            return array != null && i < array.length ? array[i] : "";
        }
    }

    /**
     * Reads and writes a playlist as JSON in an app file.
     */
    public static class PlaylistFile {

        /**
         * load checks for CANCELLED and sets FAILED; write sets none of these states.
         */
        public enum FileState {IDLE, WRITING, WRITTEN, FAILED, CANCELLED}

        /**
         * Set to CANCELLED from another thread to stop a load between buffer reads.
         */
        public volatile FileState state = FileState.IDLE;
        /** When the file was written, from its "created" field. */
        public long createdMillis;

        /**
         * Package-private so that Playlist's copy constructor can read it; null until a load
         * succeeds or a playlist is passed in.
         */
        Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist p) {
            this.playlist = p;
        }

        /**
         * @return true when the load was cancelled.
         */
        public boolean hasError() {
            // Only a cancelled load counts; a failed parse sets FAILED and throws instead.
            return this.state == FileState.CANCELLED;
        }

        /**
         * Loads the playlist from an app file.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         * @throws IOException when it cannot be read or is no playlist JSON.
         */
        public void load(Context c, String filename) throws IOException {
            String text;
            // openFileInput reads from the app's private files directory, so filename must be a
            // plain name.
            InputStream in = c.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // The cancel check follows each read, so a buffer read after the cancel is dropped
                // rather than kept.
                while ((n = in.read(buffer)) != -1 && this.state != FileState.CANCELLED) {
                    bytes.write(buffer, 0, n);
                }
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
            // A cancelled load returns without an exception and leaves playlist as it was.
            if (this.state == FileState.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist p = new Playlist();
                p.id = string(json, "id");
                p.name = string(json, "name");
                p.source = string(json, "source");
                p.folder = string(json, "folder");
                p.playlistId = string(json, "playlistId");
                p.title = string(json, "title");
                p.tag = string(json, "tag");
                p.label = string(json, "label");
                p.group = string(json, "group");
                p.note = string(json, "note");
                p.ownerClassName = string(json, "ownerClassName");
                // Fields read through string are optional in the file. repeatMode, shuffleMode,
                // items, shuffleOrder, current, created and each item's trackType are required,
                // and a missing one throws JSONException.
                if (!json.isNull("playerState")) {
                    p.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
                }
                // valueOf throws IllegalArgumentException on an unknown name, which the catch
                // turns into the same IOException as bad JSON.
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                if (!json.isNull("expandTrigger")) {
                    p.expandTrigger = ExpandTrigger.valueOf(json.getString("expandTrigger"));
                }
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(string(o, "title"), string(o, "uri"), string(o, "description"),
                            AudioItem.TrackType.valueOf(o.getString("trackType")));
                    item.artist = string(o, "artist");
                    item.album = string(o, "album");
                    item.year = string(o, "year");
                    p.items.add(item);
                }
                JSONArray order = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.getInt(i));
                }
                // Set after the items are added, since setCurrentIndex checks the index against
                // them; a stored -1 or a stale index leaves the current track unset.
                p.setCurrentIndex(json.getInt("current"));
                this.createdMillis = json.getLong("created");
                // playlist is replaced only after the whole object has been parsed, so a failed
                // load keeps the previous one.
                this.playlist = p;
            } catch (JSONException | IllegalArgumentException e) {
                // FAILED is set only for a parse failure; a read error from the stream propagates
                // with state unchanged.
                this.state = FileState.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            }
        }

        /**
         * Writes the playlist as JSON, created now.
         */
        public void write(DataOutputStream out) throws IOException {
            Playlist p = this.playlist;
            try {
                JSONObject json = new JSONObject();
                // The time is taken at each write and kept in createdMillis as well as in the
                // file.
                this.createdMillis = System.currentTimeMillis();
                json.put("created", this.createdMillis);
                // JSONObject.put with a null value removes the key, so null fields are left out
                // and read back as null by string.
                json.put("id", p.id);
                json.put("name", p.name);
                json.put("source", p.source);
                json.put("folder", p.folder);
                json.put("playlistId", p.playlistId);
                json.put("title", p.title);
                json.put("tag", p.tag);
                json.put("label", p.label);
                json.put("group", p.group);
                json.put("note", p.note);
                json.put("ownerClassName", p.ownerClassName);
                // A null playerState is left out, so load keeps Stopped for it.
                json.put("playerState", p.playerState != null ? p.playerState.name() : null);
                json.put("repeatMode", p.repeatMode.name());
                json.put("shuffleMode", p.shuffleMode.name());
                json.put("expandTrigger", p.expandTrigger != null ? p.expandTrigger.name() : null);
                JSONArray items = new JSONArray();
                for (AudioItem item : p.items) {
                    JSONObject o = new JSONObject();
                    o.put("title", item.title);
                    o.put("uri", item.uri);
                    o.put("description", item.description);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    o.put("trackType", item.trackType.name());
                    items.put(o);
                }
                json.put("items", items);
                // Saved even in SEQUENTIAL mode, so a later switch to SHUFFLE can reuse the order
                // if it still fits the items.
                json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
                json.put("current", p.currentIndex);
                // Written as UTF-8 text with no length prefix, and write neither flushes nor
                // closes out.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /** A string field, or null when it is absent. */
        private static String string(JSONObject json, String name) throws JSONException {
            // isNull is true both for an absent key and for a JSON null, so either one reads as
            // null.
            return json.isNull(name) ? null : json.getString(name);
        }
    }
}
