package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Tracks with a current track (a list index) and a play order: the list order, or a shuffled
 * order while shuffleMode is SHUFFLE. Modes are stored by name, so their names are saved data.
 */
public class Playlist {
    /**
     * The names of this enum and of RepeatMode are written to the saved JSON and read back with
     * valueOf. Renaming a constant makes old files load as corrupt.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the current track ended. */
    public enum TrackAdvance { MANUAL, AUTOMATIC }

    public enum PlaylistLoadMode { AUTOMATIC }

    /** Written whenever a playlist is made (often on a manager's worker thread). */
    private static volatile int generation;

    public String folder;
    public String id;
    public String name;
    public String playlistId;
    public String description;
    public String category;
    public String author;
    public String tags;
    public String imageUrl;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * The list is owned by this playlist alone; build() hands over a copy, so the builder cannot
     * change it afterwards.
     */
    private final List<AudioItem> items;
    /** List indices in shuffled play order, shuffled on first use in SHUFFLE mode. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * Once set, this stays true. Switching to SEQUENTIAL and back to SHUFFLE reuses the old
     * shuffled order.
     */
    private boolean shuffled;
    /**
     * This is a list index, not a play position, and -1 means no track. setCurrentIndex does not
     * check the range; getCurrent then returns null.
     */
    private int currentIndex;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            this.order.add(i);
        }
        this.currentIndex = items.isEmpty() ? -1 : 0;
        // Only the volatile write matters here: it publishes the new playlist's fields to threads
        // that later call syncState.
        generation++;
    }

    /**
     * Reads the volatile written by every new playlist, so playlists made on the managers' worker
     * threads are fully visible to the calling thread afterwards.
     */
    static int syncState() {
        return generation;
    }

    /** True when a resource track of type {@code playlist} names a remote list to expand. */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        for (int i = 0; i < types.length; i++) {
            // The arrays are parallel, so files needs at least as many entries as types.
            if ("playlist".equals(types[i]) && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return this.items.size();
    }

    public boolean isValid(int index) {
        return index >= 0 && index < this.items.size();
    }

    public AudioItem get(int index) {
        return isValid(index) ? this.items.get(index) : null;
    }

    public AudioItem getCurrent() {
        return get(this.currentIndex);
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    public boolean isCurrentItem(int index) {
        return index == this.currentIndex && isValid(index);
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < this.items.size(); i++) {
            // With duplicate tracks, the first match wins.
            if (this.items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < this.items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null url finds the first track with
            // no url.
            if (TextUtils.equals(this.items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /** Reorders the play order, always into an order other than the one before. */
    public void shuffle() {
        List<Integer> before = new ArrayList<>(this.order);
        do {
            Collections.shuffle(this.order);
        } while (this.order.size() > 1 && this.order.equals(before));
        this.shuffled = true;
    }

    private boolean isShuffling() {
        // The order is shuffled lazily, on the first use in SHUFFLE mode.
        if (this.shuffleMode == ShuffleMode.SHUFFLE && !this.shuffled) {
            shuffle();
        }
        return this.shuffleMode == ShuffleMode.SHUFFLE;
    }

    private int playIndex(int position) {
        // In SEQUENTIAL mode a play position is the list index itself.
        return isShuffling() ? this.order.get(position) : position;
    }

    /** Position of the current track in play order, -1 when there is none. */
    private int playPosition() {
        if (!isValid(this.currentIndex)) {
            return -1;
        }
        return isShuffling() ? this.order.indexOf(this.currentIndex) : this.currentIndex;
    }

    /**
     * Moves to the next track in play order; false when there is none to play. A track that ended
     * repeats under ONE_TRACK; past the last track the order wraps unless repeat is OFF.
     */
    public boolean advance(TrackAdvance advance) {
        if (this.items.isEmpty()) {
            return false;
        }
        // A track that ends by itself repeats under ONE_TRACK, but a MANUAL next still moves on.
        if (advance == TrackAdvance.AUTOMATIC && this.repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // With no valid current track, playPosition is -1, so this picks the first track in play
        // order. With three tracks and the current one at position 2, the result 3 equals size and
        // wraps.
        int position = playPosition() + 1;
        if (position == this.items.size()) {
            if (this.repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        this.currentIndex = playIndex(position);
        return true;
    }

    /** Moves back in play order; at the first track wraps to the last unless repeat is OFF. */
    public boolean previous() {
        if (this.items.isEmpty()) {
            return false;
        }
        // With no valid current track this is -2, so previous() goes to the last track, or returns
        // false when repeat is OFF.
        int position = playPosition() - 1;
        if (position < 0) {
            if (this.repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = this.items.size() - 1;
        }
        this.currentIndex = playIndex(position);
        return true;
    }

    /** Describes the same list: the same id, the key it was built under. */
    public boolean sameAs(Playlist other) {
        // Two playlists with null ids count as the same list.
        return other != null && TextUtils.equals(this.id, other.id);
    }

    /** The same instance, or the same list with the same tracks in the same play order. */
    public boolean matches(Playlist other) {
        if (other == this) {
            return true;
        }
        if (!sameAs(other) || other.size() != size() || other.shuffleMode != this.shuffleMode) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // This compares play order, so it may shuffle either playlist lazily on first use.
            if (!this.items.get(i).isSameTrack(other.items.get(i)) || playIndex(i) != other.playIndex(i)) {
                return false;
            }
        }
        return true;
    }

    public boolean equalsPlaylist(Object other) {
        return other instanceof Playlist && matches((Playlist) other);
    }

    /**
     * Builds a playlist from the four parallel track arrays (files, titles, descriptions, types).
     * addTracks runs on a worker thread and fetches each {@code playlist} track's remote .m3u or
     * .pls; cancel() may come from another thread.
     */
    public static class PlaylistBuilder {
        /**
         * The limit applies to the connect and to each read separately, not to the whole fetch.
         */
        private static final int TIMEOUT_MS = 15000;
        /** "folder/name": the playlist's id, and its asset folder before the last '/'. */
        public String key;
        public PlaylistLoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String playlistId;
        public String description;
        public String category;
        public String author;
        public String tags;
        public String imageUrl;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * These flags are volatile because cancel() and the state queries run on other threads
         * than addTracks.
         */
        private volatile boolean running;
        private volatile boolean built;
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile HttpURLConnection connection;

        /** A playlist named after the app. */
        public PlaylistBuilder(Context context) {
            // A null key gives the playlist a null id and an empty folder.
            this(null, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        }

        public PlaylistBuilder(String id, String name) {
            this.key = id;
            this.name = name;
        }

        /** Adds the tracks as they are; {@code playlist} tracks stay unexpanded. */
        public PlaylistBuilder withResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            String[] fileArray = resources.getStringArray(files);
            String[] titleArray = resources.getStringArray(titles);
            String[] descriptionArray = resources.getStringArray(descriptions);
            String[] typeArray = resources.getStringArray(types);
            for (int i = 0; i < fileArray.length; i++) {
                // The arrays are parallel. A type must be the name of an AudioItem.Source constant
                // in any case; anything else throws IllegalArgumentException.
                this.items.add(track(fileArray[i], titleArray[i], descriptionArray[i], typeArray[i]));
            }
            return this;
        }

        /** Adds the tracks, each {@code playlist} track replaced by the entries of its remote list. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.running = true;
            try {
                // Cancellation is checked before each track. Tracks already added stay in the
                // builder, but build() then returns null.
                for (int i = 0; i < files.length && !this.cancelled; i++) {
                    if ("playlist".equals(types[i])) {
                        expand(files[i], titles[i], descriptions[i]);
                    } else {
                        this.items.add(track(files[i], titles[i], descriptions[i], types[i]));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                this.failed = true;
            } finally {
                this.running = false;
            }
            return this;
        }

        private static AudioItem track(String file, String title, String description, String type) {
            return new AudioItem(title, description, file, AudioItem.Source.valueOf(type.toUpperCase(Locale.ROOT)));
        }

        /** An entry with a known length is an audio file; -1 or no length means a live stream. */
        private static AudioItem entry(String url, String title, String description, String length) {
            // A length of "-1", or an .m3u line without #EXTINF, gives a STREAM; "0" or "300"
            // gives a URL file.
            boolean live = length == null || length.startsWith("-");
            return new AudioItem(title, description, url, live ? AudioItem.Source.STREAM : AudioItem.Source.URL);
        }

        /** Fetches a .pls ("[playlist]", FileN/TitleN/LengthN) or an .m3u (#EXTINF:length,title). */
        private void expand(String url, String title, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // The connection is kept in the field so that cancel() can disconnect it from another
            // thread, which makes a blocked read here throw.
            this.connection = connection;
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                Map<String, String> pls = null;
                String entryTitle = null;
                String length = null;
                for (String line = reader.readLine(); line != null && !this.cancelled; line = reader.readLine()) {
                    line = line.trim();
                    // After "[playlist]", key=value lines go into the map and plain lines are no
                    // longer taken as .m3u entries.
                    if ("[playlist]".equalsIgnoreCase(line)) {
                        pls = new HashMap<>();
                    } else if (pls != null && line.indexOf('=') > 0) {
                        int equals = line.indexOf('=');
                        pls.put(line.substring(0, equals).toLowerCase(Locale.ROOT), line.substring(equals + 1).trim());
                    } else if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:123,Song" gives length "123" and title "Song". The 8 is the
                        // length of "#EXTINF:", and a line with no comma has no title.
                        length = line.substring(8, comma < 0 ? line.length() : comma).trim();
                        entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (pls == null && line.length() > 0 && !line.startsWith("#")) {
                        String entryUrl = new URL(new URL(url), line).toString();
                        this.items.add(entry(entryUrl, TextUtils.isEmpty(entryTitle) ? title : entryTitle, description, length));
                        // An #EXTINF line applies only to the next URL line.
                        entryTitle = null;
                        length = null;
                    }
                }
                // Entries are read from File1 upward and stop at the first gap, so File1, File2,
                // File4 leaves out File4. The order follows the numbers, not the lines.
                for (int n = 1; pls != null && pls.containsKey("file" + n); n++) {
                    String plsTitle = pls.get("title" + n);
                    this.items.add(entry(pls.get("file" + n), TextUtils.isEmpty(plsTitle) ? title : plsTitle, description, pls.get("length" + n)));
                }
            } finally {
                connection.disconnect();
            }
        }

        /** Stops addTracks, also in the middle of a fetch. */
        public void cancel() {
            this.cancelled = true;
            // The field is copied into a local first because another thread can replace it between
            // the null check and the call.
            HttpURLConnection connection = this.connection;
            if (connection != null) {
                connection.disconnect();
            }
        }

        public boolean isCancelled() {
            return this.cancelled;
        }

        public boolean isRunning() {
            return this.running;
        }

        /** Not built yet. */
        public boolean isPending() {
            return !this.built;
        }

        /** Null when cancelled or when a remote list could not be fetched. */
        public Playlist build() {
            // built is set even when null is returned, so isPending is false after any call.
            this.built = true;
            if (this.cancelled || this.failed) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<>(this.items));
            playlist.id = this.key;
            int slash = this.key != null ? this.key.lastIndexOf('/') : -1;
            // A key of "radio/jazz" gives the folder "radio". A key with no slash, or with only a
            // leading one such as "/jazz", gives "".
            playlist.folder = slash > 0 ? this.key.substring(0, slash) : "";
            playlist.name = this.name;
            playlist.playlistId = this.playlistId;
            playlist.description = this.description;
            playlist.category = this.category;
            playlist.author = this.author;
            playlist.tags = this.tags;
            playlist.imageUrl = this.imageUrl;
            playlist.repeatMode = this.repeatMode;
            playlist.shuffleMode = this.shuffleMode;
            return playlist;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files dir, with its save time, and loads it back.
     * Another thread may set state to CANCELLED to stop a load.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.IDLE;
        /** Save time of the loaded or saved file, in milliseconds. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A missing file throws FileNotFoundException, a corrupt one IOException. */
        public void load(Context context, String filename) throws IOException {
            this.state = LoaderState.LOADING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 at the end and never 0 for a non-empty buffer, so n > 0 reads
                // the whole file.
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                // Cancellation is seen only after the whole file is read. The state stays
                // CANCELLED and the previous playlist is kept.
                if (this.state == LoaderState.CANCELLED) {
                    return;
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                this.timestamp = json.getLong("timestamp");
                this.playlist = fromJson(json);
                this.state = LoaderState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Corrupt playlist file " + filename, e);
            } finally {
                // Any exception, including FileNotFoundException, leaves LOADING behind and turns
                // it into FAILED. DONE and CANCELLED are left as they are.
                if (this.state == LoaderState.LOADING) {
                    this.state = LoaderState.FAILED;
                }
            }
        }

        public void save(Context context, String filename) throws IOException {
            this.state = LoaderState.SAVING;
            try {
                long now = System.currentTimeMillis();
                // The save time is taken before writing, but timestamp is updated only after the
                // write succeeds.
                byte[] json = toJson(this.playlist, now).toString().getBytes(StandardCharsets.UTF_8);
                // MODE_PRIVATE replaces any earlier file of the same name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json);
                }
                this.timestamp = now;
                this.state = LoaderState.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (this.state == LoaderState.SAVING) {
                    this.state = LoaderState.FAILED;
                }
            }
        }

        /** The playlist read by load(). */
        public Playlist getPlaylist(Context context) {
            return this.playlist;
        }

        public boolean isCancelled() {
            return this.state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return this.state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return this.state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return this.state == LoaderState.SAVING;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                // org.json's put with a null value leaves the key out, and fromJson's
                // optString(..., null) turns a missing key back into null.
                tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                        .put("url", item.url).put("artist", item.artist).put("album", item.album)
                        .put("year", item.year).put("source", item.source.name()));
            }
            // The shuffled order is not saved, so a SHUFFLE playlist gets a new order on first use
            // after loading.
            return new JSONObject().put("timestamp", timestamp).put("id", playlist.id).put("name", playlist.name)
                    .put("playlistId", playlist.playlistId).put("folder", playlist.folder)
                    .put("description", playlist.description).put("category", playlist.category)
                    .put("author", playlist.author).put("tags", playlist.tags).put("imageUrl", playlist.imageUrl)
                    .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                    .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.optString("title", null), track.optString("description", null),
                        track.getString("url"), AudioItem.Source.valueOf(track.getString("source")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.playlistId = json.optString("playlistId", null);
            playlist.folder = json.optString("folder", null);
            playlist.description = json.optString("description", null);
            playlist.category = json.optString("category", null);
            playlist.author = json.optString("author", null);
            playlist.tags = json.optString("tags", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            // The saved index is taken as it stands, replacing the 0 or -1 set by the constructor.
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }
    }
}
