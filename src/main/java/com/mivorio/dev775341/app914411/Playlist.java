/*
 * Holds an ordered list of AudioItems plus a play position, and steps through it either in list
 * order or in a shuffled order kept as an array of indexes. Steps, index changes and reshuffles
 * all lock on Playlist.class, which every instance shares, so sync can wait out a step the player
 * is making. PlaylistExpander builds a playlist from resource string arrays and expands .m3u
 * assets into tracks. PlaylistLoader saves a playlist to a JSON file and rebuilds it, and readFile
 * has to succeed before buildPlaylist.
 */
package com.mivorio.dev775341.app914411;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen with the current index, the shuffle and repeat modes and the player's
 * state. Asset tracks live in the assets under the playlist's folder, which is its name.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /**
     * MANUAL is the user's next, AUTOMATIC the step at the end of a track, which repeats the track
     * under ONE_TRACK and stops after the last one unless ALL_TRACKS repeats the list.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** The application context that list files are read through, from the screens' expanders. */
    private static Context assetContext;

    public String id;
    public String name;
    public String folder;
    public String description;
    public String album;
    public String artist;
    public String image;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public AudioService.State state = AudioService.State.Stopped;

    /**
     * Held by reference: the constructor stores the list it is given, so build passes in a fresh
     * copy.
     */
    private final List<AudioItem> items;
    /** Play order under SHUFFLE: indexes of items, shuffled from the start. */
    private Integer[] order;
    /**
     * -1 means there is no current track; setCurrentIndex maps any out-of-range index to -1, and
     * the steps only store indexes taken from order or list positions.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
        // order is filled with 0..n-1 and shuffled once at construction, so it is ready whenever
        // shuffleMode becomes SHUFFLE; three items might give [2, 0, 1].
        order = new Integer[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        Collections.shuffle(Arrays.asList(order));
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem get(int index) {
        // An out-of-range index, -1 included, gives null instead of throwing, so getCurrentItem
        // returns null when no track is current.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = get(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Takes the class-wide lock so an index change cannot interleave with a step another
        // thread is making.
        synchronized (Playlist.class) {
            currentIndex = isValidIndex(index) ? index : -1;
        }
    }

    public AudioItem getCurrentItem() {
        return get(currentIndex);
    }

    public boolean isCurrent(int index) {
        // The -1 test keeps isCurrent(-1) false even while no track is current.
        return index != -1 && index == currentIndex;
    }

    /**
     * Moves to the next track in play order and returns it, or returns null, leaving the index,
     * when an automatic step passes the last track without ALL_TRACKS.
     */
    public AudioItem next(AdvanceMode mode) {
        synchronized (Playlist.class) {
            if (items.isEmpty()) {
                return null;
            }
            // Under ONE_TRACK an automatic step returns the same track without moving; with no
            // current track it falls through to a normal step.
            if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
                return getCurrentItem();
            }
            // positionOf(-1) is -1 in both modes (under SHUFFLE indexOf finds no -1), so with no
            // current track the step lands on position 0.
            int position = positionOf(currentIndex) + 1;
            // Worked case: three tracks in list order with index 2 current gives position 3. An
            // automatic step without ALL_TRACKS returns null and leaves the index at 2; MANUAL or
            // ALL_TRACKS wraps to 0.
            if (position >= order.length) {
                if (mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                    return null;
                }
                position = 0;
            }
            currentIndex = indexAt(position);
            return getCurrentItem();
        }
    }

    public AudioItem previous() {
        synchronized (Playlist.class) {
            if (items.isEmpty()) {
                return null;
            }
            // Stepping back from the first position wraps to the last; with no current track, -1 -
            // 1 = -2 also wraps, so previous starts at the last track.
            int position = positionOf(currentIndex) - 1;
            currentIndex = indexAt(position < 0 ? order.length - 1 : position);
            return getCurrentItem();
        }
    }

    private int positionOf(int index) {
        // Turns a list index into its place in play order; under SHUFFLE this is a linear search,
        // so with order [2, 0, 1] index 0 sits at position 1.
        return shuffleMode == ShuffleMode.SHUFFLE ? Arrays.asList(order).indexOf(index) : index;
    }

    private int indexAt(int position) {
        // The inverse of positionOf: under SHUFFLE, position 0 of [2, 0, 1] plays index 2, while
        // in list order the position is the index.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Reorders only the play order and leaves currentIndex alone, so the current track stays
     * current and the next step follows its new place.
     */
    public void shuffle() {
        synchronized (Playlist.class) {
            Collections.shuffle(Arrays.asList(order));
        }
    }

    public boolean sharesOrderWith(Playlist other) {
        // True only when both play orders hold the same indexes in the same sequence, which also
        // means equal lengths.
        return other != null && Arrays.equals(order, other.order);
    }

    /** The same playlist, possibly another load of it: same id and name. */
    public boolean matches(Playlist other) {
        // Two null ids, or two null names, count as equal through equal below.
        return other != null && equal(id, other.id) && equal(name, other.name);
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches with AudioItem.isSameAs and returns the first hit, so a repeat of the same
            // track later in the list is never returned.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // An exact, case-sensitive match where the first hit wins; a null argument matches
            // nothing, since equals(null) is false.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Waits for a step that another thread (the player) is making in any playlist, so that the
     * caller then compares and reads current indexes as the player left them.
     */
    public static void sync() {
        synchronized (Playlist.class) {
            // Taking the lock that the steps hold is the whole point.
        }
    }

    /** True when a track type says that its entry is a list to expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Only the type array decides. The loop stops at the shorter of the two arrays, so a LIST
        // type beyond the last file entry is not counted.
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.LIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from the resource arrays. A LIST entry is an .m3u file in the assets under
     * the playlist's folder and expands into its tracks, titled by its #EXTINF lines.
     */
    public static class PlaylistExpander {
        public String id;
        public String name;
        public String description;
        public String album;
        public String artist;
        public String image;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so another thread can cancel an expansion or poll these flags while it runs;
         * expand checks cancelled before each entry and readList before each line.
         */
        private volatile boolean expanding, built, cancelled;

        public PlaylistExpander(Context context) {
            // Only this constructor sets the shared static assetContext that readList opens assets
            // through; the id-and-name constructor relies on an earlier call of this one.
            assetContext = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The four arrays are read side by side by position; expand shows how shorter titles,
         * descriptions or types arrays are filled in.
         */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * expanding stays set for the whole loop and is cleared in finally even when an exception
         * escapes, which isPending relies on. A missing title or description becomes "" and a
         * missing type reaches fromName as null, so files [a, b] with titles [A] give b the title
         * "".
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            expanding = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.fromName(i < types.length ? types[i] : null);
                    String title = i < titles.length ? titles[i] : "";
                    String description = i < descriptions.length ? descriptions[i] : "";
                    if (type == AudioItem.Type.LIST) {
                        // A LIST entry adds no item of its own, only the tracks read from its
                        // file, and each of them gets the entry's description.
                        readList(files[i], description);
                    } else {
                        items.add(new AudioItem(files[i], title, description, type));
                    }
                }
            } finally {
                expanding = false;
            }
            return this;
        }

        private void readList(String file, String description) {
            try {
                // The asset path is the expander's name, a slash, then the entry's file: name
                // "Jazz" and file "mix.m3u" open "Jazz/mix.m3u".
                InputStream in = assetContext.getAssets().open(name + "/" + file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String title = null;
                for (String line = reader.readLine(); line != null && !cancelled; line = reader.readLine()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // For "#EXTINF:123,Song" the title is "Song", the text after the first
                        // comma; with no comma indexOf gives -1, so the whole line becomes the
                        // title.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // A path line takes the title waiting from the last #EXTINF, or its own
                        // text if there is none; other lines starting with # are skipped.
                        AudioItem item = new AudioItem(line, title != null ? title : line, description,
                                AudioItem.Type.ASSET);
                        if (item.isRemote()) {
                            // Entries that isRemote reports become FILE tracks, while local ones
                            // stay ASSET.
                            item.type = AudioItem.Type.FILE;
                        }
                        items.add(item);
                        // Clearing the title makes each #EXTINF apply to one track only.
                        title = null;
                    }
                }
                reader.close();
            } catch (IOException e) {
                // An unreadable list is printed and skipped; tracks read before the failure stay
                // in items.
                e.printStackTrace();
            }
        }

        public Playlist build() {
            // Copies items so that later expand calls on this expander leave a built playlist
            // unchanged; folder is set to name, the same prefix that readList used for asset
            // paths.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.name = name;
            playlist.folder = name;
            playlist.description = description;
            playlist.album = album;
            playlist.artist = artist;
            playlist.image = image;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            built = true;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isExpanding() {
            return expanding;
        }

        /** Made but not yet built. */
        public boolean isPending() {
            // Also true again between expand calls until build runs, since expanding is cleared
            // when each call ends.
            return !built && !expanding;
        }
    }

    /**
     * Writes a playlist to a JSON file in the app's files and reads it back with the time it was
     * written.
     */
    public static class PlaylistLoader {
        public enum StoreState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Volatile because another thread can set CANCELLED while readFile or writeFile runs; both
         * methods look at it.
         */
        public volatile StoreState state = StoreState.IDLE;
        /**
         * Set from the file's timestamp field by readFile; writeFile stores the write time in the
         * file but does not set this field.
         */
        public long timestampMillis;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void readFile(Context context, String fileName) throws IOException {
            state = StoreState.READING;
            InputStream in = context.openFileInput(fileName);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1 && state != StoreState.CANCELLED; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            // Bytes read before a cancellation are dropped without parsing, and the state stays
            // CANCELLED.
            if (state == StoreState.CANCELLED) {
                return;
            }
            try {
                // The text is decoded as UTF-8, matching writeFile. Text that is not JSON, or
                // lacks a timestamp, ends in FAILED without throwing, while an I/O error throws
                // with the state left at READING.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestampMillis = json.getLong("timestamp");
                state = StoreState.DONE;
            } catch (JSONException e) {
                state = StoreState.FAILED;
            }
        }

        public void writeFile(Context context, String fileName) throws IOException {
            state = StoreState.WRITING;
            try {
                JSONObject out = new JSONObject();
                // Stores the whole playlist as one JSON object. The shuffle, repeat and load modes
                // and the play order are not stored, so a reloaded playlist gets the defaults and
                // a fresh shuffle.
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("folder", playlist.folder);
                out.put("description", playlist.description);
                out.put("album", playlist.album);
                out.put("artist", playlist.artist);
                out.put("image", playlist.image);
                // Read back through setCurrentIndex, which turns an index past the saved tracks
                // into -1.
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("shoutcast", item.shoutcast)
                            .put("year", item.year).put("type", item.type.name()));
                }
                out.put("tracks", tracks);
                OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                stream.write(out.toString().getBytes("UTF-8"));
                stream.close();
                // A CANCELLED state set during the write is kept even though the file was written.
                if (state != StoreState.CANCELLED) {
                    state = StoreState.DONE;
                }
            } catch (JSONException e) {
                state = StoreState.FAILED;
                // JSON errors set FAILED and are rethrown as IOException, so callers deal with a
                // single exception type.
                throw new IOException(e);
            }
        }

        /** A track of an unknown or missing type fails the read. */
        public Playlist buildPlaylist(Context context) throws IOException {
            List<AudioItem> items = new ArrayList<AudioItem>();
            // Needs json from a successful readFile first. A missing tracks array gives an empty
            // playlist; optString gives "" for a missing uri, title or description, while album,
            // artist, shoutcast and year fall back to null.
            JSONArray tracks = json.optJSONArray("tracks");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                AudioItem.Type type;
                try {
                    // valueOf needs the exact constant name that writeFile stored with name(); a
                    // missing type reads as "" and fails as well.
                    type = AudioItem.Type.valueOf(track.optString("type"));
                } catch (IllegalArgumentException e) {
                    state = StoreState.FAILED;
                    throw new IOException("Unknown track type in playlist file", e);
                }
                AudioItem item = new AudioItem(track.optString("uri"), track.optString("title"),
                        track.optString("description"), type);
                item.album = track.optString("album", null);
                item.artist = track.optString("artist", null);
                item.shoutcast = track.optString("shoutcast", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            Playlist result = new Playlist(items);
            result.id = json.optString("id", null);
            result.name = json.optString("name", null);
            result.folder = json.optString("folder", null);
            result.description = json.optString("description", null);
            result.album = json.optString("album", null);
            result.artist = json.optString("artist", null);
            result.image = json.optString("image", null);
            // -1 when the field is absent, which leaves no track current.
            result.setCurrentIndex(json.optInt("currentIndex", -1));
            return result;
        }

        public boolean isReading() {
            return state == StoreState.READING;
        }

        public boolean isWriting() {
            return state == StoreState.WRITING;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean isFailed() {
            return state == StoreState.FAILED;
        }
    }
}
