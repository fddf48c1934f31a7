/*
 * Feeds a RecyclerView with playlist rows whose status line and context menu come from two places:
 * the playlist's current index and playback state, and the audio cache service's state for each
 * track. The cache service is bound while the RecyclerView is attached both to this adapter and to
 * a window. The window listener and the adapter-attach callbacks share the cacheBound flag, so a
 * second bind or an unbind without a bind is skipped. When the service connects, and on each
 * status change it reports, every row is redrawn. statusText and createTrackMenu read the cache at
 * that moment rather than keeping a copy.
 */
package com.mivorio.dev677982.app721848;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist as a list: one row per track, from the row layout the screen gives (R.id.row_title,
 * R.id.row_status). A tap selects the track; a long press opens the track's context menu with the
 * screen's items and the row's own playback and cache items, offered by the track's state. The
 * items carry the track index as item id and the action as group id, as the screens'
 * onContextItemSelected reads them: 11 download and play, 12 download, 13 cancel the download,
 * 14 play, 15 resume, 16 pause, 17 stop, 18 play from the start, 19 delete the cached copy.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the adapter position of a tapped row; a tap that lands while the row has no adapter
     * position is dropped.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(int index);
    }

    /**
     * Called before the row adds its own items, so the screen's items come first; it is called
     * even when the position has no track.
     */
    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int index);
    }

    /**
     * Each action has its own group so onContextItemSelected can switch on the group id while the
     * item id carries the track position.
     */
    static final int GROUP_DOWNLOAD_AND_PLAY = 11, GROUP_DOWNLOAD = 12, GROUP_CANCEL_DOWNLOAD = 13,
            GROUP_PLAY = 14, GROUP_RESUME = 15, GROUP_PAUSE = 16, GROUP_STOP = 17,
            GROUP_RESTART = 18, GROUP_DELETE = 19;

    private final Context context;
    private final OnItemSelectedListener selectedListener;
    private final TrackMenuListener menuListener;
    /**
     * Inflated for every row; a row layout without row_title or row_status simply skips that text.
     */
    private final int rowLayout;
    /**
     * May be null, which gives an empty list.
     */
    private Playlist playlist;

    // The cache service tells the rows which tracks are cached or downloading.
    private AudioCache cache;
    /**
     * Set from the result of bindService and cleared only by unbindCache; it keeps the window path
     * and the adapter-attach path from binding twice.
     */
    private boolean cacheBound;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only a ServiceBinder exposes the service; with any other binder the rows keep
            // showing playback status only.
            if (service instanceof ServiceBinder) {
                // The weak reference may already be cleared, which leaves cache null.
                cache = (AudioCache)((ServiceBinder)service).serviceRef.get();
                if (cache != null) {
                    // The listener gives a uri rather than a position, so each status change
                    // redraws all rows.
                    cache.setListener(new AudioCache.Listener() {
                        @Override
                        public void onStatusChanged(String uri, CacheItem.CacheState state) {
                            notifyDataSetChanged();
                        }
                    });
                }
                // Redraws once on connect so rows show cache states that existed before the
                // binding.
                notifyDataSetChanged();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheBound stays true, so a later unbindCache still releases the binding.
            cache = null;
        }
    };

    /**
     * Leaving the window releases the cache service and returning to it binds again.
     */
    private final View.OnAttachStateChangeListener windowListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            bindCache();
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            unbindCache();
        }
    };

    public PlaylistAdapter(Context context, OnItemSelectedListener selectedListener,
                           TrackMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.selectedListener = selectedListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Replacing the playlist redraws every row; null empties the list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null for a null playlist or an index the playlist rejects; onBindViewHolder then draws an
     * empty row and createTrackMenu stops after the screen's items.
     */
    public Object getItem(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) return null;
        return playlist.getItem(index);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnAttachStateChangeListener(windowListener);
        // When the RecyclerView is already on a window no attach event will come, so the binding
        // starts here.
        if (recyclerView.isAttachedToWindow()) bindCache();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeOnAttachStateChangeListener(windowListener);
        // Unbinds even while still on a window, since this adapter no longer draws those rows.
        unbindCache();
    }

    private void bindCache() {
        if (!cacheBound) {
            // Flag 0 leaves out BIND_AUTO_CREATE, so binding does not start the cache service; the
            // connection is only called while the service is running. A false result leaves
            // cacheBound false and no unbind follows.
            cacheBound = context.bindService(new Intent(context, AudioCacheService.class), cacheConnection, 0);
        }
    }

    private void unbindCache() {
        if (cacheBound) {
            // The listener is cleared first so the service stops redrawing this adapter after the
            // binding ends.
            if (cache != null) cache.setListener(null);
            context.unbindService(cacheConnection);
            cacheBound = false;
            cache = null;
        }
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = (AudioItem)getItem(position);
        if (holder.title != null) {
            holder.title.setText(item != null ? item.title : "");
        }
        if (holder.status != null) {
            // A result of 0 means no status; the view is then GONE and the row shows only the
            // title.
            int text = statusText(item, position);
            holder.status.setText(text != 0 ? context.getString(text) : "");
            holder.status.setVisibility(text != 0 ? View.VISIBLE : View.GONE);
        }
        // Activated marks the playlist's current track, for the row layout's background to use.
        holder.itemView.setActivated(playlist != null && playlist.isCurrent(position));
    }

    /**
     * Only the current track has a playback state; every other row counts as Stopped, and so does
     * the current one while the playlist has no state.
     */
    private AudioService.PlaybackState playState(int position) {
        if (playlist != null && playlist.isCurrent(position) && playlist.playbackState != null) {
            return playlist.playbackState;
        }
        return AudioService.PlaybackState.Stopped;
    }

    private CacheItem cacheItem(AudioItem item) {
        // Null when the cache is not connected, the track has no uri, or the cache does not hold
        // that uri; hasItem is checked before getItem.
        if (cache == null || item == null || item.uri == null || !cache.hasItem(item.uri)) return null;
        return cache.getItem(item.uri);
    }

    /**
     * QUEUED counts as downloading, so a queued track reads as downloading and offers cancel.
     */
    private static boolean isDownloading(CacheItem cacheItem) {
        return cacheItem != null && (cacheItem.state == CacheItem.CacheState.DOWNLOADING
                || cacheItem.state == CacheItem.CacheState.QUEUED);
    }

    /**
     * Playback outranks the cache: a playing, cached track reads playing. When stopped, a queued
     * track reads downloading, a complete copy reads cached, and an incomplete copy that is not
     * downloading gives 0.
     */
    private int statusText(AudioItem item, int position) {
        switch (playState(position)) {
            case Preparing:
            case Playing:
                return R.string.track_status_playing;
            case Paused:
                return R.string.track_status_paused;
            default:
                break;
        }
        CacheItem cacheItem = cacheItem(item);
        if (isDownloading(cacheItem)) return R.string.track_status_downloading;
        if (cacheItem != null && cacheItem.complete) return R.string.track_status_cached;
        return 0;
    }

    void createTrackMenu(ContextMenu menu, int position) {
        if (menuListener != null) {
            menuListener.onCreateTrackMenu(menu, position);
        }
        AudioItem item = (AudioItem)getItem(position);
        // With no track at the position, only the screen's items stay in the menu.
        if (item == null) return;

        switch (playState(position)) {
            case Preparing:
            case Playing:
                menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                menu.add(GROUP_RESTART, position, 0, R.string.audio_context_menu_restart);
                break;
            case Paused:
                menu.add(GROUP_RESUME, position, 0, R.string.audio_context_menu_resume);
                menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                menu.add(GROUP_RESTART, position, 0, R.string.audio_context_menu_restart);
                break;
            default:
                menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                // The cache keeps where a track was left; restarting forgets it.
                if (cacheItem(item) != null) {
                    menu.add(GROUP_RESTART, position, 0, R.string.audio_context_menu_restart);
                }
                break;
        }

        // Cache items need a connected cache and a downloadable, non-live track; then exactly one
        // branch adds cancel, delete, or both download items. An incomplete copy that is not
        // downloading gets the download items.
        if (cache != null && item.isDownloadable() && !item.stream.isLive()) {
            CacheItem cacheItem = cacheItem(item);
            if (isDownloading(cacheItem)) {
                menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            }
            else if (cacheItem != null && cacheItem.complete) {
                menu.add(GROUP_DELETE, position, 0, R.string.audio_context_menu_delete_download);
            }
            else {
                menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    public class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView status;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView)itemView.findViewById(R.id.row_title);
            status = (TextView)itemView.findViewById(R.id.row_status);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, not stored at bind, so a row moved by a list
            // change reports where it is now.
            int position = getAdapterPosition();
            if (selectedListener != null && position != RecyclerView.NO_POSITION) {
                selectedListener.onItemSelected(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // NO_POSITION during a list change means no menu items are added.
            if (position != RecyclerView.NO_POSITION) {
                createTrackMenu(menu, position);
            }
        }
    }
}
