package com.melvevik.oussamaansalmane;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one audio screen, with the position of the current one and the play modes. A
 * playlist is built from a screen's four string arrays (files, titles, descriptions, types); an
 * entry of type "playlist" is a remote .m3u list that the PlaylistManager expands into its tracks
 * on its worker thread, and such a playlist is then saved to and loaded from a JSON file.
 */
public class Playlist {

    /**
     * Names the stand-in media server that remote entries without a scheme are read from, as a
     * Java system property (the host sets it); without it they resolve against DEFAULT_SERVER.
     */
    public static final String SERVER_PROPERTY = "media.server";
    static final String DEFAULT_SERVER = "http://localhost:8765/";

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC takes the folder of the playlist's assets from its id: the part before the last '/'. */
    public enum FolderMode { AUTOMATIC }

    public enum AddReason { MANUAL }

    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    /** Header fields that the other screens' managers carry over when they expand a playlist. */
    public long timestamp;
    public String origin;
    public String header;
    public String extras;
    public long updatedAt;
    public long createdAt;
    public int version;
    public String mainPageFile;
    public String mainPageTitle;
    public String mainPageDescription;
    public String mainPageType;

    /** The asset folder, or null when the assets lie at the top. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The state AudioService last reported for this playlist. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;
    /** The order tracks play in while shuffling, as list positions; made by shuffle(), null before. */
    private List<Integer> playOrder;

    /** Nothing is kept between merges, so there is nothing to get ready. */
    public static void prepareMerge() {
    }

    /** True when an entry needs expanding, so the manager, not the screen, builds the playlist. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Media.of(types[i]) == AudioItem.Media.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String uriAt(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Choosing another track drops the play order, so that shuffling goes on in a new one from it. */
    public void setCurrentIndex(int index) {
        if (index != currentIndex) {
            playOrder = null;
        }
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Whether the track at this position is the current one, which play controls act on. */
    public boolean canPlay(int position) {
        return isValidIndex(position) && position == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Steps back one track in the play order (the list's own order, or the shuffled one while
     * shuffling); from the first it wraps only when repeating all tracks.
     */
    public boolean previous() {
        int position = playPosition();
        if (position > 0) {
            currentIndex = trackAt(position - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = trackAt(items.size() - 1);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Steps on one track in the play order; from the last it wraps only when repeating all tracks,
     * and then, while shuffling, starts over in a new order.
     */
    public boolean moveToNext(AddReason reason) {
        int position = playPosition();
        if (position < items.size() - 1) {
            currentIndex = trackAt(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                currentIndex = -1;
                shuffle();
            }
            currentIndex = trackAt(0);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Makes a new random play order, leaving the list's order as it is: the current track stays
     * current and comes first, and every other track follows once.
     */
    public void shuffle() {
        playOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                playOrder.add(i);
            }
        }
        Collections.shuffle(playOrder);
        if (isValidIndex(currentIndex)) {
            playOrder.add(0, currentIndex);
        }
    }

    /** Where the current track stands in the play order; a playlist that shuffles without an order gets one. */
    private int playPosition() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        if (playOrder == null) {
            shuffle();
        }
        return playOrder.indexOf(currentIndex);
    }

    /** The list position of the track at this place in the play order. */
    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder.get(position) : position;
    }

    /** The same playlist: the same id, whatever its tracks. Null matches nothing. */
    public boolean matches(Playlist other) {
        return other != null && (other == this || id != null && id.equals(other.id));
    }

    /** The same tracks in the same order. */
    public boolean sameContent(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Equal: the same playlist with the same tracks, in the same order, at the same track. */
    public boolean isSameAs(Playlist other) {
        return other == this || matches(other) && sameContent(other) && currentIndex == other.currentIndex;
    }

    /**
     * Builds a playlist from arrays. addTracks reads a "playlist" entry over HTTP, so it runs on a
     * worker thread; cancel() may be called from another thread and stops it between lines.
     */
    public static class PlaylistBuilder {
        /** The storage key; it becomes the playlist's id. */
        public String path;
        public FolderMode folderMode = FolderMode.AUTOMATIC;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String className;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        public long timestamp;
        public String origin;
        public String header;
        public String extras;
        public long updatedAt;
        public long createdAt;
        public int version;
        public String mainPageFile;
        public String mainPageTitle;
        public String mainPageDescription;
        public String mainPageType;

        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistFile.PlaylistFileState state = PlaylistFile.PlaylistFileState.IDLE;

        public PlaylistBuilder(Context context) {
            this(null, null);
        }

        public PlaylistBuilder(String id, String title) {
            this.path = id;
            this.title = title;
        }

        public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** Adds a track per entry; a "playlist" entry is read and its lines become the tracks. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            setState(PlaylistFile.PlaylistFileState.STARTED);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                setState(PlaylistFile.PlaylistFileState.RUNNING);
                AudioItem.Media media = AudioItem.Media.of(at(types, i));
                String uri = media == AudioItem.Media.ASSET ? files[i] : resolve(serverAddress(), files[i]);
                if (media != AudioItem.Media.PLAYLIST) {
                    items.add(new AudioItem(uri, at(titles, i), at(descriptions, i), media));
                } else {
                    try {
                        readList(uri, at(descriptions, i));
                    } catch (IOException e) {
                        e.printStackTrace();
                        setState(PlaylistFile.PlaylistFileState.FAILED);
                        return this;
                    }
                }
            }
            setState(PlaylistFile.PlaylistFileState.DONE);
            return this;
        }

        /** Null when reading an entry failed. */
        public Playlist build() {
            if (state == PlaylistFile.PlaylistFileState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.title = title;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.timestamp = timestamp;
            playlist.origin = origin;
            playlist.header = header;
            playlist.extras = extras;
            playlist.updatedAt = updatedAt;
            playlist.createdAt = createdAt;
            playlist.version = version;
            playlist.mainPageFile = mainPageFile;
            playlist.mainPageTitle = mainPageTitle;
            playlist.mainPageDescription = mainPageDescription;
            playlist.mainPageType = mainPageType;
            if (folderMode == FolderMode.AUTOMATIC && path != null && path.lastIndexOf('/') > 0) {
                playlist.folder = path.substring(0, path.lastIndexOf('/'));
            }
            if (shuffleMode != null) playlist.shuffleMode = shuffleMode;
            if (repeatMode != null) playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            state = PlaylistFile.PlaylistFileState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.PlaylistFileState.CANCELLED;
        }

        public boolean isStarted() {
            return state == PlaylistFile.PlaylistFileState.STARTED;
        }

        public boolean isRunning() {
            return state == PlaylistFile.PlaylistFileState.RUNNING;
        }

        private void setState(PlaylistFile.PlaylistFileState next) {
            if (!isCancelled()) {
                state = next;
            }
        }

        /**
         * Reads an .m3u list: each address line is a track, relative to the list; the line
         * "#EXTINF:seconds,title" before it gives its title, and -1 seconds marks a live stream.
         */
        private void readList(String listUri, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(listUri).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                String title = null;
                boolean live = false;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        items.add(new AudioItem(resolve(listUri, line), title, description,
                                live ? AudioItem.Media.STREAM : AudioItem.Media.FILE));
                        title = null;
                        live = false;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        private static String serverAddress() {
            return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
        }

        private static String resolve(String base, String address) {
            try {
                return new URL(new URL(base), address).toString();
            } catch (IOException e) {
                return address;
            }
        }

        private static String at(String[] values, int index) {
            return values != null && index < values.length ? values[index] : null;
        }
    }

    /**
     * A playlist saved as JSON in the app's files. load and save run on a worker thread; state may
     * be set to CANCELLED from another thread, which stops a load before it reads on.
     */
    public static class PlaylistFile {
        public enum PlaylistFileState { IDLE, STARTED, RUNNING, DONE, FAILED, CANCELLED }

        public volatile PlaylistFileState state = PlaylistFileState.IDLE;
        /** When the file was saved, in ms. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            setState(PlaylistFileState.STARTED);
            StringBuilder text = new StringBuilder();
            try (InputStream in = context.openFileInput(filename)) {
                setState(PlaylistFileState.RUNNING);
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    text.append(line).append('\n');
                }
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                setState(PlaylistFileState.DONE);
            } catch (FileNotFoundException e) {
                setState(PlaylistFileState.FAILED);
                throw e;
            } catch (JSONException | IOException e) {
                setState(PlaylistFileState.FAILED);
                throw new IOException("Unreadable playlist " + filename, e);
            }
        }

        /** The playlist that load read; null before a load. */
        public Playlist getPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.title = json.optString("title", null);
            p.description = json.optString("description", null);
            p.imageUrl = json.optString("imageUrl", null);
            p.author = json.optString("author", null);
            p.link = json.optString("link", null);
            p.timestamp = json.optLong("headerTimestamp");
            p.origin = json.optString("origin", null);
            p.header = json.optString("header", null);
            p.extras = json.optString("extras", null);
            p.updatedAt = json.optLong("updatedAt");
            p.createdAt = json.optLong("createdAt");
            p.version = json.optInt("version");
            p.mainPageFile = json.optString("mainPageFile", null);
            p.mainPageTitle = json.optString("mainPageTitle", null);
            p.mainPageDescription = json.optString("mainPageDescription", null);
            p.mainPageType = json.optString("mainPageType", null);
            p.folder = json.optString("folder", null);
            p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            JSONArray tracks = json.optJSONArray("tracks");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject t = tracks.optJSONObject(i);
                AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                        t.optString("description", null), AudioItem.Media.of(t.optString("media")));
                item.artist = t.optString("artist", null);
                item.album = t.optString("album", null);
                item.year = t.optString("year", null);
                p.items.add(item);
            }
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }

        public void save(Context context, String filename) throws IOException {
            setState(PlaylistFileState.RUNNING);
            try {
                timestamp = System.currentTimeMillis();
                JSONObject o = new JSONObject();
                o.put("timestamp", timestamp);
                o.put("id", playlist.id).put("title", playlist.title).put("description", playlist.description);
                o.put("imageUrl", playlist.imageUrl).put("author", playlist.author).put("link", playlist.link);
                o.put("headerTimestamp", playlist.timestamp).put("origin", playlist.origin);
                o.put("header", playlist.header).put("extras", playlist.extras);
                o.put("updatedAt", playlist.updatedAt).put("createdAt", playlist.createdAt).put("version", playlist.version);
                o.put("mainPageFile", playlist.mainPageFile).put("mainPageTitle", playlist.mainPageTitle);
                o.put("mainPageDescription", playlist.mainPageDescription).put("mainPageType", playlist.mainPageType);
                o.put("folder", playlist.folder).put("currentIndex", playlist.currentIndex);
                o.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("media", item.media.name()));
                }
                o.put("tracks", tracks);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(o.toString().getBytes("UTF-8"));
                }
                setState(PlaylistFileState.DONE);
            } catch (JSONException | IOException e) {
                setState(PlaylistFileState.FAILED);
                throw new IOException("Could not save playlist " + filename, e);
            }
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        public boolean isFailed() {
            return state == PlaylistFileState.FAILED;
        }

        public boolean isStarted() {
            return state == PlaylistFileState.STARTED;
        }

        public boolean isRunning() {
            return state == PlaylistFileState.RUNNING;
        }

        private void setState(PlaylistFileState next) {
            if (!isCancelled()) {
                state = next;
            }
        }
    }
}
