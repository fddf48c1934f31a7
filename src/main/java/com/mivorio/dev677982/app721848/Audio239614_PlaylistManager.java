/*
 * Runs playlist LOAD, EXPAND and SAVE requests one after another on the IntentService worker
 * thread and reports each outcome through broadcast intents. A STATUS name kept in private
 * SharedPreferences lets other components poll progress through readStatus. A successfully loaded
 * or expanded playlist is kept in the static loadedPlaylist, which EXPAND takes as input and SAVE
 * writes out; EXPAND can chain a save when asked. CANCEL is caught in onStartCommand instead of
 * the worker queue: it sets the cancelled flag, signals the current loader and expander, and stops
 * the service. onHandleIntent checks these after each long step.
 */
package com.mivorio.dev677982.app721848;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio239614_PlaylistManager extends IntentService {
    /**
     * Shared by every intent and by callers through getLoadedPlaylist and setLoadedPlaylist; LOAD
     * and EXPAND replace it only on success.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, so it is
     * volatile; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * The current expander and loader are kept in fields so onStartCommand and onDestroy can
     * cancel work that is still running.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * In-memory copy of the last status; setStatus also persists it, and broadcastError sends its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio239614_PlaylistManager() {
        super("Audio239614_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading, so this is true for LOADING or EXPANDING.
        return status != PlaylistStatus.EXPANDING ? (status == PlaylistStatus.LOADING) : true;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, so this is true for SAVING or EXPANDING.
        return status != PlaylistStatus.EXPANDING ? (status == PlaylistStatus.SAVING) : true;
    }

    /**
     * Returns a Playlist only when the file loads and its timestamp falls within maxAge of now.
     * Otherwise it returns null after a cancel, a failure, staleness, a missing file or an I/O
     * error, and each case except cancel leaves its own status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistLoader();
        if (this.playlistFile != null) {
            try {
                // The current time is read before the load, so the time spent loading does not
                // count toward the age.
                long now = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) {
                    // A cancelled load returns null without changing status, so onHandleIntent can
                    // report CANCELLED_LOADING.
                    if (!this.playlistFile.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                long age = now - this.playlistFile.timestamp;
                // A maxAge of zero or less turns the check off. A negative age, meaning the
                // timestamp is in the future, counts as stale. For example, with maxAge 86400000
                // an age of 90000000 gives STALE and an age of 1000 gives FRESH.
                if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = this.playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves the playlist to filename and broadcasts PLAYLIST_SAVED with the filename. A null
     * playlist, a null or empty filename, or an IOException ends instead with ERROR_SAVING and an
     * ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistLoader(playlist);
            if (this.playlistFile == null) {
                return;
            }
            try {
                this.playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev677982.app721848.Audio239614.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        // commit() writes synchronously, so the stored STATUS is updated before the caller's next
        // step, such as a broadcast.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev677982.app721848.Audio239614.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * The ERROR broadcast always carries the current status name; the filename and playlistId
     * extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev677982.app721848.Audio239614.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * Reads the persisted name, not the service field, so callers can check status through any
     * ContextWrapper; it is UNKNOWN when nothing has been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev677982.app721848.Audio239614.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Pending or running loads are asked to cancel on destroy, but not while status is SAVING.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.isPending()) || (this.playlistFile.isRunning()))) {
            this.playlistFile.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
        }
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean saveAfterExpanding = false;
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.mivorio.dev677982.app721848.Audio239614.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILENAME");
            // When the extra is missing, the maximum age is 86400000 ms, which is 24 hours.
            long maxAge = intent.getLongExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // A null or empty filename fails at once with ERROR_LOADING, before any file access.
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Checked after the load, so a CANCEL that arrives mid-load is reported as
            // CANCELLED_LOADING instead of a result.
            if ((cancelled) || ((this.playlistFile != null) && (this.playlistFile.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev677982.app721848.Audio239614.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so receivers can read it through
                    // getLoadedPlaylist.
                    loadedPlaylist = playlist;
                    broadcast.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                }
            } else {
                // NOT_LOADED carries the status left by loadPlaylist, for example STALE, NOT_FOUND
                // or ERROR_LOADING, so receivers can tell the cases apart.
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev677982.app721848.Audio239614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.STATUS", this.status.name());
                broadcast.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
            }
        } else if ("com.mivorio.dev677982.app721848.Audio239614.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on the playlist left by an earlier LOAD, EXPAND or setLoadedPlaylist;
            // without one it fails with ERROR_EXPANDING.
            Playlist playlist = loadedPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            // These four extras are resource IDs of string arrays that are read below and passed
            // to expand; each is 0 when missing.
            int filesResId = intent.getIntExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILENAME");
            // The empty-string check lets a null filename through, and savePlaylist then ends that
            // case with ERROR_SAVING.
            if ((!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                saveAfterExpanding = true;
            }
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander is put in the field before expand runs, so a CANCEL from
                    // onStartCommand can reach it during the work.
                    this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander expander = this.expander;
                        expander.title = playlist.title;
                        expander.author = playlist.author;
                        expander.description = playlist.description;
                        expander.artwork = playlist.artwork;
                        expandedPlaylist = expander
                                .expand(files, titles, descriptions, trackTypes).toPlaylist();
                    }
                }
            }
            // A cancelled expander takes priority over any result. Otherwise a non-null expanded
            // playlist replaces loadedPlaylist, is broadcast as PLAYLIST_EXPANDED and may then be
            // saved.
            if ((this.expander != null) && (this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                if (expandedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev677982.app721848.Audio239614.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = expandedPlaylist;
                    broadcast.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    sendBroadcast(broadcast);
                }
                // The save runs after the EXPANDED broadcast, so receivers get EXPANDED first and
                // then PLAYLIST_SAVED or ERROR.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.mivorio.dev677982.app721848.Audio239614.PlaylistManager.action.SAVE".equals(action)) {
            // SAVE writes whatever loadedPlaylist holds at this moment; savePlaylist handles a
            // null playlist or filename.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILENAME"));
        } else {
            // Cancelling is handled in onStartCommand
            "com.mivorio.dev677982.app721848.Audio239614.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here because onStartCommand runs on the main thread as soon as the
        // intent arrives. onHandleIntent runs queued intents one at a time, so it would see the
        // CANCEL only after the current job ended.
        if ((intent != null) && ("com.mivorio.dev677982.app721848.Audio239614.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancel checks for the
            // loader and expander.
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass; onHandleIntent matches no branch
        // for it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
