/*
 * Holds an ordered list of tracks with a cursor, a play order and a repeat mode. It moves the
 * cursor for previous and next by mapping list indexes to play positions, through a shuffled
 * permutation when the order is SHUFFLE. Three nested helpers create playlists. PlaylistBuilder
 * reads a screen's string-array resources. PlaylistExpander reads the same arrays but fetches
 * remote M3U lists over HTTP and puts their entries in their place. PlaylistLoader saves a
 * playlist as JSON in app-private storage and restores it in a read step and then a parse step,
 * checking between steps a volatile state that another thread may set to CANCELLED.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A list of tracks with a cursor (the current index, a position in the list) and a play order.
 * In SHUFFLE order the tracks are visited in the order of a random permutation of the indexes;
 * in SEQUENTIAL order they are visited as listed.
 */
public class Playlist {

    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /**
     * MANUAL is a press of next; COMPLETED is the end of a track.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The asset sub-folder of the tracks; assets live in assets/audio/. */
    private static final String DEFAULT_FOLDER = "audio";

    /**
     * Compared by isSamePlaylist and isEquivalent through TextUtils.equals, so two playlists with
     * null ids also count as the same.
     */
    public String id;
    public String title;
    public String description;
    public String image;
    public String creator;
    public String location;
    public String info;
    public String annotation;
    public String album;
    public String artist;
    public String artwork;
    /** Asset sub-folder: folder "audio" and location "a.mp3" open "audio/a.mp3". */
    public String folder;
    public String ownerClassName;
    /** When the playlist was saved, in epoch milliseconds; 0 if never. */
    public long timestamp;
    /**
     * Written to JSON only when non-null; the expander never sets it.
     */
    public LoadMode loadMode;
    /**
     * Kept when the builder's playOrder is null or the JSON has no "playOrder".
     */
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * The adapter bolds the current row only while this is not Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Each playlist gets its own list: the builder and the expander pass a fresh copy, so later
     * builder calls cannot change a built playlist.
     */
    private final List<AudioItem> items;
    /** order[position] is the index of the track played at that position in SHUFFLE order. */
    private int[] order;
    /**
     * -1 means no current track. setCurrentIndex stores any value unchecked, so getCurrentItem
     * returns null for an index out of range.
     */
    private int currentIndex;

    /**
     * The order starts as the identity, [0, 1, 2, ...], so play positions equal indexes until
     * shuffle runs. A non-empty list starts at track 0; an empty one starts at -1.
     */
    private Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * True when a track of the resource arrays is a remote list, which the playlist manager has
     * to fetch and expand before the playlist can be shown.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // The loop runs only to the shorter of the two arrays, and the file names are not read.
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.REMOTE_LIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Playlists keep no shared state, so there is nothing to check.
     */
    public static void verifyState() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getLocation(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.location : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 guard keeps a playlist with no current track from matching a request for index
        // -1.
        return index != -1 && index == currentIndex;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Only the ids are compared; the tracks and the order may differ.
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * True for a playlist with the same id, the same tracks and the same play order.
     */
    public boolean isEquivalent(Object other) {
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        // The size check comes before the loop, so playlist.items.get(i) stays in range. Two
        // SHUFFLE copies of the same tracks are not equivalent when their permutations differ.
        if (!isSamePlaylist(playlist) || playlist.size() != size() || !hasSameOrder(playlist)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.isSame(items.get(i), playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares element by element, so the same permutation in separate arrays matches.
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * Makes a new random order. The current track is put first, so every other track is reached
     * from it before the order ends.
     */
    public void shuffle() {
        Random random = new Random();
        // Fisher-Yates: each step swaps slot i with a random slot j in 0..i, so every permutation
        // of the current order is equally likely.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // Then the current track is swapped into slot 0. For example, order [2,0,1] with current 1
        // gives position 2, and the order becomes [1,0,2]. A position of 0 needs no swap, and -1
        // (no current track) leaves the order as shuffled.
        int position = positionOf(currentIndex, order);
        if (position > 0) {
            order[position] = order[0];
            order[0] = currentIndex;
        }
    }

    /**
     * Returns the first match by AudioItem.isSame, or -1.
     */
    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.isSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first track whose location equals the argument, or -1; a null argument matches a
     * track with a null location.
     */
    public int indexOfLocation(String location) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).location, location)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the track before the current one in play order. At the first track it wraps to
     * the last only with ALL_TRACKS; otherwise it stays and returns false.
     */
    public boolean movePrevious() {
        // Works in play positions, not indexes. With no valid current track the position is -1,
        // and neither branch applies, so the result is false.
        int position = playPositionOf(currentIndex);
        if (position > 0) {
            currentIndex = indexAtPlayPosition(position - 1);
            return true;
        }
        if (position == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            // For example, SEQUENTIAL with 3 tracks and current 0 wraps to index 2.
            currentIndex = indexAtPlayPosition(items.size() - 1);
            return true;
        }
        return false;
    }

    /**
     * Moves to the next track in play order. A completed track is repeated with ONE_TRACK. At the
     * last track it wraps to the first only with ALL_TRACKS; otherwise it stays and returns false.
     */
    public boolean moveNext(AdvanceReason reason) {
        // ONE_TRACK holds only at the end of a track; a manual next still advances.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // With no valid current track the position is -1, so the next test starts at play position
        // 0. For example, SHUFFLE with order [1,0,2] and current 0 gives position 1, so the next
        // track is index 2.
        int position = playPositionOf(currentIndex);
        if (position + 1 < items.size()) {
            currentIndex = indexAtPlayPosition(position + 1);
            return true;
        }
        // An empty list reaches this test with position -1 and fails it, so it returns false.
        if (position >= 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = indexAtPlayPosition(0);
            return true;
        }
        return false;
    }

    private int playPositionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        // In SEQUENTIAL order the play position is the index itself.
        return (playOrder == PlayOrder.SHUFFLE) ? positionOf(index, order) : index;
    }

    private int indexAtPlayPosition(int position) {
        // The caller must pass a position in 0..size-1, or the SHUFFLE branch throws.
        return (playOrder == PlayOrder.SHUFFLE) ? order[position] : position;
    }

    /**
     * A linear search; -1 when the index is absent from the order.
     */
    private static int positionOf(int index, int[] order) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A missing or shorter array gives "" instead of throwing, so the title and description arrays
     * may be shorter than the files array.
     */
    private static String valueAt(String[] values, int index) {
        return (values != null && index < values.length) ? values[index] : "";
    }

    /**
     * Builds a playlist from the four track arrays of a screen (files, titles, descriptions,
     * types), or an empty one holding only the id and modes.
     */
    public static class PlaylistBuilder {
        public String id;
        public String ownerClassName;
        /**
         * Callers that never set folder get "audio".
         */
        public String folder = DEFAULT_FOLDER;
        public LoadMode loadMode;
        /**
         * A null playOrder or repeatMode leaves the Playlist defaults, SEQUENTIAL and OFF.
         */
        public PlayOrder playOrder;
        public RepeatMode repeatMode;

        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
        }

        /**
         * Adds one track per entry of the files array, appending to any earlier call. Titles and
         * descriptions go through valueAt; types are read at the same index as files.
         */
        public PlaylistBuilder fromResources(Context context, int filesArrayRes, int titlesArrayRes,
                int descriptionsArrayRes, int typesArrayRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesArrayRes);
            String[] titles = resources.getStringArray(titlesArrayRes);
            String[] descriptions = resources.getStringArray(descriptionsArrayRes);
            String[] types = resources.getStringArray(typesArrayRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i),
                        AudioItem.Type.fromName(types[i])));
            }
            return this;
        }

        public Playlist build() {
            // Copies the list, so the builder may keep adding tracks for a later build.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.ownerClassName = ownerClassName;
            playlist.folder = folder;
            playlist.loadMode = loadMode;
            if (playOrder != null) {
                playlist.playOrder = playOrder;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            // The shuffle runs after the order is set, so it puts the first track (current index
            // 0) at play position 0.
            if (playlist.playOrder == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in app-private storage:
     * {"playlist":{"id", "title", the other text fields, "folder", "playOrder", "repeatMode",
     * "loadMode", "owner", "timestamp", "track":[{"location", "title", "description", "type",
     * "artist", "album", "year"}]}}. Loading takes two steps: read fetches the file and its save
     * time, and parse builds the playlist, so a stale file need not be parsed. The managers cancel
     * by setting state to CANCELLED from the main thread; it is checked between steps.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so a CANCELLED written on the main thread is seen by the thread running read
         * or parse.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** The save time stored in the file (after read) or written to it (after write). */
        public long timestamp;

        private final Playlist playlist;
        /**
         * Held between read and parse; null until read has succeeded.
         */
        private JSONObject json;

        /**
         * No playlist is held, so this loader is only for read and parse; write serializes the
         * constructor's playlist.
         */
        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its save time. A missing file throws FileNotFoundException.
         */
        public void read(Context context, String filename) throws IOException {
            // A loader cancelled before it starts returns at once, leaving the state CANCELLED and
            // json null.
            if (!start()) {
                return;
            }
            try {
                // readText closes the stream on every path.
                String text = readText(context.openFileInput(filename));
                // A cancel after the file is read skips the JSON step; json stays null, so a later
                // parse throws "Playlist not read".
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(text).getJSONObject("playlist");
                // A file without "timestamp" reads as 0, the same as a playlist that was never
                // saved.
                timestamp = json.optLong("timestamp", 0L);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // JSON errors are wrapped so that callers catch only IOException.
                throw new IOException("Bad playlist file " + filename, e);
            }
            // Changes RUNNING to DONE only, so a cancel during the read stays CANCELLED.
            finish();
        }

        /**
         * Builds the playlist from what read fetched. Returns null when cancelled.
         */
        public Playlist parse(Context context) throws IOException {
            // read must have succeeded first.
            if (json == null) {
                throw new IOException("Playlist not read");
            }
            if (!start()) {
                return null;
            }
            try {
                List<AudioItem> items = new ArrayList<AudioItem>();
                // A file with no "track" array gives an empty playlist.
                JSONArray tracks = json.optJSONArray("track");
                for (int i = 0; tracks != null && i < tracks.length(); i++) {
                    if (isCancelled()) {
                        return null;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    // "location" and "type" are required: getString throws JSONException, and the
                    // loader fails. A missing title or description becomes "".
                    AudioItem item = new AudioItem(track.getString("location"),
                            track.optString("title", ""), track.optString("description", ""),
                            AudioItem.Type.fromName(track.getString("type")));
                    // Missing fields come back as null, because null is the fallback.
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist result = new Playlist(items);
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.description = json.optString("description", null);
                result.image = json.optString("image", null);
                result.creator = json.optString("creator", null);
                result.location = json.optString("location", null);
                result.info = json.optString("info", null);
                result.annotation = json.optString("annotation", null);
                result.album = json.optString("album", null);
                result.artist = json.optString("artist", null);
                result.artwork = json.optString("artwork", null);
                result.folder = json.optString("folder", null);
                result.ownerClassName = json.optString("owner", null);
                result.timestamp = timestamp;
                // The modes are stored by enum name. An unknown name makes valueOf throw
                // IllegalArgumentException, which is reported as a bad playlist.
                if (json.has("loadMode")) {
                    result.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                }
                if (json.has("playOrder")) {
                    result.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
                }
                if (json.has("repeatMode")) {
                    result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                }
                // The permutation is never saved, so a SHUFFLE playlist gets a fresh one on every
                // parse, with track 0 first.
                if (result.playOrder == PlayOrder.SHUFFLE) {
                    result.shuffle();
                }
                finish();
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Bad playlist", e);
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void write(Context context, String filename) throws IOException {
            // Sets RUNNING without checking for a cancel, so a write always runs.
            state = LoaderState.RUNNING;
            // The same time goes into the file and into playlist.timestamp.
            timestamp = System.currentTimeMillis();
            try {
                JSONObject root = new JSONObject();
                root.put("playlist", toJson(playlist, timestamp));
                // MODE_PRIVATE replaces any earlier file of the same name.
                Writer writer = new OutputStreamWriter(
                        context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
                try {
                    writer.write(root.toString());
                } finally {
                    writer.close();
                }
                // Set only after the write succeeds, so a failed write leaves the playlist's save
                // time unchanged.
                playlist.timestamp = timestamp;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write playlist", e);
            }
            finish();
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /** False when already cancelled, so a cancel before the start is kept. */
        private boolean start() {
            if (isCancelled()) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        /**
         * A cancel made while a step runs is not overwritten by DONE.
         */
        private void finish() {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            // Android's JSONObject.put removes the key when the value is null, so null fields are
            // left out and parse reads them back as null.
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("image", playlist.image);
            json.put("creator", playlist.creator);
            json.put("location", playlist.location);
            json.put("info", playlist.info);
            json.put("annotation", playlist.annotation);
            json.put("album", playlist.album);
            json.put("artist", playlist.artist);
            json.put("artwork", playlist.artwork);
            json.put("folder", playlist.folder);
            json.put("owner", playlist.ownerClassName);
            json.put("timestamp", timestamp);
            if (playlist.loadMode != null) {
                json.put("loadMode", playlist.loadMode.name());
            }
            // playOrder and repeatMode are always written, since a Playlist never holds them as
            // null.
            json.put("playOrder", playlist.playOrder.name());
            json.put("repeatMode", playlist.repeatMode.name());
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("location", item.location);
                track.put("title", item.title);
                track.put("description", item.description);
                // The type is written in lower case and read back through AudioItem.Type.fromName.
                track.put("type", item.type.name().toLowerCase(Locale.US));
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                tracks.put(track);
            }
            json.put("track", tracks);
            return json;
        }
    }

    /**
     * Builds a playlist from the four track arrays, fetching each remote list and putting its
     * entries in its place. A remote list is a plain M3U file in UTF-8: one URL per line (relative
     * URLs are taken from the list's own address), blank lines and lines starting with "#" are
     * skipped, except "#EXTINF:duration,Title", which gives the title of the next entry. A
     * duration of -1 (no length) marks the entry as a LIVE_STREAM; other entries are URL tracks.
     * Each entry takes the description of its list. A failed fetch fails the expansion and build()
     * returns null; cancel() from the main thread stops it between entries.
     */
    public static class PlaylistExpander {
        /**
         * 15 seconds, applied to the connect and to each read.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        /**
         * Copied into the playlist by build; they do not affect the expansion.
         */
        public String description;
        public String image;
        public String creator;
        public String location;
        public String info;
        public String annotation;
        public String album;
        public String artist;
        public String artwork;

        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile, so a cancel() from the main thread is seen by the expanding thread.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Runs on the caller's thread and blocks on the network for each remote list.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            // The files array drives the loop; types are read at the same index.
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                AudioItem.Type type = AudioItem.Type.fromName(types[i]);
                if (type == AudioItem.Type.REMOTE_LIST) {
                    try {
                        addRemoteList(files[i], valueAt(descriptions, i));
                    } catch (IOException e) {
                        e.printStackTrace();
                        state = PlaylistLoader.LoaderState.FAILED;
                        return this;
                    }
                } else {
                    items.add(new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i),
                            type));
                }
            }
            // Changes RUNNING to DONE only, so a cancel during the loop stays CANCELLED.
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        /**
         * Returns null when the expansion failed or was cancelled.
         */
        public Playlist build() {
            if (isCancelled() || state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            // The playlist keeps the defaults, SEQUENTIAL and OFF, with current index 0 when it
            // has tracks.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.image = image;
            playlist.creator = creator;
            playlist.location = location;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.album = album;
            playlist.artist = artist;
            playlist.artwork = artwork;
            playlist.folder = DEFAULT_FOLDER;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        private void addRemoteList(String listLocation, String listDescription) throws IOException {
            // A malformed address throws MalformedURLException, an IOException, so it fails the
            // expansion like a failed fetch.
            URL listUrl = new URL(listLocation);
            HttpURLConnection connection = (HttpURLConnection) listUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                // Any status other than 200 fails the list.
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + listLocation);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String entryTitle = "";
                boolean live = false;
                String line;
                // A cancel stops reading; entries already added stay in items, but build returns
                // null.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // substring(8) skips the eight characters of "#EXTINF:". For example,
                        // "#EXTINF:-1,Radio One" gives duration "-1" and title "Radio One", and
                        // "#EXTINF:215,Song" gives "215", which is not live.
                        String duration = (comma < 0) ? line.substring(8) : line.substring(8, comma);
                        // Any duration that starts with "-" marks the entry as live, not only -1.
                        live = duration.trim().startsWith("-");
                        entryTitle = (comma < 0) ? "" : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // A line with no scheme is resolved against the list's own address, so a
                        // bare file name points into the list's directory.
                        String entryLocation = new URL(listUrl, line).toString();
                        items.add(new AudioItem(entryLocation, entryTitle, listDescription,
                                live ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.URL));
                        // The title and the live flag are reset after each entry, so one #EXTINF
                        // line applies to one entry only.
                        entryTitle = "";
                        live = false;
                    }
                }
                reader.close();
            } finally {
                // Runs on success, on failure and on a bad status alike.
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the whole stream as UTF-8 in 4096-char chunks and closes it even when reading fails.
     */
    private static String readText(InputStream in) throws IOException {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
            return text.toString();
        } finally {
            in.close();
        }
    }
}
