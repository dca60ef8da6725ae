/*
 * Holds an ordered track list, a current index and, for shuffle, a separate list of item indexes;
 * nextTrack and previousTrack step through whichever order playOrder returns and store the new
 * current index. Two nested classes create playlists: PlaylistExpander copies its settings into a
 * new Playlist in build and inlines the tracks of remote m3u and pls lists it fetches over HTTP
 * there, so build blocks on the network; PlaylistFile keeps one as JSON, where read parses what a
 * successful open stored. Both give the playlist its id through setIdentity, which derives folder
 * and owner, and both keep a volatile state that build and open check for cancellation.
 */
package com.lannerel.myapp;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with the current track, the play modes and the shuffled order.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC, MANUAL }

    /**
     * Why the player moves on: the listener asked, or the track ended.
     */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    /**
     * Made once by ensureInitialized and shared by every playlist's shuffle.
     */
    private static Random random;

    String playlistId;
    String title;
    String description;
    String source;
    String category;
    String language;
    String baseUrl;
    String cacheDir;
    String contentType;
    String userAgent;
    String sourcePath;
    /**
     * Asset folder of the asset tracks: the part of the id before its last '/'.
     */
    String folder = "";
    /**
     * When setIdentity gets none, it is built from the package name and folder.
     */
    String ownerClassName;
    LoadMode loadMode = LoadMode.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Neither build nor PlaylistFile sets or saves it, so a new or restored playlist starts
     * Stopped.
     */
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Item indexes in play order when shuffled.
     */
    private List<Integer> order = new ArrayList<Integer>();
    private int currentIndex = -1;

    /**
     * Synchronized so only one generator is ever created.
     */
    static synchronized void ensureInitialized() {
        if (random == null)
            random = new Random();
    }

    /**
     * True when a track type names a remote playlist (m3u or pls) that has to be expanded.
     */
    static boolean isSavedPlaylist(Context context, int typesResId, int filesResId) {
        String[] files = context.getResources().getStringArray(filesResId);
        String[] types = context.getResources().getStringArray(typesResId);
        // Only the types decide; files only bound the loop, so types beyond the last file are
        // ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Kind.fromType(types[i]) == AudioItem.Kind.PLAYLIST)
                return true;
        }
        return false;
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

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Out of range, e.g. 5 in a 3-track list, clears the current track to -1 instead of
        // throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentTrack(int index) {
        // -1 never counts as the current track.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins when a URL is listed twice; a null url matches nothing.
            if (url != null && url.equals(items.get(i).url))
                return i;
        }
        return -1;
    }

    public boolean isSameAs(Playlist other) {
        // Two playlists without ids are never the same.
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    /**
     * The same playlist object. A copy with the same tracks keeps its own current track and play
     * order, so it is not equal.
     */
    public boolean equalsPlaylist(Playlist other) {
        return other == this;
    }

    /**
     * A new random play order that starts with the current track.
     */
    public void shuffle() {
        ensureInitialized();
        List<Integer> newOrder = new ArrayList<Integer>();
        // With 4 items and current track 2, indexes 0, 1, 3 are shuffled, say to 3, 0, 1, and 2 is
        // put in front: 2, 3, 0, 1. With no current track every index is shuffled.
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex)
                newOrder.add(i);
        }
        Collections.shuffle(newOrder, random);
        if (isValidIndex(currentIndex))
            newOrder.add(0, currentIndex);
        order = newOrder;
    }

    /**
     * Item indexes in the order they play in the current shuffle mode.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A size change, e.g. after tracks were added, builds a new order; an order of the
            // right size is kept even if the current track moved since.
            if (order.size() != items.size())
                shuffle();
            return order;
        }
        List<Integer> sequence = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
            sequence.add(i);
        return sequence;
    }

    /**
     * Moves to the track that follows and returns its index, or -1 when playback stops there. At
     * the end of a track ONE_TRACK stays on it, ALL_TRACKS wraps to the first and OFF stops after
     * the last; a manual step always wraps.
     */
    public int nextTrack(AdvanceReason reason) {
        if (items.isEmpty())
            return -1;
        // Needs a valid current track; without one ONE_TRACK takes the normal step below.
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return currentIndex;
        List<Integer> playOrder = playOrder();
        // With no current track indexOf gives -1, so position 0: the first track in play order.
        int position = playOrder.indexOf(currentIndex) + 1;
        // With 3 tracks in sequence and current 2 ending: OFF returns -1 and leaves the current
        // track at 2, while ALL_TRACKS or a manual step goes to 0.
        if (position >= playOrder.size()) {
            if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.OFF)
                return -1;
            position = 0;
        }
        currentIndex = playOrder.get(position);
        return currentIndex;
    }

    /**
     * Moves to the track before the current one, wrapping to the last, and returns its index.
     */
    public int previousTrack() {
        if (items.isEmpty())
            return -1;
        List<Integer> playOrder = playOrder();
        // With no current track position is -2, which wraps to the last track.
        int position = playOrder.indexOf(currentIndex) - 1;
        if (position < 0)
            position = playOrder.size() - 1;
        currentIndex = playOrder.get(position);
        return currentIndex;
    }

    /**
     * Builds a playlist from the four track arrays. An entry of a remote playlist type (m3u or
     * pls) is fetched and replaced by the tracks it lists; one that can't be fetched is left out.
     */
    public static class PlaylistExpander {
        /**
         * Copied into the Playlist by build.
         */
        String id;
        String title;
        String description;
        String source;
        String category;
        String language;
        String baseUrl;
        String cacheDir;
        String contentType;
        String userAgent;
        String ownerClassName;
        LoadMode loadMode = LoadMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Volatile so cancel() from another thread is seen between entries in build and between
         * lines in fetchPlaylist.
         */
        private volatile State state = State.PENDING;
        private final List<AudioItem> entries = new ArrayList<AudioItem>();
        private Playlist playlist;

        /**
         * Leaves id and title null; the built playlist then has folder "" and keeps a null owner
         * unless ownerClassName is set.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The arrays are parallel: entry i takes element i of each.
         */
        PlaylistExpander withTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                // The files array sets the count; a missing title or description becomes "" and a
                // missing type is passed to fromType as "".
                entries.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        AudioItem.Kind.fromType(i < types.length ? types[i] : "")));
            }
            return this;
        }

        /**
         * The playlist, or null when it was cancelled or when entries were given and none of
         * them gave a track.
         */
        Playlist build() {
            // From here on isPending is false, even if the build is cancelled or returns null.
            state = State.RUNNING;
            Playlist result = new Playlist();
            result.playlistId = id;
            result.title = title;
            result.description = description;
            result.source = source;
            result.category = category;
            result.language = language;
            result.baseUrl = baseUrl;
            result.cacheDir = cacheDir;
            result.contentType = contentType;
            result.userAgent = userAgent;
            result.loadMode = loadMode;
            result.shuffleMode = shuffleMode;
            result.repeatMode = repeatMode;
            result.setIdentity(id, ownerClassName);
            for (AudioItem entry : entries) {
                // Checked before each entry; a fetch under way is cut short inside fetchPlaylist
                // and the cancel is then caught here or below.
                if (isCancelled())
                    return null;
                if (entry.kind == AudioItem.Kind.PLAYLIST) {
                    try {
                        // fetchPlaylist collects all of a list's tracks before any are added, so a
                        // list that fails halfway adds none.
                        result.items.addAll(fetchPlaylist(entry));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    result.items.add(entry);
                }
            }
            if (isCancelled())
                return null;
            state = State.DONE;
            // E.g. three entries that are all unreachable lists give null, while no entries at all
            // give an empty playlist.
            playlist = !entries.isEmpty() && result.items.isEmpty() ? null : result;
            return playlist;
        }

        Playlist getPlaylist() {
            return playlist;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        /**
         * The tracks an m3u or pls file lists. An entry with length -1 is a live stream.
         */
        private List<AudioItem> fetchPlaylist(AudioItem entry) throws IOException {
            // Blocking network I/O: build has to run off the main thread.
            HttpURLConnection connection = (HttpURLConnection) new URL(entry.url).openConnection();
            if (userAgent != null)
                connection.setRequestProperty("User-Agent", userAgent);
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            try {
                // Any status other than 200 throws, so build skips the entry.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + entry.url);
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream(), StandardCharsets.UTF_8));
                String trackTitle = null;
                boolean live = false;
                // A cancel stops reading with the tracks found so far; build then sees the cancel
                // and returns null.
                for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:" is 8 characters, so the length is what lies between it and
                        // the comma: "#EXTINF:-1,Radio" marks the next URL live with title Radio,
                        // and "#EXTINF:215" gives no title.
                        live = line.substring(8, comma < 0 ? line.length() : comma).trim().equals("-1");
                        trackTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.matches("(?i)file\\d+=.*")) {
                        tracks.add(new AudioItem(line.substring(line.indexOf('=') + 1), entry.title, entry.description, AudioItem.Kind.URL));
                    } else if (line.matches("(?i)title\\d+=.*") && !tracks.isEmpty()) {
                        tracks.get(tracks.size() - 1).title = line.substring(line.indexOf('=') + 1);
                    } else if (line.matches("(?i)length\\d+=-1") && !tracks.isEmpty()) {
                        tracks.get(tracks.size() - 1).kind = AudioItem.Kind.LIVE;
                    } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && !line.contains("=")) {
                        tracks.add(new AudioItem(line, trackTitle != null ? trackTitle : entry.title, entry.description,
                                live ? AudioItem.Kind.LIVE : AudioItem.Kind.URL));
                        // Reset so an #EXTINF line applies only to the URL right after it.
                        trackTitle = null;
                        live = false;
                    }
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
            return tracks;
        }
    }

    /**
     * Sets the id, and from it the asset folder and, when none is given, the owner screen: an id
     * "Audio453074/playlist_0" belongs to the screen Audio453074, whose assets are in the folder
     * of that name.
     */
    private void setIdentity(String id, String owner) {
        playlistId = id;
        // An id without '/', or with it only in front, gives folder "", and then the owner stays
        // as given, null included.
        int slash = id != null ? id.lastIndexOf('/') : -1;
        folder = slash > 0 ? id.substring(0, slash) : "";
        ownerClassName = owner != null || folder.length() == 0 ? owner : Playlist.class.getPackage().getName() + "." + folder;
    }

    /**
     * Writes a playlist with the time it was saved to a file in the app's files folder, and reads
     * it back.
     */
    public static class PlaylistFile {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so CANCELLED set from another thread stops the read loop in open.
         */
        volatile LoadState state = LoadState.PENDING;
        long savedTimeMillis;
        private Playlist playlist;
        /**
         * Set by a successful open and used by read; read has to come after it.
         */
        private JSONObject saved;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its saved time.
         *
         * @throws FileNotFoundException when there is no such file
         */
        void open(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            File file = context.getFileStreamPath(filename);
            try (InputStream in = new FileInputStream(file)) {
                // The whole file goes into one array sized from its length; the loop copes with
                // short reads.
                byte[] data = new byte[(int) file.length()];
                int read = 0;
                while (read < data.length && state != LoadState.CANCELLED) {
                    int count = in.read(data, read, data.length - read);
                    // A file that shrank after its length was taken ends early; only the bytes
                    // read are parsed.
                    if (count < 0)
                        break;
                    read += count;
                }
                // A cancelled open returns with state CANCELLED and saved unchanged.
                if (state == LoadState.CANCELLED)
                    return;
                saved = new JSONObject(new String(data, 0, read, StandardCharsets.UTF_8));
                // A missing or non-numeric savedTime throws JSONException and the state becomes
                // FAILED.
                savedTimeMillis = saved.getLong("savedTime");
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
        }

        /**
         * The playlist of the file that open read.
         */
        Playlist read(Context context) throws IOException {
            try {
                JSONObject json = saved.getJSONObject("playlist");
                Playlist result = new Playlist();
                // Missing keys read back as null through optString's fallback; setIdentity then
                // derives folder and owner.
                result.setIdentity(json.optString("id", null), json.optString("ownerClassName", null));
                result.title = json.optString("title", null);
                result.description = json.optString("description", null);
                result.sourcePath = json.optString("sourcePath", null);
                // An absent or unknown mode name fails the whole read: getString throws
                // JSONException, valueOf IllegalArgumentException.
                result.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("url"), track.optString("title", null),
                            track.optString("description", null), AudioItem.Kind.valueOf(track.getString("kind")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    result.items.add(item);
                }
                // Current track, shuffled order and player state are not saved, so the result has
                // no current track.
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("Unreadable playlist", e);
            }
        }

        /**
         * Writes the playlist given to the constructor with the time now.
         */
        void write(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                // Only the fields written here are saved; source, category, language, baseUrl,
                // cacheDir, contentType and userAgent are not.
                JSONObject json = new JSONObject();
                json.put("id", playlist.playlistId);
                json.put("ownerClassName", playlist.ownerClassName);
                // In org.json, put with a null value removes the key, so null fields are left out
                // and read back as null.
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("sourcePath", playlist.sourcePath);
                json.put("loadMode", playlist.loadMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("kind", item.kind.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                json.put("tracks", tracks);
                // savedTime is milliseconds since the epoch, from System.currentTimeMillis.
                JSONObject file = new JSONObject().put("savedTime", System.currentTimeMillis()).put("playlist", json);
                // Replaces any file of that name; try-with-resources closes it even if the write
                // fails.
                try (OutputStream out = new FileOutputStream(context.getFileStreamPath(filename))) {
                    out.write(file.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Unwritable playlist", e);
            }
        }

        boolean isPending() {
            return state == LoadState.PENDING;
        }

        boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        boolean isFailed() {
            return state == LoadState.FAILED;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }
    }
}
