package com.mivorio.dev677982.app721848;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread; CANCEL is acted on
 * in onStartCommand, on the main thread, so it can reach a job that is still running.
 */
public class Audio239614_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives the service instance and other components read it through
     * getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio239614_PlaylistManager() {
        super("Audio239614_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper paramContextWrapper) {
        return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper paramContextWrapper) {
        PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
        // EXPANDING also counts as loading.
        return localPlaylistStatus != PlaylistStatus.EXPANDING ? (localPlaylistStatus == PlaylistStatus.LOADING) : true;
    }

    static boolean isSaving(ContextWrapper paramContextWrapper) {
        PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
        // EXPANDING also counts as saving, because an expand may end with a save.
        return localPlaylistStatus != PlaylistStatus.EXPANDING ? (localPlaylistStatus == PlaylistStatus.SAVING) : true;
    }

    private Playlist loadPlaylist(String paramString, long paramLong) {
        Playlist localPlaylist = null;
        this.playlistFile = new Playlist.PlaylistLoader();
        if (this.playlistFile != null) {
            try {
                long l1 = System.currentTimeMillis();
                this.playlistFile.load(this, paramString);
                if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) {
                    if (!this.playlistFile.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Age is measured from the read start time to the file timestamp. With the default
                // 86400000 ms, a file saved 25 hours ago is STALE. A timestamp in the future gives
                // a negative age, which is also STALE.
                long age = l1 - this.playlistFile.timestamp;
                // A maxAge of zero or less turns the age check off.
                if ((paramLong > 0L) && ((age < 0L) || (age > paramLong))) {
                    // A stale file returns null, so the caller sends PLAYLIST_NOT_LOADED with
                    // STALE.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    localPlaylist = this.playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException localFileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException localIOException) {
                localIOException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return localPlaylist;
    }

    private void savePlaylist(Playlist paramPlaylist, String paramString) {
        // A null playlist or a null or empty file name goes straight to ERROR_SAVING and the error
        // broadcast.
        if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString))) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistLoader(paramPlaylist);
            if (this.playlistFile == null) {
                return;
            }
            try {
                this.playlistFile.save(this, paramString);
                setStatus(PlaylistStatus.SAVED);
                Intent localIntent = new Intent();
                localIntent.setAction("com.mivorio.dev677982.app721848.Audio239614.PlaylistManager.broadcast.PLAYLIST_SAVED");
                localIntent.addCategory("android.intent.category.DEFAULT");
                localIntent.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILENAME", paramString);
                sendBroadcast(localIntent);
                return;
            } catch (IOException localIOException) {
                localIOException.printStackTrace();
            }
        }
        // Reached both on bad input and after a failed write, since the success path returns
        // early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(paramString, null);
    }

    private void setStatus(PlaylistStatus paramPlaylistStatus) {
        this.status = paramPlaylistStatus;
        // The status is kept in SharedPreferences so the static readers can see it from other
        // components without a reference to this service. commit() writes it synchronously before
        // the broadcast that follows.
        SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev677982.app721848.Audio239614.PlaylistManager", 0);
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString("STATUS", paramPlaylistStatus.name());
                localEditor.commit();
            }
        }
    }

    static void setLoadedPlaylist(Playlist paramPlaylist) {
        loadedPlaylist = paramPlaylist;
    }

    private void broadcastError(String paramString1, String paramString2) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev677982.app721848.Audio239614.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.STATUS", this.status.name());
        if (paramString1 != null) {
            localIntent.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILENAME", paramString1);
        }
        if (paramString2 != null) {
            localIntent.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.PLAYLIST_ID", paramString2);
        }
        sendBroadcast(localIntent);
    }

    static PlaylistStatus readStatus(ContextWrapper paramContextWrapper) {
        PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev677982.app721848.Audio239614.PlaylistManager", 0);
        if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant.
            localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return localPlaylistStatus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load is cancelled.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.isPending()) || (this.playlistFile.isRunning()))) {
            this.playlistFile.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
        }
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent paramIntent) {
        boolean saveAfterExpanding = false;
        if (paramIntent == null) {
            return;
        }
        String str1 = paramIntent.getAction();
        if ("com.mivorio.dev677982.app721848.Audio239614.PlaylistManager.action.LOAD".equals(str1)) {
            setStatus(PlaylistStatus.LOADING);
            String str4 = paramIntent.getStringExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILENAME");
            // Defaults to one day (86400000 ms) when the caller gives no MAX_AGE_MILLISECS.
            long maxAge = paramIntent.getLongExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((str4 == null) || ("".equals(str4))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(str4, null);
                return;
            }
            Playlist localPlaylist = loadPlaylist(str4, maxAge);
            // A cancel may come during loadPlaylist, so it is checked after the read and wins over
            // any playlist that was read.
            if ((cancelled) || ((this.playlistFile != null) && (this.playlistFile.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(str4, null);
                return;
            }
            if (localPlaylist != null) {
                if (localPlaylist != null) {
                    Intent localIntent2 = new Intent();
                    localIntent2.setAction("com.mivorio.dev677982.app721848.Audio239614.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    localIntent2.addCategory("android.intent.category.DEFAULT");
                    // The static playlist is set before the broadcast, so receivers that call
                    // getLoadedPlaylist see the new value.
                    loadedPlaylist = localPlaylist;
                    localIntent2.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILENAME", str4);
                    sendBroadcast(localIntent2);
                }
            } else {
                Intent localIntent1 = new Intent();
                localIntent1.setAction("com.mivorio.dev677982.app721848.Audio239614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                localIntent1.addCategory("android.intent.category.DEFAULT");
                localIntent1.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.STATUS", this.status.name());
                localIntent1.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILENAME", str4);
                sendBroadcast(localIntent1);
            }
        } else if ("com.mivorio.dev677982.app721848.Audio239614.PlaylistManager.action.EXPAND".equals(str1)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist localPlaylist = loadedPlaylist;
            if (localPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is taken before expanding so that the cancel and error broadcasts can report
            // it.
            String str3 = localPlaylist.id;
            // A missing resource id defaults to 0, and getStringArray(0) throws
            // Resources.NotFoundException.
            int i = paramIntent.getIntExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILES_RES_ID", 0);
            int j = paramIntent.getIntExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.TITLES_RES_ID", 0);
            int k = paramIntent.getIntExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int m = paramIntent.getIntExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String str4 = paramIntent.getStringExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILENAME");
            // A null FILENAME still passes this check, and savePlaylist later rejects it.
            if ((!"".equals(str4)) && (paramIntent.getBooleanExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                saveAfterExpanding = true;
            }
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, localPlaylist.id);
                return;
            } else if (localPlaylist != null) {
                Resources localResources = getResources();
                if (localResources != null) {
                    this.expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.name);
                    if (this.expander != null) {
                        String[] arrayOfString1 = localResources.getStringArray(i);
                        String[] arrayOfString2 = localResources.getStringArray(j);
                        String[] arrayOfString3 = localResources.getStringArray(k);
                        String[] arrayOfString4 = localResources.getStringArray(m);
                        Playlist.PlaylistExpander localPlaylistBuilder = this.expander;
                        // Only metadata is copied from the loaded playlist; the tracks come from
                        // the four resource arrays.
                        localPlaylistBuilder.title = localPlaylist.title;
                        localPlaylistBuilder.author = localPlaylist.author;
                        localPlaylistBuilder.description = localPlaylist.description;
                        localPlaylistBuilder.artwork = localPlaylist.artwork;
                        expandedPlaylist = localPlaylistBuilder
                                .expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).toPlaylist();
                    }
                }
            }
            // A cancel during build wins over a finished result.
            if ((this.expander != null) && (this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, str3);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                if (expandedPlaylist != null) {
                    Intent localIntent3 = new Intent();
                    localIntent3.setAction("com.mivorio.dev677982.app721848.Audio239614.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    localIntent3.addCategory("android.intent.category.DEFAULT");
                    // The static playlist is replaced before broadcasting so receivers get the
                    // expanded version.
                    loadedPlaylist = expandedPlaylist;
                    localIntent3.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    sendBroadcast(localIntent3);
                }
                if (saveAfterExpanding) {
                    // The save runs after the EXPANDED broadcast, so listeners get
                    // PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
                    savePlaylist(expandedPlaylist, str4);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, str3);
            }
        } else if ("com.mivorio.dev677982.app721848.Audio239614.PlaylistManager.action.SAVE".equals(str1)) {
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist, paramIntent.getStringExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILENAME"));
        } else {
            // Cancelling is handled in onStartCommand
            "com.mivorio.dev677982.app721848.Audio239614.PlaylistManager.action.CANCEL".equals(str1);
        }
    }

    @Override
    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
        // Handled here and not in onHandleIntent, because queued intents wait until the current
        // job has finished.
        if ((paramIntent != null) && ("com.mivorio.dev677982.app721848.Audio239614.PlaylistManager.action.CANCEL".equals(paramIntent.getAction()))) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued through super; onHandleIntent then ignores it.
        return super.onStartCommand(paramIntent, paramInt1, paramInt2);
    }
}
