/*
 * Holds a screen's AudioItems with a current index, repeat and shuffle modes and an order array
 * that maps play positions to track indices. advance() and previous() move by position and map
 * through order only under SHUFFLE. Builder makes a playlist from resource string arrays.
 * PlaylistExpander replaces podcast feed entries with the feed's episodes fetched over HTTP.
 * PlaylistLoader writes every field, order included, to a private JSON file and rebuilds a
 * playlist from it. The expander and the loader use volatile flags so another thread can cancel
 * them and poll their state.
 */
package com.mivorio.dev677982.app721848;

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
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks a screen plays, with the current index, the repeat and shuffle modes and a shuffled
 * play order. A playlist's id is its key "folder/name"; asset tracks sit under the folder.
 */
public class Playlist {

    /**
     * advance() reads this only on a COMPLETED move: OFF ends after the last track, ONE_TRACK
     * stays on the track and ALL_TRACKS wraps.
     */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Under SHUFFLE, advance() and previous() walk the order array instead of the indices
     * themselves.
     */
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /** MANUAL: asked for by the user; COMPLETED: the current track played to its end. */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    /**
     * PlaylistLoader stores this by name and reads it back with valueOf.
     */
    public enum PlaylistSource {
        AUTOMATIC
    }

    public String folder = "";
    public String id = "";
    public String name = "";
    public String title = "";
    public String author = "";
    public String description = "";
    public String artwork = "";
    /**
     * Kept here for the screens; no method of this class changes it.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Copied from the Builder and saved and loaded by PlaylistLoader; nothing else in this class
     * reads it.
     */
    String className = "";
    PlaylistSource source = PlaylistSource.AUTOMATIC;

    /**
     * The constructor keeps the list it is given as it is; Builder passes its own copy.
     */
    private final List<AudioItem> items;
    /** Play order for SHUFFLE: order[k] is the index of the k-th track to play. */
    private int[] order;
    /**
     * -1 when the list is empty or advance() ran off the end under OFF; otherwise a valid index,
     * because setCurrentIndex ignores any other value.
     */
    private int currentIndex;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        // folder is the part of the id before its last slash, or empty when the id has none.
        int slash = id.lastIndexOf('/');
        this.folder = slash >= 0 ? id.substring(0, slash) : "";
        this.items = items;
        // Starts as the identity order 0..n-1, so SHUFFLE without a shuffle() call plays in list
        // order.
        this.order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** Nothing static needs setting up; kept as the screens call it before comparing playlists. */
    public static void prepare() {
    }

    /**
     * True when any position pairs a FEED type name with a non-empty file. The two arrays are read
     * in step, only as far as the shorter one.
     */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesId);
        String[] files = resources.getStringArray(filesId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.StreamType.fromTypeName(types[i]) == AudioItem.StreamType.FEED && files[i].length() > 0) {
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

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrent(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first index whose uri equals the given one, or -1 when there is none.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** A new random play order; the current track comes first in it. */
    public void shuffle() {
        Random random = new Random();
        // Fisher–Yates: each step swaps position i with a random position at or below it.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // Swaps the current track to position 0 so the next advance() continues into the new
        // order. Example: order [2,0,1] with current 1 becomes [1,0,2]. With current -1 nothing
        // matches and the order stays as drawn.
        for (int k = 0; k < order.length; k++) {
            if (order[k] == currentIndex) {
                order[k] = order[0];
                order[0] = currentIndex;
                break;
            }
        }
    }

    /**
     * Moves to the next track in play order. A completed track repeats under ONE_TRACK; after the
     * last track a completed one wraps only under ALL_TRACKS, otherwise the index becomes -1 (end
     * of the playlist). A manual move always wraps.
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return;
        }
        // Only a non-manual move with ONE_TRACK and a valid current index keeps the track; a
        // manual move goes on as usual.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        // In both modes a current index of -1 gives position -1, so the move starts at position 0.
        int position = position() + 1;
        if (position >= items.size()) {
            // Example: 3 tracks, SEQUENTIAL, index 2 gives position 3, which is at least 3.
            // COMPLETED under OFF sets -1; MANUAL, or COMPLETED under ALL_TRACKS, wraps to 0.
            if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.OFF) {
                currentIndex = -1;
                return;
            }
            position = 0;
        }
        // Under SHUFFLE the position is mapped through order: order [2,0,1] at position 1 gives
        // track 0.
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /** Moves to the previous track in play order, wrapping from the first to the last. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // A current index of -1 gives -2 here, which also wraps to the last position.
        int position = position() - 1;
        if (position < 0) {
            position = items.size() - 1;
        }
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /** Where the current track stands in play order (-1 before the first). */
    private int position() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        // A linear search for the position that holds the current index.
        for (int k = 0; k < order.length; k++) {
            if (order[k] == currentIndex) {
                return k;
            }
        }
        return -1;
    }

    /** The same playlist object. */
    public boolean isSame(Playlist other) {
        return this == other;
    }

    /** The same playlist: same id and the same tracks. */
    public boolean matches(Playlist other) {
        // A null playlist, a different id or a different count fails early. The tracks are then
        // compared pair by pair with isSameTrack, so the same tracks in another list order do not
        // match.
        if (other == null || !id.equals(other.id) || items.size() != other.items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same tracks, played in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // Also compares the order arrays element by element, even when the shuffle mode is
        // SEQUENTIAL.
        return matches(other) && Arrays.equals(order, other.order);
    }

    /** Builds a screen's playlist from its resource arrays. */
    public static class Builder {
        public String key = "";
        public String className = "";
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        /**
         * The context is not used.
         */
        public Builder(Context context) {
        }

        public Builder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            // Entries are appended, so a second fromResources call adds its arrays after the first
            // set.
            items.addAll(readEntries(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId)));
            return this;
        }

        public Playlist build() {
            // The name is the key's part after the last slash, or the whole key when it has none:
            // "podcasts/news" gives the name "news" and the folder "podcasts".
            int slash = key.lastIndexOf('/');
            // The items are copied, so the built playlist does not share the builder's list.
            Playlist playlist = new Playlist(key, key.substring(slash + 1), new ArrayList<AudioItem>(items));
            playlist.className = className;
            playlist.source = source;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // Runs after the modes are set. currentIndex is 0 for a non-empty list, so track 0
            // stays first in the shuffled order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Sized by the files array; titles, descriptions and types must be at least as long, or
     * ArrayIndexOutOfBoundsException is thrown.
     */
    static List<AudioItem> readEntries(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> entries = new ArrayList<AudioItem>();
        for (int i = 0; i < files.length; i++) {
            entries.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.StreamType.fromTypeName(types[i])));
        }
        return entries;
    }

    /** The result of an expansion: the expanded playlist, or null if it failed or was cancelled. */
    public static class ExpanderOut {
        private final Playlist playlist;

        ExpanderOut(Playlist playlist) {
            this.playlist = playlist;
        }

        public Playlist toPlaylist() {
            return playlist;
        }
    }

    /**
     * Turns each podcast feed entry into the feed's episodes (the RSS items with an enclosure);
     * the other entries stay as they are. The feed's channel title, author, description and
     * artwork replace the copied ones. cancel() may come from another thread: the expansion
     * stops at its next step and gives no playlist.
     */
    public static class PlaylistExpander {
        public String title = "";
        public String author = "";
        public String description = "";
        public String artwork = "";
        private final String id;
        private final String name;
        /**
         * These flags are volatile so cancel() and the state getters see changes across threads.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public ExpanderOut expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            List<AudioItem> expanded = new ArrayList<AudioItem>();
            try {
                // cancelled is checked before each entry and at each XML event in readFeed, so a
                // cancel stops at the next one.
                for (AudioItem entry : readEntries(files, titles, descriptions, types)) {
                    if (cancelled) {
                        break;
                    }
                    if (entry.stream == AudioItem.StreamType.FEED) {
                        // A feed entry adds all its episodes in feed order, which may be none.
                        expanded.addAll(readFeed(entry.uri));
                    } else {
                        expanded.add(entry);
                    }
                }
            } catch (IOException e) {
                // A read or parse failure in any feed discards the whole expansion.
                e.printStackTrace();
                return new ExpanderOut(null);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                return new ExpanderOut(null);
            } finally {
                // running drops on every exit, the error returns included.
                running = false;
            }
            // A cancel that cut the loop short gives no playlist rather than a partial one.
            if (cancelled) {
                return new ExpanderOut(null);
            }
            Playlist playlist = new Playlist(id, name, expanded);
            // These hold whatever the last feed read set, or the values the caller put in the
            // public fields.
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            return new ExpanderOut(playlist);
        }

        private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            HttpURLConnection feedConnection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                InputStream in = feedConnection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect the encoding from the XML itself.
                parser.setInput(in, null);
                AudioItem episode = null;
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT && !cancelled) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        // Depth follows RSS nesting: rss 1, channel 2, channel children and item
                        // 3, item children and the channel image's url 4.
                        int depth = parser.getDepth();
                        if ("item".equals(tag)) {
                            // A new episode takes the channel author and title read so far as
                            // artist and album; the item's own author tag replaces the artist.
                            episode = new AudioItem("", "", "", AudioItem.StreamType.REMOTE);
                            episode.artist = author;
                            episode.album = title;
                        } else if (episode != null && "enclosure".equals(tag)) {
                            // The enclosure's url attribute is the track URI; at the item's end
                            // tag only items with a non-empty one are kept.
                            episode.uri = parser.getAttributeValue(null, "url");
                        } else if (episode != null && depth == 4 && "title".equals(tag)) {
                            episode.title = parser.nextText().trim();
                        } else if (episode != null && depth == 4 && "author".equals(tag)) {
                            episode.artist = parser.nextText().trim();
                        } else if (episode != null && depth == 4 && "description".equals(tag)) {
                            episode.description = parser.nextText().trim();
                        } else if (episode != null && depth == 4 && "pubDate".equals(tag)) {
                            // The year is the first run of exactly four digits between word
                            // boundaries in pubDate; with none the year is empty.
                            Matcher year = Pattern.compile("\\b\\d{4}\\b").matcher(parser.nextText());
                            episode.year = year.find() ? year.group() : "";
                        } else if (episode == null && depth == 3 && "title".equals(tag)) {
                            title = parser.nextText().trim();
                        } else if (episode == null && depth == 3 && "author".equals(tag)) {
                            author = parser.nextText().trim();
                        } else if (episode == null && depth == 3 && "description".equals(tag)) {
                            description = parser.nextText().trim();
                        } else if (episode == null && "image".equals(tag) && parser.getAttributeValue(null, "href") != null) {
                            artwork = parser.getAttributeValue(null, "href");
                        } else if (episode == null && depth == 4 && "url".equals(tag)) {
                            artwork = parser.nextText().trim();
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        if (episode.uri != null && episode.uri.length() > 0) {
                            episodes.add(episode);
                        }
                        episode = null;
                    }
                    // nextText() leaves the parser on the end tag, so next() moves past it.
                    event = parser.next();
                }
                in.close();
            } finally {
                feedConnection.disconnect();
            }
            return episodes;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a playlist as JSON, with the time it was saved, in the app's private files and reads
     * it back. Setting command to CANCEL (from any thread) stops a load between its steps.
     */
    public static class PlaylistLoader {
        public enum LoaderCommand {
            CANCEL
        }

        /**
         * Nothing resets this, so a cancelled loader stays cancelled.
         */
        public volatile LoaderCommand command;
        /**
         * Milliseconds since the epoch, set by save and read back by load.
         */
        public long timestamp;
        private Playlist playlist;
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A missing file throws FileNotFoundException; unreadable JSON leaves hasFailed() true. */
        public void load(Context context, String fileName) throws IOException {
            started = true;
            running = true;
            try {
                // A loader cancelled before it starts returns without reading, and playlist keeps
                // its earlier value.
                if (isCancelled()) {
                    return;
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = context.openFileInput(fileName);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // Reading stops at end of file or on a cancel; after a cancel the check below
                    // drops the partial bytes.
                    while ((count = in.read(buffer)) > 0 && !isCancelled()) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // Every key must be present; a missing one throws JSONException, which sets failed
                // and leaves playlist unchanged.
                timestamp = json.getLong("timestamp");
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
                            track.getString("description"), AudioItem.StreamType.valueOf(track.getString("stream")));
                    item.artist = track.getString("artist");
                    item.album = track.getString("album");
                    item.year = track.getString("year");
                    items.add(item);
                }
                // The constructor sets order to the identity and currentIndex to 0; the saved
                // values overwrite them below.
                Playlist loaded = new Playlist(json.getString("id"), json.getString("name"), items);
                loaded.title = json.getString("title");
                loaded.author = json.getString("author");
                loaded.description = json.getString("description");
                loaded.artwork = json.getString("artwork");
                loaded.className = json.getString("className");
                loaded.source = PlaylistSource.valueOf(json.getString("source"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray order = json.getJSONArray("order");
                // Only as many entries as both arrays hold are copied, so a saved order of another
                // length leaves the rest in identity order.
                for (int i = 0; i < order.length() && i < loaded.order.length; i++) {
                    loaded.order[i] = order.getInt(i);
                }
                // setCurrentIndex ignores an out-of-range index, so a saved -1 leaves the index at
                // 0, or at -1 for an empty list.
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                // playlist is replaced only after every field has parsed.
                playlist = loaded;
            } catch (JSONException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
            }
        }

        /**
         * Returns the loaded playlist, the one given to the constructor, or null.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * Needs a playlist, given to the constructor or set by an earlier load.
         */
        public void save(Context context, String fileName) throws IOException {
            started = true;
            running = true;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year)
                            .put("description", item.description).put("stream", item.stream.name()));
                }
                JSONArray order = new JSONArray();
                for (int index : playlist.order) {
                    order.put(index);
                }
                // The save time is written to the file and also kept in timestamp.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("title", playlist.title).put("author", playlist.author)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("className", playlist.className).put("source", playlist.source.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex).put("order", order).put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of the same name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                // A failure to build the JSON marks the loader failed and still reaches the
                // caller, wrapped as an IOException.
                failed = true;
                throw new IOException(e);
            } finally {
                running = false;
            }
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isCancelled() {
            return command == LoaderCommand.CANCEL;
        }

        public boolean isPending() {
            return !started && !isCancelled();
        }

        public boolean isRunning() {
            return running;
        }
    }
}
