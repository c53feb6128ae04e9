/*
 * Holds an ordered list of audio items with its metadata, a current index, and repeat and shuffle
 * settings that drive next and previous. Shuffle works through a separate order list, a
 * permutation of item indexes that shuffle redraws, so the items themselves never move.
 * PlaylistExpander builds a playlist from resource arrays, fetching and parsing RSS feeds on the
 * calling thread, and PlaylistStorage writes one to an app-private JSON file and reads it back;
 * each has volatile flags through which another thread can cancel.
 */
package com.ixlerel.dev380605.app968673;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a player screen with its metadata, the current track and the play modes. A
 * playlist is built by a PlaylistExpander and stored by a PlaylistStorage.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the last one completed. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum ExpandMode { AUTOMATIC, MANUAL }

    public String id;
    public String title = "";
    public String subtitle = "";
    public String link = "";
    public String author = "";
    public String description = "";
    public String artwork = "";
    public String assetFolder = "";
    public String activityClassName = "";
    public AudioService.State state = AudioService.State.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;

    /**
     * Held as given, not copied; build passes a fresh copy of the expander's list.
     */
    private final List<AudioItem> items;
    /**
     * Play order: in SHUFFLE mode position p plays item order.get(p); it starts as 0 to n-1.
     */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex maps any out-of-range value to -1.
     */
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /** Nothing has to be set up before playlists are compared. */
    public static void prepare() {
    }

    /** Whether the arrays name a feed, so the playlist must be expanded before it is shown. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        // Only pairs present in both arrays are checked, and a feed entry with an empty file does
        // not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.parse(types[i]) == TrackType.FEED && !files[i].isEmpty()) {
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

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // The index >= 0 test keeps -1 from matching when there is no current track.
        return index >= 0 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).sameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact uri match; among duplicate uris the first wins.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    private int orderAt(int position) {
        // In SEQUENTIAL mode position and index are the same; SHUFFLE maps through order.
        return playlistMode == PlaylistMode.SHUFFLE ? order.get(position) : position;
    }

    private int positionOf(int index) {
        return playlistMode == PlaylistMode.SHUFFLE ? order.indexOf(index) : index;
    }

    /**
     * Moves to the next track in play order. A completed track repeats under ONE_TRACK; at the end
     * of the list a completed track stops under OFF, while ALL_TRACKS and a manual advance wrap.
     * Returns false when there is nothing to move to.
     */
    public boolean next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        // A completed track under ONE_TRACK stays current, so the same track plays again; a manual
        // advance still moves on.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Trace: three items, SHUFFLE with order [2, 0, 1], current index 0: positionOf(0) is 1,
        // so position is 2 and the next index is order.get(2), which is 1. With no current track
        // play starts at position 0.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
        if (position >= items.size()) {
            // Example: sequential, three items, current index 2, completed under OFF: position 3
            // returns false with the index unchanged; under ALL_TRACKS or a manual advance it
            // wraps to index 0.
            if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = orderAt(position);
        return true;
    }

    /** Moves to the previous track in play order, wrapping to the last one. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track this lands on the first track in play order, not the last.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
        if (position < 0) {
            position = items.size() - 1;
        }
        currentIndex = orderAt(position);
        return true;
    }

    /** Draws a new play order for SHUFFLE mode. */
    public void shuffle() {
        // Only the play order changes; the current index is kept, so play continues from the same
        // track in the new order.
        Collections.shuffle(order);
    }

    /** Same playlist: the same id, whatever its tracks. */
    public boolean sameAs(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameList(Playlist other) {
        // Reference identity, unlike sameAs and isEqualTo.
        return this == other;
    }

    /** The same playlist with the same tracks in the same order, at the same track. */
    public boolean isEqualTo(Object other) {
        // Id, size and current index are checked before the items are compared pairwise by
        // AudioItem.sameAs, so track order counts.
        if (!(other instanceof Playlist) || !sameAs((Playlist) other) || ((Playlist) other).size() != size()
                || ((Playlist) other).getCurrentIndex() != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).sameAs(((Playlist) other).getItem(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist from the track arrays. Expanding: a track whose type is a feed is fetched
     * over HTTP and replaced by the items its RSS lists; the channel fills the playlist's empty
     * metadata. Other tracks stay as given. A feed that cannot be read fails the build; cancel
     * stops it between items.
     */
    public static class PlaylistExpander {
        public String id;
        public String title = "";
        public String subtitle = "";
        public String link = "";
        public String author = "";
        public String description = "";
        public String artwork = "";
        public String assetFolder = "";
        public String activityClassName = "";
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * pending stays true until addTracks starts and running is true only while it runs;
         * cancelled may be set from another thread and is checked between tracks and between feed
         * parser events.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Set when any feed fails; the other tracks are still added, but build then returns null.
         */
        private boolean failed;

        public PlaylistExpander(Context context) {
            // The id is the context's class name and the title is the activity title, or "" for a
            // context that is not an activity.
            this(context.getClass().getName(), context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : "");
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title != null ? title : "";
        }

        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            pending = false;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // Types, titles and descriptions missing past the end of their arrays fall
                    // back to parse(null) and "".
                    TrackType type = TrackType.parse(i < types.length ? types[i] : null);
                    if (type == TrackType.FEED) {
                        try {
                            addFeed(files[i]);
                        } catch (IOException | XmlPullParserException e) {
                            failed = true;
                        }
                    } else {
                        items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                                i < descriptions.length ? descriptions[i] : "", type));
                    }
                }
            } finally {
                // running is cleared even when a track throws a runtime exception.
                running = false;
            }
            return this;
        }

        private void addFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read each time out after 15 seconds with an IOException, which marks the
            // build failed.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                parseFeed(parser);
            } finally {
                connection.disconnect();
            }
        }

        void parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            String itemTitle = null;
            String itemDescription = null;
            String itemUrl = null;
            boolean inItem = false;
            boolean inImage = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                // Prefixed names are joined with a colon, so the iTunes tags are matched as
                // "itunes:image" and "itunes:author".
                String name = parser.getPrefix() != null ? parser.getPrefix() + ":" + parser.getName() : parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(name)) {
                        inItem = true;
                        // Each item starts with no title, description or url, so values do not
                        // carry over from the item before.
                        itemTitle = itemDescription = itemUrl = null;
                    } else if ("image".equals(name)) {
                        inImage = true;
                    } else if ("enclosure".equals(name) && inItem) {
                        itemUrl = parser.getAttributeValue(null, "url");
                    } else if ("itunes:image".equals(name) && !inItem && artwork.isEmpty()) {
                        artwork = orEmpty(parser.getAttributeValue(null, "href"));
                    } else if (inItem) {
                        if ("title".equals(name)) {
                            itemTitle = parser.nextText().trim();
                        } else if ("description".equals(name)) {
                            itemDescription = parser.nextText().trim();
                        }
                    } else if (inImage) {
                        if ("url".equals(name) && artwork.isEmpty()) {
                            artwork = parser.nextText().trim();
                        }
                    } else if ("title".equals(name) && title.isEmpty()) {
                        title = parser.nextText().trim();
                    } else if ("description".equals(name) && description.isEmpty()) {
                        description = parser.nextText().trim();
                    } else if ("link".equals(name) && link.isEmpty()) {
                        link = parser.nextText().trim();
                    } else if (("itunes:author".equals(name) || "managingEditor".equals(name)) && author.isEmpty()) {
                        author = parser.nextText().trim();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(name)) {
                        inItem = false;
                        // an item without an enclosure has nothing to play
                        if (itemUrl != null && !itemUrl.isEmpty()) {
                            // Feed entries become FILE tracks whose uri is the enclosure url.
                            items.add(new AudioItem(itemUrl, orEmpty(itemTitle), orEmpty(itemDescription), TrackType.FILE));
                        }
                    } else if ("image".equals(name)) {
                        inImage = false;
                    }
                }
            }
        }

        private static String orEmpty(String s) {
            return s != null ? s : "";
        }

        /** The playlist, or null when a feed could not be read. */
        public Playlist build() {
            // One failed feed discards the whole build.
            if (failed) {
                return null;
            }
            // The items are copied, so the playlist keeps its list even if the builder adds more
            // later.
            Playlist playlist = new Playlist(id, new ArrayList<>(items));
            playlist.title = title;
            playlist.subtitle = subtitle;
            playlist.link = link;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.assetFolder = assetFolder;
            playlist.activityClassName = activityClassName;
            playlist.expandMode = expandMode;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // A cancelled builder is never reported as pending.
            return pending && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Stores a playlist as JSON in the app's files folder, with the time it was written.
     */
    public static class PlaylistStorage {
        public enum StorageState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so another thread can set CANCELLED while load or save runs.
         */
        public volatile StorageState state = StorageState.IDLE;
        public long timestamp;

        private Playlist playlist;
        /**
         * The parsed file from the last load; toPlaylist reads it, so a load must have succeeded
         * first.
         */
        private JSONObject json;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == StorageState.FAILED;
        }

        public boolean isLoading() {
            return state == StorageState.LOADING;
        }

        public boolean isSaving() {
            return state == StorageState.SAVING;
        }

        /** Reads the file; FileNotFoundException when it is absent, an IOException when it is damaged. */
        public void load(Context context, String filename) throws IOException {
            state = StorageState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // Cancellation is checked after each 8 KB chunk; a cancelled load returns without
                // parsing and leaves the state CANCELLED.
                for (int n; (n = in.read(buffer)) > 0 && state != StorageState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            if (state == StorageState.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp counts as damaged, like one that is not JSON.
                timestamp = json.getLong("timestamp");
                state = StorageState.DONE;
            } catch (JSONException e) {
                state = StorageState.FAILED;
                throw new IOException("Damaged playlist file " + filename, e);
            }
        }

        public Playlist toPlaylist(Context context) throws IOException {
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // Only the id and each item's uri are required; optString gives "" for a
                    // missing field.
                    AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"),
                            o.optString("description"), TrackType.parse(o.optString("type")));
                    item.album = o.optString("album");
                    item.artist = o.optString("artist");
                    item.year = o.optString("year");
                    items.add(item);
                }
                Playlist p = new Playlist(json.getString("id"), items);
                p.title = json.optString("title");
                p.subtitle = json.optString("subtitle");
                p.link = json.optString("link");
                p.author = json.optString("author");
                p.description = json.optString("description");
                p.artwork = json.optString("artwork");
                p.assetFolder = json.optString("assetFolder");
                p.activityClassName = json.optString("activityClassName");
                // An unknown mode name makes valueOf throw IllegalArgumentException, which becomes
                // an IOException below, like a JSON error.
                p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                p.playlistMode = PlaylistMode.valueOf(json.optString("playlistMode", PlaylistMode.SEQUENTIAL.name()));
                p.expandMode = ExpandMode.valueOf(json.optString("expandMode", ExpandMode.AUTOMATIC.name()));
                // A stored index outside the items becomes -1 through setCurrentIndex.
                p.setCurrentIndex(json.optInt("currentIndex", -1));
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /** Writes the playlist; a cancelled save throws IOException and leaves no file behind. */
        public void save(Context context, String filename) throws IOException {
            state = StorageState.SAVING;
            String text;
            try {
                JSONObject o = new JSONObject();
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("subtitle", playlist.subtitle);
                o.put("link", playlist.link);
                o.put("author", playlist.author);
                o.put("description", playlist.description);
                o.put("artwork", playlist.artwork);
                o.put("assetFolder", playlist.assetFolder);
                o.put("activityClassName", playlist.activityClassName);
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("playlistMode", playlist.playlistMode.name());
                o.put("expandMode", playlist.expandMode.name());
                o.put("currentIndex", playlist.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year).put("type", item.trackType.name()));
                }
                o.put("items", array);
                // The same timestamp is kept on this storage and written into the file, so a later
                // load reads it back.
                timestamp = System.currentTimeMillis();
                o.put("timestamp", timestamp);
                text = o.toString();
            } catch (JSONException e) {
                state = StorageState.FAILED;
                throw new IOException(e);
            }
            // Cancellation is checked here, after the JSON text is built and before the file is
            // opened.
            if (state == StorageState.CANCELLED) {
                throw new IOException("cancelled");
            }
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes("UTF-8"));
            }
            // DONE is set only after the stream has been written and closed without error.
            state = StorageState.DONE;
        }
    }
}
