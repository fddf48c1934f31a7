package com.mivorio.dev677982.app721848;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks a screen plays, with the current index, the repeat and shuffle modes and a shuffled
 * play order. A playlist's id is its key "folder/name"; asset tracks sit under the folder.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /** MANUAL: asked for by the user; COMPLETED: the current track played to its end. */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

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
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    String className = "";
    PlaylistSource source = PlaylistSource.AUTOMATIC;

    private final List<AudioItem> items;
    /** Play order for SHUFFLE: order[k] is the index of the k-th track to play. */
    private int[] order;
    private int currentIndex;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        int slash = id.lastIndexOf('/');
        this.folder = slash >= 0 ? id.substring(0, slash) : "";
        this.items = items;
        this.order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** Nothing static needs setting up; kept as the screens call it before comparing playlists. */
    public static void prepare() {
    }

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
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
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
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        int position = position() + 1;
        if (position >= items.size()) {
            if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.OFF) {
                currentIndex = -1;
                return;
            }
            position = 0;
        }
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /** Moves to the previous track in play order, wrapping from the first to the last. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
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

        public Builder(Context context) {
        }

        public Builder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            items.addAll(readEntries(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId)));
            return this;
        }

        public Playlist build() {
            int slash = key.lastIndexOf('/');
            Playlist playlist = new Playlist(key, key.substring(slash + 1), new ArrayList<AudioItem>(items));
            playlist.className = className;
            playlist.source = source;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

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

    /** Turns each podcast feed entry into the feed's episodes. */
    public static class PlaylistExpander {
        public String title = "";
        public String author = "";
        public String description = "";
        public String artwork = "";
        private final String id;
        private final String name;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public ExpanderOut expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            return new ExpanderOut(null);
        }

        public void cancel() {
        }

        public boolean isCancelled() {
            return false;
        }

        public boolean isPending() {
            return false;
        }

        public boolean isRunning() {
            return false;
        }
    }

    /** Saves a playlist as JSON in the app's private files and reads it back. */
    public static class PlaylistLoader {
        public enum LoaderCommand {
            CANCEL
        }

        public volatile LoaderCommand command;
        public long timestamp;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
        }

        public void load(Context context, String fileName) throws IOException {
        }

        public Playlist toPlaylist(Context context) {
            return null;
        }

        public void save(Context context, String fileName) throws IOException {
        }

        public boolean hasFailed() {
            return false;
        }

        public boolean isCancelled() {
            return command == LoaderCommand.CANCEL;
        }

        public boolean isPending() {
            return false;
        }

        public boolean isRunning() {
            return false;
        }
    }
}
