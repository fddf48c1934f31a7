package com.mivorio.dev677982.app721848;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling playlist loading, expanding or saving in a
 * background thread.
 */
@SuppressWarnings("WeakerAccess")
public class Audio239796_PlaylistManager extends IntentService {

    // Current playlist.
    private static Playlist __currentPlaylist = null;

    // Loader/expander objects that can be asked to cancel the task.
    private volatile Playlist.PlaylistLoader _loader;
    private volatile Playlist.PlaylistExpander _builder;
    private volatile boolean _cancelRequested;

    // Current status of loading/expanding task.
    private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     */
    @SuppressWarnings("unused")
    public Audio239796_PlaylistManager() {
        // The name is used for the worker thread that runs onHandleIntent.
        super("Audio239796_PlaylistManager");
    }

    /**
     * Load a playlist from local storage.
     * @param fileName The name of the file to load.
     * @param maxFileAgeInMS The maximum age (in msecs) that we can accept the cached playlist as valid.
     *                       If the value is zero or negative, no age check will be performed. If
     *                       age check fails, no playlist is returned and the task status is set
     *                       to STALE.
     * @return The loaded playlist, or null on error.
     */
    private Playlist loadPlaylist(String fileName, long maxFileAgeInMS){
        Playlist playlist = null;

        // Try to load a playlist from storage and parse it. A missing file throws a
        // FileNotFoundException.
        _loader = new Playlist.PlaylistLoader();
        if (_loader != null) {
            try {
                // The time is read before load() runs, so time spent loading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                _loader.load(this, fileName);
                // A cancelled loader leaves the playlist null and the status as it was, and the
                // caller reports a cancel; a failed one sets ERROR_LOADING.
                if (!_loader.isCancelled() && !_loader.hasFailed()) {
                    long cacheAgeInMS = now - _loader.timestamp;
                    // Skipped when maxFileAgeInMS is zero or negative. A negative age (file
                    // timestamp ahead of the clock) is also treated as stale. With the default
                    // 86400000 and a file written 25 hours ago, the age is 90000000, so the status
                    // becomes STALE and null is returned.
                    if (maxFileAgeInMS > 0 && (cacheAgeInMS < 0 || cacheAgeInMS > maxFileAgeInMS)) {
                        // Cannot accept stale playlist.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = _loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (_loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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
     * Read current playlist status.
     * @return Status of the playlist task
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The stored status outlives the service. After a crash during a load, LOADING can still
        // be read even though nothing is running.
        SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev677982.app721848.Audio239796.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            // The name must match a PlaylistStatus constant exactly. valueOf throws
            // IllegalArgumentException for any other stored value.
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Set current playlist. Calling this method !could! collide with running a playlist
     * loading request from within the manager, so don't call it while such a task is running.
     * @param playlist The new current playlist. If null, the current playlist is cleared and
     *                 no new one is set.
     */
    @SuppressWarnings("WeakerAccess")
    static void setCurrentPlaylist(Playlist playlist){
        // The field is static and unsynchronized, so it is shared by every service instance and
        // caller thread.
        __currentPlaylist = playlist;
    }

    /**
     * Is PlaylistManager currently busy expanding a playlist?
     * use carefully, this state may already have changed when value is returned.
     * @return True if playlist is being expanded
     */
    @SuppressWarnings("SameParameterValue")
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is PlaylistManager currently busy loading or expanding a playlist?
     * use carefully, this state may already have changed when value is returned.
     * @return True if playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is PlaylistManager currently busy saving or expanding a playlist?
     * use carefully, this state may already have changed when value is returned.
     * @return True if playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        // This does the same preference read as readStatus(). The preference file name and key
        // must match those used in setStatus().
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev677982.app721848.Audio239796.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Get current playlist.
     * use carefully, this state may already have changed when value is returned.
     * @return The current playlist object
     */
    static Playlist getCurrentPlaylist(){
        return __currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.
     * In some cases we may need to break long running tasks.
     */
    @Override
    public void onDestroy() {
        // A save in progress is not interrupted, so the playlist file is not left half written.
        // The loader is cancelled only while loading.
        if (_status != PlaylistStatus.SAVING) {
            if (_loader != null && (_loader.isRunning() || _loader.isPending())) {
                _loader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
            }
        }
        if (_builder != null && (_builder.isRunning() || _builder.isPending())) {
            _builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests.
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // ------------------------------
            // PLAYLIST LOADING
            // ------------------------------
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // The status is written before the extras are checked, so other components see
                // LOADING while the request runs.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxFileAge = intent.getLongExtra(EXTRA_MAX_CACHED_FILE_AGE_MSECS, DEFAULT_MAX_FILE_AGE_MSECS);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxFileAge);
                    // Any cancel signal counts: the flag set in onStartCommand, a loader that
                    // already finished, or a builder left cancelled by an earlier expand request,
                    // since _builder is never cleared.
                    if (!_cancelRequested && (_loader == null || !_loader.isCancelled()) && (_builder == null || !_builder.isCancelled())) {
                        // We keep on loading. If error broadcast error message, else broadcast success.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is published as current before the broadcast goes
                                // out, so receivers calling getCurrentPlaylist() see the new one.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Failed to load.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This carries the status that loadPlaylist left behind, such as
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, _status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Cancelled during load.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // The status is overwritten to CANCELLED_LOADING before broadcasting,
                        // because broadcastError reports whatever _status holds when it is called.
                        broadcastError(fileName, null);
                    }
                } else {
                    // Invalid file name
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }

                // ------------------------------
                // PLAYLIST EXPANDING
                // ------------------------------
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion works on the static current playlist, so a load must have succeeded or
                // setCurrentPlaylist must have been called first.
                Playlist src = getCurrentPlaylist();
                if (src != null) {
                    // The id is captured up front so error broadcasts can still name the source
                    // after the current playlist is replaced.
                    String srcId = src.id;
                    // A missing extra yields 0. Resources.getStringArray(0) throws
                    // Resources.NotFoundException, which is not caught here.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACKTYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean autoSave = false;
                    // A null file name passes this test, but savePlaylist rejects null, so
                    // autoSave with a null name ends in ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        autoSave = intent.getBooleanExtra(EXTRA_AUTO_SAVE_AFTER_EXPANSION, false);
                    }

                    // Create playlist.
                    if (_cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, src.id);
                        return;
                    } else {
                        if (src != null) {
                            Resources res = getResources();
                            if (res != null) {
                                _builder = new Playlist.PlaylistExpander(src.id, src.name);
                                if (_builder != null) {
                                    String[] mediaFiles = res.getStringArray(filesResId);
                                    String[] trackTitles = res.getStringArray(titlesResId);
                                    String[] trackDescs = res.getStringArray(descsResId);
                                    String[] trackTypes = res.getStringArray(typesResId);
                                    _builder.title = src.title;
                                    _builder.author = src.author;
                                    _builder.description = src.description;
                                    _builder.artwork = src.artwork;
                                    playlist = _builder.expand(mediaFiles, trackTitles, trackDescs, trackTypes).toPlaylist();
                                }
                            }
                        }
                    }

                    // At this point, we should be able to broadcast either a success or a failure.
                    if (_builder != null && _builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcId);
                    } else if (playlist != null){
                        // Success.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Broadcast and save if success
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source as current, so repeating
                            // the expand request would expand the already expanded list.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (autoSave){
                            // Saving sets SAVING and then SAVED or ERROR_SAVING, which overwrites
                            // EXPANDED in the stored status.
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        // Failed to create playlist
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, srcId);
                    }
                } else {
                    // Failed to expand because current playlist is NULL.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

                // ------------------------------
                // PLAYLIST SAVING
                // ------------------------------
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist or an empty name, this goes straight to ERROR_SAVING
                // and an error broadcast.
                savePlaylist(getCurrentPlaylist(), fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Currently handled in onStartCommand
            }
        }
    }

    /**
     * Handles start requests for this service.
     * We use this method to catch CANCEL requests and cancel an on-going load/expand
     * operation. Other requests are delivered to onHandleIntent.
     * @param intent The requested intent.
     * @param flags Additional data about this start request. Currently either
     * {@link #START_FLAG_REDELIVERY} or {@link #START_FLAG_RETRY}.
     * @param startId A unique integer representing this specific request to start. Use with
     * {@link #stopSelfResult(int)}.
     * @return The result of the superclass implementation.
     * @see #onHandleIntent(Intent)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, while onHandleIntent runs on the worker thread, so a
        // cancel can reach a task that is already running. That is why the fields it touches are
        // volatile.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is never reset. Later requests handled by this same instance will see
                // it as cancelled until the service is destroyed and recreated.
                _cancelRequested = true;
                if ( _loader != null){
                    _loader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
                }
                if ( _builder != null){
                    _builder.cancel();
                }
                // The cancel intent is still passed to super, which queues it for onHandleIntent,
                // where it does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Set status indicator both locally and in shared preferences so it can
     * be accessed by activities and other components.
     * @param newStatus The new playlist status.
     */
    private void setStatus(PlaylistStatus newStatus){
        // The field serves broadcasts from this instance. The shared-preference copy serves
        // readStatus() in other components.
        _status = newStatus;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev677982.app721848.Audio239796.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit() is synchronous, so the new status is stored before any broadcast that
                // follows, and readers see a matching status.
                editor.commit();
            }
        }
    }

    /**
     * Save a playlist and broadcast success/failure.
     * @param playlist The playlist to save
     * @param fileName Playlist store location
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader used for loading, so a cancel from onDestroy no longer
            // reaches a load started earlier.
            _loader = new Playlist.PlaylistLoader(playlist);
            if (_loader == null) {
                return;
            }
            try {
                _loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(broadcastIntent);
                return;
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }

        // Reached when the arguments are invalid or save() throws an IOException. Only the
        // successful path returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Broadcast current status, possibly with a failed file name or a source playlist ID.
     * @param fileName The name of the file that failed (used for loading/saving failures).
     * @param playlistId Invalid source playlist ID (used to indicate a source playlist on which
     *                   an error was encountered)
     */
    private void broadcastError(@SuppressWarnings("SameParameterValue") String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // _status must be set before calling. Every caller sets an error or cancel status first.
        broadcastIntent.putExtra(EXTRA_STATUS, _status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    // Used to broadcast successful loading of a playlist.
    static final public String BCAST_PLAYLIST_LOADED = "com.mivorio.dev677982.app721848.Audio239796.PlaylistManager.broadcast.PLAYLIST_LOADED";

    // Used to broadcast successful expansion of a playlist.
    static final public String BCAST_PLAYLIST_EXPANDED = "com.mivorio.dev677982.app721848.Audio239796.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // Used to broadcast successful saving of a playlist.
    static final public String BCAST_PLAYLIST_SAVED = "com.mivorio.dev677982.app721848.Audio239796.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Used to broadcast that a playlist could not be loaded.
    static final public String BCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev677982.app721848.Audio239796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Used to broadcast playlist errors.
    static final public String BCAST_PLAYLIST_ERROR = "com.mivorio.dev677982.app721848.Audio239796.PlaylistManager.broadcast.ERROR";

    // Action extra used to embed status value.
    static final public String EXTRA_STATUS = "com.mivorio.dev677982.app721848.PlaylistManager.extra.STATUS";

    // Action extra used to embed playlist ID.
    static final public String EXTRA_PLAYLIST_ID = "com.mivorio.dev677982.app721848.PlaylistManager.extra.PLAYLIST_ID";

    // Action to load a playlist from local storage.
    static final public String ACTION_LOAD_PLAYLIST = "com.mivorio.dev677982.app721848.Audio239796.PlaylistManager.action.LOAD";

    // Action to expand a loaded playlist template into a full playlist.
    static final public String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev677982.app721848.Audio239796.PlaylistManager.action.EXPAND";

    // Action to save a playlist to local storage.
    static final public String ACTION_SAVE_PLAYLIST = "com.mivorio.dev677982.app721848.Audio239796.PlaylistManager.action.SAVE";

    // Action to cancel a playlist load/expand request.
    static final public String ACTION_CANCEL = "com.mivorio.dev677982.app721848.Audio239796.PlaylistManager.action.CANCEL";

    // Action extra to be used when submitting an ACTION_LOAD_PLAYLIST intent, to specify the
    // maximum age (in milliseconds) of the content stored in local storage.
    // The value is a long. Zero or a negative value disables the age check.
    // The default value is 24 hours.
    static final public String EXTRA_MAX_CACHED_FILE_AGE_MSECS = "com.mivorio.dev677982.app721848.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Action extra to be used when loading/saving a playlist, to specify the name of the file.
    static final public String EXTRA_FILENAME = "com.mivorio.dev677982.app721848.PlaylistManager.extra.FILENAME";

    // Action extra to be used when expanding a playlist, to specify the string array resource
    // that contains the media files.
    static final public String EXTRA_FILES_RES_ID = "com.mivorio.dev677982.app721848.PlaylistManager.extra.FILES_RES_ID";

    // Action extra to be used when expanding a playlist, to specify the string array resource
    // that contains the track titles.
    static final public String EXTRA_TITLES_RES_ID = "com.mivorio.dev677982.app721848.PlaylistManager.extra.TITLES_RES_ID";

    // Action extra to be used when expanding a playlist, to specify the string array resource
    // that contains the track descriptions.
    static final public String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev677982.app721848.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // Action extra to be used when expanding a playlist, to specify the string array resource
    // that contains the track types.
    static final public String EXTRA_TRACKTYPES_RES_ID = "com.mivorio.dev677982.app721848.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Action extra to be used when expanding a playlist, to specify whether the expanded playlist
    // should be saved to local storage.
    // The value must evaluate to boolean true or false.
    static final public String EXTRA_AUTO_SAVE_AFTER_EXPANSION = "com.mivorio.dev677982.app721848.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Default maximum age of a cached playlist file (86400000 msecs = 24 hours)
    static final public long DEFAULT_MAX_FILE_AGE_MSECS = 86400000L;
}
