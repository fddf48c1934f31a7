/*
 * Drives an audio playlist screen. It shows a list of tracks and player controls, while playback
 * runs in a bound AudioService and downloaded copies are tracked by a bound AudioCacheService. The
 * playlist is built straight from resource arrays or, when expandable, obtained from a
 * PlaylistManager service that loads, expands and saves it and answers with broadcasts; those
 * broadcasts replace the local playlist and hand it on to the player. Player state flows back
 * through AudioServiceReceiver broadcasts, a one-second progress loop on the seek bar and a blink
 * loop on the time label while paused, and the receiver ignores the player unless its playlist
 * matches the local one. Track context menus lead to a permission chain (write settings, then
 * storage) ending in SetRingtoneService, to sharing, to cache actions, and to a two-dialog
 * track-info flow in which a progress dialog runs a metadata task whose result fills the fields of
 * an info dialog.
 */
package com.mivorio.dev677982.app721848;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for its own transport buttons, the row-tap listener for
 * PlaylistAdapter and the builder of row context menus. The track index reported by the adapter
 * becomes the menu item id, which onContextItemSelected reads back as the row to act on.
 */
public class Audio239794 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemSelectedListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Shared by all instances, created once in the static initializer and consulted only by
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker;

    static {
        tracksEnabled = true;
        parentChecker = new MivorioActivity.ParentChecker();
    }

    /**
     * Kept so saveListState can read the first fully visible row and refreshPlaylistAdapter can
     * scroll back to that saved row later.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Refreshed from PodcastPreferences on every onStart; it holds STREAM from the constructor
     * until then.
     */
    private PlayerType playerType;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can stay set
     * after onStop unbinds; most callers therefore guard on null rather than on serviceBound.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true once the player connects; serviceBinding marks a bind request in
     * flight and is not cleared on connection. onStart binds only when both are false, and onStop
     * unbinds when either is set, then clears both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private String statusText;
    private final Handler handler;
    /**
     * Set when the cache service connects and nulled in onStop; menu actions fall back to starting
     * the service with an intent when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Holds bindService's return value from onStart, so it is true as soon as the bind request is
     * accepted, before onServiceConnected runs.
     */
    private boolean cacheBound;
    private AudioCache cacheClient;
    /**
     * When set, the next service connection or adapter refresh starts track 0; onCreate clears it
     * on every creation.
     */
    private boolean refreshPending;

    private static boolean tracksEnabled;

    /**
     * True when the resource arrays describe a playlist that the PlaylistManager must expand; it
     * selects the load, expand and save path instead of building the playlist directly, and it
     * survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * The options-menu refresh item, remembered so showRefreshAction and hideRefreshAction can
     * expand or collapse its action view; null when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that arrived before the options menu existed;
     * onCreateOptionsMenu honours it once the item is found, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all; set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    /**
     * True while the info dialog (id 2) should be visible; its OK and cancel handlers clear it,
     * and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown by the info dialog, filled by fillTrackInfo and saved in onSaveInstanceState; a
     * null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog, captured from its ScrollView in
     * onSaveInstanceState and reapplied when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * The metadata fetch in flight, if any; cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and nulled once a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of a live stream whose last fetch returned empty metadata; isNewHtml makes later info
     * requests for that URL skip the network and show an empty result at once. Saved across
     * recreation under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Track whose info is being fetched; set before showDialog(3), read by onPrepareDialog to
     * start the task, and saved so a recreated activity knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Content view of the info dialog, inflated in onCreateDialog and searched by onPrepareDialog,
     * updateTrackInfoViews and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Broadcast receivers registered in onStart and unregistered and nulled in onStop, so a null
     * value means the receiver is not registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private int toolbarColor;
    /**
     * Feature switches for the track context menu and share action; the constructor sets all of
     * them to true and no shown code changes them.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareItemEnabled;
    private boolean shareMenuEnabled;
    /**
     * Background reconciliation started each time the cache service connects; onStop cancels it
     * and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Visibility that the next blink tick applies to the current-time label; each tick applies it
     * and then flips it.
     */
    private boolean blinkOn;
    /**
     * Rotation of the default display read in onCreate; -1 until then or when no display is
     * returned.
     */
    private int displayRotation;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private AudioServiceReceiver audioServiceReceiver;
    private BlinkController blinkRunnable;
    private Runnable progressRunnable;
    /**
     * Resource id of the app name used in share texts; -1 until onCreate fills it.
     */
    int appNameId;
    /**
     * Looked up lazily when null; updatePlayPauseButtons keeps exactly one of the pair visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A pending ringtone request carried across the permission dialogs and the system settings
     * screen: the request code (1 ringtone, 2 notification sound, 3 alarm) and the playlist index
     * of the chosen track. -1 in both means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingPermissionIndex;
    /**
     * The list shown on screen. It may be the very object the player holds, adopted in
     * onServiceConnected, or a separate one that only matches it, which is why most branches
     * compare the two with matches instead of by reference.
     */
    private Playlist playlist;
    /**
     * One Toast instance reused by showToast for mode messages.
     */
    private Toast toast;
    /**
     * normalColor tints the transport controls, texts and active mode indicators; accentColor, a
     * dimmed form of it, tints the shuffle and repeat indicators when they are off. Both are set
     * by applyThemeColors.
     */
    private int normalColor;
    private int accentColor;

    /**
     * Wires the two service connections and the blink and progress runnables; the other values set
     * here are the defaults in force before onCreate runs.
     */
    public Audio239794() {
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareItemEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkOn = false;
        // Created while the activity is constructed on the main thread, so runnables posted to it
        // may touch views and dialogs.
        this.handler = new Handler();
        this.lastBadHtml = null;
        this.displayRotation = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                // The binder carries a reference to the service instance, so every later call on
                // audioService goes directly to that object in this process.
                Audio239794.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio239794.this.serviceBound = true;
                // Draws the seek bar, times, title and play/pause buttons now that the player can
                // be queried.
                Audio239794.this.updateSeekBar();
                // A player that is already paused when the screen connects starts the time label
                // blinking at once.
                if (Audio239794.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Audio239794.this.startBlinking();
                }
                // Reconciles the two playlists. An empty player receives the local one. A player
                // whose playlist matches the local one keeps its own object and the screen adopts
                // it, so both then share one instance and its current index. A player on a
                // non-matching playlist is left alone.
                if (Audio239794.this.playlist != null && Audio239794.this.audioService != null) {
                    Playlist playlist = Audio239794.this.audioService.getPlaylist();
                    if (playlist == null || playlist.size() == 0) {
                        Audio239794.this.audioService.setPlaylist(Audio239794.this.playlist);
                        // index is reset to 0 before setQueueCurrentItem every time a playlist is
                        // handed to the player; the same pair recurs in the play and menu
                        // handlers.
                        Audio239794.this.audioService.index = 0;
                        Audio239794.this.audioService.setQueueCurrentItem(false);
                    } else if (Audio239794.this.playlist.matches(playlist)) {
                        Audio239794.this.playlist = playlist;
                        Audio239794.this.audioService.index = 0;
                        Audio239794.this.audioService.setQueueCurrentItem(false);
                        // Points the adapter at the adopted object so the rows read the player's
                        // current index from the same playlist.
                        final PlaylistAdapter adapter = (PlaylistAdapter) Audio239794.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                    // A refresh requested before the player was available starts the first track
                    // now and clears the request.
                    if (Audio239794.this.refreshPending) {
                        Audio239794.this.playTrackAt(0);
                        Audio239794.this.refreshPending = false;
                    }
                }
                // Mode icons are redrawn after connecting because the mode lookups may fall back
                // to the player's own modes.
                Audio239794.this.updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                // Only the flag changes; audioService still refers to the previous instance, so
                // code guarded only by a null check can still call it.
                Audio239794.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                // Selects this screen's cache file before the sync task starts, so the task reads
                // the entries that belong to this playlist.
                Audio239794.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio239794.this.cacheBound = true;
                Audio239794.this.cacheService.switchCache("Audio239794_cache.dat");
                // A fresh sync task runs on every cache connection; it reaches the activity's
                // fields through the activity reference set before execute.
                Audio239794.this.cacheSyncTask = new CacheSyncTask();
                Audio239794.this.cacheSyncTask.activity = Audio239794.this;
                Audio239794.this.cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                // cacheClient is dropped together with the flag; cacheService itself is nulled
                // only in onStop.
                Audio239794.this.cacheBound = false;
                Audio239794.this.cacheClient = null;
            }
        };
        // Each tick shows the current-time label if blinkOn is set and hides it otherwise, then
        // flips blinkOn. BlinkController decides when ticks happen, and stopBlinking forces the
        // label visible again afterwards.
        this.blinkRunnable = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (Audio239794.this.currentTimeView != null) {
                    if (Audio239794.this.blinkOn) {
                        Audio239794.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio239794.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio239794.this.blinkOn = !Audio239794.this.blinkOn;
                }
            }
        });
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                // Without a connected player there is nothing to poll and the loop ends.
                if (Audio239794.this.audioService == null) {
                    return;
                }
                if (Audio239794.this.seekBar != null) {
                    final int currentPosition = Audio239794.this.audioService.getPosition();
                    // getPosition returns -1 when there is no position. The bar still
                    // receives -1, which ProgressBar clamps to 0, and the time label shows "0:00".
                    if (currentPosition != -1) {
                        Audio239794.this.seekBar.setProgress(currentPosition);
                        Audio239794.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        Audio239794.this.seekBar.setProgress(currentPosition);
                        Audio239794.this.setCurrentTimeText("0:00");
                    }
                    // The loop re-posts itself every second only while the player reports playing,
                    // so pausing or stopping ends it after at most one more tick.
                    if (Audio239794.this.audioService.isPlaying()) {
                        Audio239794.this.seekBar.postDelayed(Audio239794.this.progressRunnable, 1000L);
                    }
                }
            }
        };
        // -1 means no app name yet. onCreate replaces it with the app default.
        this.appNameId = -1;
        // -1 in both pending fields means no ringtone request is waiting on a permission answer.
        this.pendingRequestCode = -1;
        this.pendingPermissionIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Placeholder tints; applyThemeColors in onCreate overwrites accentColor always and
        // normalColor when the toolbar theme attribute resolves.
        this.normalColor = -536870913;
        this.accentColor = -536870913;
    }

    /**
     * Lowercases the literal "Audio" and appends "_event", giving "audio_event".
     */
    private static String buildEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Second step of the ringtone chain, reached once writing system settings is allowed. With
     * WRITE_EXTERNAL_STORAGE already granted it performs the request at once; otherwise it asks
     * the system, first showing an explanation dialog when the platform says a rationale is due.
     * The system's answer arrives in onRequestPermissionsResult under the same request code.
     */
    private void requestStoragePermission(final int pendingRequestCode, final int pendingPermissionIndex) {
        // Stored before anything else because the dialog callbacks and onRequestPermissionsResult
        // read the pending fields, not these parameters.
        this.pendingRequestCode = pendingRequestCode;
        this.pendingPermissionIndex = pendingPermissionIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when the storage permission
        // is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        // OK continues to the system prompt; Cancel or any other button drops the
                        // pending request.
                        switch (n) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio239794.this.pendingRequestCode = -1;
                                Audio239794.this.pendingPermissionIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored request code so the answer is routed to the
                                // matching case in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio239794.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio239794.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Audio239794.this.pendingRequestCode = -1;
                                Audio239794.this.pendingPermissionIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio239794.this.pendingRequestCode = -1;
                        Audio239794.this.pendingPermissionIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
            }
            // Returns without clearing the pending fields: the dialog handlers or
            // onRequestPermissionsResult clear them once the user answers.
            return;
        }
        // Request codes map to RingtoneManager types: 1 ringtone, 2 notification sound, and 3
        // becomes alarm type 4. Any other code does nothing.
        switch (pendingRequestCode) {
            case 1: {
                this.setRingtoneFromItem(pendingPermissionIndex, 1);
                break;
            }
            case 2: {
                this.setRingtoneFromItem(pendingPermissionIndex, 2);
                break;
            }
            case 3: {
                this.setRingtoneFromItem(pendingPermissionIndex, 4);
                break;
            }
        }
        // Cleared after the immediate path so a later settings result in onActivityResult finds
        // nothing pending and cannot repeat the request.
        this.pendingRequestCode = -1;
        this.pendingPermissionIndex = -1;
    }

    /**
     * ringtoneType is a RingtoneManager type (1, 2 or 4). External storage must be
     * in the "mounted" state, and live streams are refused.
     */
    private void setRingtoneFromItem(final int index, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item;
            if (this.playlist != null) {
                // An index outside the playlist is treated like a missing item and reported with
                // the same toast.
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.stream.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if (!this.hasCellularService() && ringtoneType == 1) {
                        // A phone ringtone is refused on devices without telephony; notification
                        // and alarm sounds are still allowed there.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The work is handed to SetRingtoneService with the item, the playlist
                        // folder and the type; its RINGTONE_SET and ERROR broadcasts are what
                        // SetRingtoneReceiver is registered for.
                        final Intent intent = new Intent((Context) this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev677982.app721848.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev677982.app721848.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev677982.app721848.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display label for the toast messages: 4 alarm sound, 1
     * ringtone, 2 notification sound. Any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int n) {
        String s;
        if (n != 4) {
            if (n != 1) {
                if (n != 2) {
                    throw new IllegalArgumentException("Invalid type: " + n);
                }
                s = this.getString(R.string.notification_sound);
            } else {
                s = this.getString(R.string.ringtone);
            }
        } else {
            s = this.getString(R.string.alarm_sound);
        }
        return s;
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist file, passing a maximum age in
     * milliseconds. The outcome arrives later in PlaylistManagerReceiver as PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylistWithMaxAge(final long n) {
        final Intent intent = new Intent("com.mivorio.dev677982.app721848.Audio239794.PlaylistManager.action.LOAD", null, this, Audio239794_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILENAME", "Audio239794_playlist.json");
        intent.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }

    /**
     * Starts a fresh expansion of the playlist from the resource arrays. The resource ids travel
     * in the intent, but the playlist shell (key, modes, owner class) goes through the manager's
     * static current-playlist slot, and the result is saved to the same file that
     * loadPlaylistWithMaxAge reads.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev677982.app721848.Audio239794.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio239794_PlaylistManager.class);
        final Playlist.Builder playlistBuilder = new Playlist.Builder((Context) this);
        playlistBuilder.key = "Audio239794/playlist_721848_677982_239794";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.loadPlaylistMode();
        playlistBuilder.repeatMode = this.loadRepeatMode();
        playlistBuilder.className = this.getClass().getName();
        Audio239794_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239794_track_files);
        intent.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239794_track_titles);
        intent.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239794_track_descriptions);
        intent.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239794_track_types);
        intent.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILENAME", "Audio239794_playlist.json");
        intent.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The refresh progress stays up until PLAYLIST_EXPANDED arrives or an ERROR broadcast
        // reports ERROR_EXPANDING.
        this.showRefreshAction();
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the answer there is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite((Context) this);
        }
        return canWrite;
    }

    /**
     * First step of the ringtone chain when system settings are not writable. After the user
     * agrees, the system write-settings screen is opened with request code 50, and
     * onActivityResult resumes with the storage step if access was granted.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingPermissionIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingPermissionIndex = pendingPermissionIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio239794.this.pendingRequestCode = -1;
                        Audio239794.this.pendingPermissionIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI directs the settings screen to this app's own
                        // write-settings entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev677982.app721848"));
                        Audio239794.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio239794.this.pendingRequestCode = -1;
                        Audio239794.this.pendingPermissionIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio239794.this.pendingRequestCode = -1;
                Audio239794.this.pendingPermissionIndex = -1;
            }
        });
    }

    /**
     * The result code of the settings screen is not used; access is checked again with
     * canWriteSettings. Granted and still pending moves on to requestStoragePermission, while a
     * refusal drops the pending request.
     */
    @Override
    protected void onActivityResult(final int n, final int n2, final Intent intent) {
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingPermissionIndex != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingPermissionIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }

    /**
     * Dispatches by view id; a null view or an unknown id does nothing.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // Play always hands the local playlist to the player first, so pressing play
                // switches the player to this screen's list even when it was playing another.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.index = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int currentIndex;
                // The track to start is the local playlist's current index, or 0 when there is no
                // playlist.
                if (this.playlist != null) {
                    currentIndex = this.playlist.getCurrentIndex();
                } else {
                    currentIndex = 0;
                }
                intent.putExtra("com.mivorio.dev677982.app721848.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.mivorio.dev677982.app721848.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                buildEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the player runs this list, previous and next are sent to it as rewind and skip
            // actions; otherwise only the local cursor moves and the list is redrawn, without
            // starting playback.
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the
            // playlist's own field.
            if (this.loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = this.loadRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a confirmation
            // toast.
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Id 2 is the track-info dialog and id 3 the progress dialog shown while info is fetched. Both
     * are managed dialogs, so onPrepareDialog runs each time one is shown, which is where dialog 2
     * is filled and dialog 3 starts its fetch.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        Dialog dialog;
        switch (n) {
            case 2: {
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                this.trackInfoView = LayoutInflater.from((Context) this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder((Context) this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        Audio239794.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener((DialogInterface.OnCancelListener) new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio239794.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and forgets the item, and
                // removeDialog discards the dialog so the next request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio239794.this.trackInfoTask != null) {
                            Audio239794.this.trackInfoTask.cancel(true);
                            Audio239794.this.trackInfoTask = null;
                            Audio239794.this.trackInfoItem = null;
                            Audio239794.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(n);
                break;
            }
        }
        return dialog;
    }

    /**
     * For id 2 fills the info view from the trackInfo fields. For id 3 starts the fetch for
     * trackInfoItem; the task's callback later closes dialog 3 and opens dialog 2 through
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            // Each section below has a heading view, a line view and a text view. All three become
            // visible when the section's text is non-empty and GONE otherwise, so empty fields
            // leave no gap; views missing from the layout are skipped.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText((CharSequence) this.trackInfoTitle);
                    } else {
                        // An empty title still shows a placeholder string instead of hiding the
                        // section.
                        textView.setText((CharSequence) this.getString(R.string.track_has_no_title));
                    }
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText((CharSequence) this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText((CharSequence) this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText((CharSequence) this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText((CharSequence) this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText((CharSequence) this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the pending layout pass, when
                            // the restored offset can take effect on the filled description.
                            scrollView.post((Runnable) new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio239794.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
            }
        } else if (n == 3) {
            // Copied to a final local so the callbacks below keep referring to this item even
            // after the field is cleared.
            final AudioItem trackInfoItem = this.trackInfoItem;
            if (trackInfoItem != null) {
                if (trackInfoItem.stream.isLive()) {
                    // A live stream whose URL last returned empty metadata is not fetched again;
                    // an empty result is shown straight away.
                    if (this.isNewHtml(trackInfoItem.uri)) {
                        this.trackInfoItem = trackInfoItem;
                        final FetchCompleted<TrackInfo2> liveCallback = new FetchCompleted<TrackInfo2>() {
                            @Override
                            public final void onFetchCompleted(final TrackInfo2 trackInfo2) {
                                Audio239794.this.showTrackInfo(trackInfoItem, trackInfo2);
                            }
                        };
                        // The task is stored so cancelling dialog 3 or destroying the activity can
                        // cancel it.
                        final MetadataFetchTask metadataFetchTask = new MetadataFetchTask(liveCallback);
                        this.trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{trackInfoItem.uri});
                    } else {
                        this.showTrackInfo(trackInfoItem, TrackInfo2.empty());
                    }
                } else {
                    this.trackInfoItem = trackInfoItem;
                    final FetchCompleted<TrackInfo2> callback = new FetchCompleted<TrackInfo2>() {
                        @Override
                        public final void onFetchCompleted(final TrackInfo2 trackInfo2) {
                            Audio239794.this.showTrackInfo(trackInfoItem, trackInfo2);
                        }
                    };
                    // Asset tracks are opened from the app's assets under the playlist folder when
                    // one is set: folder "music" and uri "a.mp3" open "music/a.mp3", while an
                    // empty or missing folder opens "a.mp3".
                    if (trackInfoItem.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            final String url = trackInfoItem.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            String string;
                            if (folder != null && !"".equals(folder)) {
                                string = folder + "/" + url;
                            } else {
                                string = url;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(string)});
                        } catch (IOException ex) {
                            // If the asset cannot be opened the fetch is abandoned, and the dialog
                            // removal and toast are posted to run after onPrepareDialog returns.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio239794.this.removeDialog(3);
                                        Toast.makeText(Audio239794.this, trackInfoItem.title + "\r\n\r\n" + Audio239794.this.getString(R.string.error_could_not_get_track_info), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Tracks that are neither live nor assets pass their uri to
                        // FileMetadataTask.
                        final FileMetadataTask fileMetadataTask = new FileMetadataTask(callback);
                        this.trackInfoTask = fileMetadataTask;
                        fileMetadataTask.execute(new String[]{trackInfoItem.uri});
                    }
                }
            } else if (this.handler != null) {
                // No item to fetch: the progress dialog is closed and an error toast shown, posted
                // to run after this method returns.
                this.handler.post((Runnable) new Runnable() {
                    @Override
                    public final void run() {
                        Audio239794.this.removeDialog(3);
                        Toast.makeText(Audio239794.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Turns fetched metadata into the dialog texts. With real metadata a stream title is appended
     * under the track title, and the stream section lists status, current and unique listeners,
     * peak, maximum and bitrate, one per line. Artist, album and year are always set empty, so
     * their sections are hidden; the description always comes from the playlist item.
     */
    private void fillTrackInfo(final AudioItem item, final TrackInfo2 trackInfo2) {
        // A null result and the value of TrackInfo2.empty() both fall back to the item's own title
        // with an empty stream section.
        if (trackInfo2 != null && trackInfo2 != TrackInfo2.empty()) {
            final String property = System.getProperty("line.separator");
            if (trackInfo2.getStreamTitle().length() > 0) {
                // Example: title "Radio One" with stream title "Song A" gives "Radio One", two
                // line separators, then "Song A"; an empty stream title leaves just "Radio One".
                this.trackInfoTitle = item.title + property + property + trackInfo2.getStreamTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            // online is read as a flag: any non-zero value picks the online text, 0 the offline
            // text.
            this.trackInfoShoutcast = (trackInfo2.online != 0 ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline)) + property + this.getString(R.string.metadata_current_listeners, new Object[]{trackInfo2.currentListeners, trackInfo2.uniqueListeners}) + property + this.getString(R.string.metadata_peak_listeners, new Object[]{trackInfo2.peakListeners}) + property + this.getString(R.string.metadata_max_listeners, new Object[]{trackInfo2.maxListeners}) + property + this.getString(R.string.metadata_bitrate, new Object[]{trackInfo2.bitrate});
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Completion path of every metadata fetch. The task and item fields are cleared at once, and
     * the dialog swap is posted to the handler so it runs on the main thread whatever thread
     * delivers the callback.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo2) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Order matters: dialog 3 is removed and the fields filled and the scroll
                    // reset before showDialog(2), because onPrepareDialog reads those fields when
                    // dialog 2 is shown.
                    Audio239794.this.removeDialog(3);
                    Audio239794.this.fillTrackInfo(item, trackInfo2);
                    Audio239794.this.trackInfoScrollY = 0;
                    Audio239794.this.showingTrackInfo = true;
                    Audio239794.this.showDialog(2);
                    // An empty result for a live stream records its URL as lastBadHtml, so the
                    // next info request for that stream skips the network fetch.
                    if (trackInfo2 == TrackInfo2.empty() && item.stream.isLive() && Audio239794.this.isNewHtml(item.uri)) Audio239794.this.lastBadHtml = item.uri;
                }
            });
        }
    }

    /**
     * The older track-info helpers (TrackFetchListener, TrackInfoLoadedListener, TrackInfoFallback)
     * reach the screen's own track-info flow through these four.
     */
    static void showTrackInfo(final Audio239794 host, final AudioItem item, final TrackInfo2 trackInfo2) {
        host.showTrackInfo(item, trackInfo2);
    }

    /**
     * No fetch in flight any more.
     */
    static void resetTrackInfo(final Audio239794 host) {
        // Cancels with interruption allowed when a task exists; the fields are cleared either way,
        // so this is harmless when nothing is in flight.
        if (host.trackInfoTask != null) {
            host.trackInfoTask.cancel(true);
        }
        host.trackInfoTask = null;
        host.trackInfoItem = null;
    }

    /**
     * Pushes the texts to an info dialog that already exists. onPrepareDialog shows or hides the
     * sections when the dialog is shown.
     */
    static void updateTrackInfoViews(final Audio239794 host) {
        if (host.trackInfoView != null) {
            final int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
            final String[] texts = {host.trackInfoTitle, host.trackInfoArtist, host.trackInfoAlbum, host.trackInfoYear, host.trackInfoShoutcast, host.trackInfoDescription};
            // ids and texts are parallel arrays: texts[i] goes into the view found with ids[i],
            // and views missing from the layout are skipped.
            for (int i = 0; i < ids.length; ++i) {
                final TextView textView = (TextView) host.trackInfoView.findViewById(ids[i]);
                if (textView != null) {
                    textView.setText((CharSequence) texts[i]);
                }
            }
        }
    }

    /**
     * A newly shown info dialog starts scrolled to the top.
     */
    static void prepareTrackInfoDialog(final Audio239794 host) {
        host.trackInfoScrollY = 0;
    }

    /**
     * True for a non-null URL other than lastBadHtml; a null URL counts as not new, so its fetch
     * is skipped.
     */
    private boolean isNewHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Builds the controls and list, restores the track-info and menu state, then obtains the
     * playlist: directly from resources, or by asking PlaylistManager to load it, unless a load or
     * expansion is already running, in which case that run's broadcast delivers the playlist.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio239794_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the root id it declares itself.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager((Context) this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppResources.getAppNameId((Context) this);
        }
        // b records whether a track-info dialog was showing or a fetch was under way when the
        // state was saved.
        boolean b = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            // A restored item means a fetch was under way when the state was saved.
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            b = this.showingTrackInfo;
            if (this.trackInfoItem != null) {
                b = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // Restores the last status line right away, before the player connects and can supply
            // a title.
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        this.refreshPending = false;
        // Avoids starting a second load while the manager is still working for an earlier
        // instance; that run's broadcast delivers the playlist instead.
        if (!Audio239794_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable((Context) this, R.array.Audio239794_track_types, R.array.Audio239794_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long n;
                // Normally a saved playlist up to one day old (86,400,000 ms) is accepted; when a
                // track-info dialog or fetch is being restored, 0 is passed instead.
                if (!this.showingTrackInfo && !b) {
                    n = 86400000L;
                } else {
                    n = 0L;
                }
                this.loadPlaylistWithMaxAge(n);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // with the stored modes, and shown at once.
                final Playlist.Builder playlistBuilder = new Playlist.Builder((Context) this);
                playlistBuilder.key = "Audio239794/playlist_721848_677982_239794";
                final Playlist.Builder fromResources = playlistBuilder.fromResources((Context) this, R.array.Audio239794_track_files, R.array.Audio239794_track_titles, R.array.Audio239794_track_descriptions, R.array.Audio239794_track_types);
                fromResources.source = Playlist.PlaylistSource.AUTOMATIC;
                fromResources.shuffleMode = this.loadPlaylistMode();
                fromResources.repeatMode = this.loadRepeatMode();
                fromResources.className = this.getClass().getName();
                this.playlist = fromResources.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation the saved values are
            // kept.
            if (bundle == null) {
                this.needRefreshAction = Playlist.isExpandable((Context) this, R.array.Audio239794_track_types, R.array.Audio239794_track_files);
                this.playlistExpandable = this.needRefreshAction;
            }
            // An expansion already running shows the refresh progress so it stays visible across
            // recreation.
            if (Audio239794_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        this.setVolumeControlStream(3);
        AdHelper.showContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to take colors from the toolbar theme; a swatch color may
        // replace them later in onToolbarSwatchReady.
        this.applyThemeColors(-1);
    }

    /**
     * Shows the current playlist: creates the adapter the first time, otherwise points the
     * existing one at the new playlist, then scrolls to the row stored by saveListState, or row 0
     * when nothing was stored. Does nothing before the recycler exists.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter((Context) this, (PlaylistAdapter.OnItemSelectedListener) this, (PlaylistAdapter.TrackMenuListener) this, this.playlist, R.layout.audio_list_row_audio239794));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int int1 = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(int1);
            }
        }
        // A pending refresh starts track 0 only when the player is stopped, or paused on a
        // different playlist; a player busy with this list is left alone. The request is cleared
        // either way.
        if (this.refreshPending && this.playlist != null && this.audioService != null) {
            final boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrackAt(0);
            }
            this.refreshPending = false;
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the player's playlist, redraws the icon
     * and stores the mode under PLAYLIST_MODE; a null or empty message skips the toast.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The player's list is shuffled on its own only when there is no local list or
            // hasSameOrder reports that its order differs from the freshly shuffled local one.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev677982.app721848.AudioActivity", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Reuses one Toast instance and swaps its text instead of creating a new toast for each
     * message; empty or null text shows nothing.
     */
    private void showToast(final String s) {
        if (s != null && s.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(s);
                this.toast.show();
            }
        }
    }

    /**
     * SEQUENTIAL, meaning shuffle off, gets the plain icon in the dimmed accent tint; SHUFFLE
     * keeps the current drawable and gets the normal tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The stored name wins, and getString falls back to OFF when the key is absent. The playlist,
     * player and OFF fallbacks below are reached only when no preferences object is returned. A
     * stored name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        int n = 0;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev677982.app721848.AudioActivity", 0);
        Playlist.RepeatMode repeatMode2 = null;
        if (sharedPreferences != null) {
            repeatMode2 = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode2 != null) {
            n = 1;
        }
        if (n == 0) {
            if (this.playlist != null) {
                repeatMode2 = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode2 = this.audioService.getRepeatMode();
            } else {
                repeatMode2 = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode2;
    }

    /**
     * OFF shows the plain repeat icon in the dimmed tint; ONE_TRACK swaps to the repeat-one icon
     * and ALL_TRACKS keeps the plain icon, both in the normal tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor((Context) this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Redraws both mode icons from the stored modes.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.loadPlaylistMode());
        this.updateRepeatIndicator(this.loadRepeatMode());
    }

    /**
     * Applies the mode to the player and the local playlist separately, since they may be
     * different objects, then stores it under REPEAT_MODE so loadRepeatMode returns it.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev677982.app721848.AudioActivity", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * One listener receives both buttons and tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); a back press or outside tap goes to the cancel
     * listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder((Context) this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The group id encodes the action and the item id the track index: 6 info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share. onContextItemSelected decodes both. No playlist
     * or an invalid index adds nothing.
     */
    @Override
    public final void onCreateTrackMenu(final ContextMenu menu, final int n) {
        if (this.playlist == null) {
            return;
        }
        if (!this.playlist.isValidIndex(n)) {
            return;
        }
        final AudioItem item = this.playlist.getItem(n);
        if (item != null) {
            menu.setHeaderTitle((CharSequence) item.title);
            // Info is offered only when the item exists; the other entries are added either way,
            // under a generic header.
            menu.add(6, n, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, matching the check in setRingtoneFromItem.
        if (this.ringtoneEnabled && this.hasCellularService()) {
            menu.add(1, n, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            menu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            menu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareItemEnabled) {
            menu.add(4, n, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Same lookup as loadRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as default; an unknown
     * stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadPlaylistMode() {
        int n = 0;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev677982.app721848.AudioActivity", 0);
        Playlist.ShuffleMode shuffleMode2 = null;
        if (sharedPreferences != null) {
            shuffleMode2 = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode2 != null) {
            n = 1;
        }
        if (n == 0) {
            if (this.playlist != null) {
                shuffleMode2 = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode2 = this.audioService.getShuffleMode();
            } else {
                shuffleMode2 = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode2;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) becoming 0, for
     * refreshPlaylistAdapter to scroll back to, plus the playlist's playback state and current
     * index. Called from onPause and before a refresh.
     */
    private void saveListState() {
        if (this.layoutManager == null) {
            return;
        }
        int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstCompletelyVisibleItemPosition == -1) {
            firstCompletelyVisibleItemPosition = 0;
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                if (this.playlist != null) {
                    edit.putString("playerState", this.playlist.playbackState.name());
                    edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // onCreate uses R.id.recycler from this layout without a null check, so the layout must
        // provide it.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Trims the inflated menu: share is kept as an always-shown action icon when enabled, and
     * refresh is kept only when the playlist can be refreshed, with its MenuItem remembered for
     * showRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a progress request that was made before the menu existed.
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any outstanding metadata fetch and drops the references to the fetched item and to
     * the player.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters all four receivers and
     * forgets cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio239794_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds when a bind was requested even if it never connected, then clears both flags so
        // the next onStart binds again.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver((BroadcastReceiver) this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver((BroadcastReceiver) this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver((BroadcastReceiver) this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.unregisterReceiver((BroadcastReceiver) this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        // Nulling trackTitleView makes the next updateSeekBar reload the title from the player.
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses the refresh progress and clears any stored request to show it.
        this.hideRefreshAction();
    }

    /**
     * The playlist travels to the manager through its static current-playlist slot, not in the
     * intent, and is placed there before the service is started.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev677982.app721848.Audio239794.PlaylistManager.action.SAVE", null, this, Audio239794_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILENAME", "Audio239794_playlist.json");
        Audio239794_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Decodes the group id as the action and the item id as the track index, as set up in
     * onCreateTrackMenu. An item id of -1 or an unknown group goes to the superclass. Ringtone
     * groups 1 to 3 enter the permission chain, beginning with write settings when that is not yet
     * allowed.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        boolean handled;
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(1, itemId);
                        } else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(2, itemId);
                        } else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(3, itemId);
                        } else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (this.shareItemEnabled) {
                        // The share text comes from buildNowPlayingText for the chosen row, not
                        // from whatever the player is on.
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String s = this.buildNowPlayingText(item);
                                // With no now-playing text, the share text falls back to the
                                // app name.
                                if (s.length() == 0) {
                                    s = this.getString(R.string.listening_to, new Object[]{AppResources.getAppName((Context) this, this.appNameId)});
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", s);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.stream.isLive();
                            // The item is stored before showDialog(3) because onPrepareDialog for
                            // the progress dialog reads it to start the fetch.
                            this.trackInfoItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download-and-play: uses the bound cache service when connected, else starts it
                // with a DOWNLOAD intent. Both pass autoplay true, and the AUTOPLAY extra on the
                // resulting broadcast is what AudioCacheServiceReceiver checks before playing.
                // Live streams and non-downloadable items are ignored.
                case 11:
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.stream.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, true);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev677982.app721848.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev677982.app721848.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev677982.app721848.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            buildEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as group 11 without autoplay, so the download only fills the cache.
                case 12:
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.stream.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, false);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev677982.app721848.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev677982.app721848.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev677982.app721848.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs a connected cache service; without one nothing
                // happens.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start playback of the chosen row.
                case 14:
                    this.playTrackAt(itemId);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrackAt(itemId);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause (16) and stop (17) act only when the row is the player's current track in
                // a matching playlist; other rows are ignored.
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrentTrack;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                            isCurrentTrack = true;
                        } else {
                            isCurrentTrack = false;
                        }
                        if (isCurrentTrack) {
                            this.audioService.index = 0;
                            this.audioService.setQueueCurrentItem(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrentTrack;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                            isCurrentTrack = true;
                        } else {
                            isCurrentTrack = false;
                        }
                        if (isCurrentTrack) {
                            this.audioService.index = 0;
                            this.audioService.setQueueCurrentItem(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                // Rewinds the row to its start: the player seeks to 0 when it is the current
                // track, and the cache's saved position for the row's URI is reset when the cache
                // service is connected. The list redraws if either happened.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                            this.audioService.index = 0;
                            this.audioService.setQueueCurrentItem(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy through the bound service, or by starting the service
                // with a DELETE intent when not connected.
                case 19:
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(item.uri);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev677982.app721848.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev677982.app721848.extra.FROM_URI", item.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Keeps the text in statusText even when the view is missing, so it is saved with the instance
     * state and restored in onCreate.
     */
    private void setTrackTitleText(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText((CharSequence) statusText);
        }
    }

    /**
     * Caches the view on first use; when the layout lacks it the call does nothing.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText((CharSequence) text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText((CharSequence) text);
        }
    }

    /**
     * Forces the label visible after stopping, since the last tick may have hidden it; does
     * nothing until the label has been looked up.
     */
    private void stopBlinking() {
        if (this.blinkRunnable != null && this.currentTimeView != null) {
            this.blinkRunnable.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinkRunnable != null) {
            this.blinkRunnable.start();
        }
    }

    /**
     * Used when playback stops: zero progress and "0:00", looking the bar up again if onStop
     * cleared it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * True only when the cache service is connected, the URL is non-empty and the file at the
     * cache service's path for it exists on disk.
     */
    private boolean cacheFileExists(final String url) {
        return this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getFilePath(url)).exists();
    }

    /**
     * Hands a newly loaded playlist to the player while keeping the player on the track it is on.
     * Does nothing without a connected player or a playlist.
     */
    private void syncServicePlaylist(final Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Runs only when the player's list is a different object from this.playlist; the
                // player's current track is then located in the new list.
                if (!servicePlaylist.isSame(this.playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        // A player list that does not match the new one is left untouched: no
                        // state is copied and the new list is not handed over.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The player's index is trusted only when it still points at the track the
                    // player is on; otherwise the track is searched in the new list by item, then
                    // by URI. Example: player on URI X at its index 4, new list holds X at 6, so 6
                    // becomes current.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes the player's playback state.
                playlist.playbackState = this.audioService.getPlaybackState();
            }
            // Also reached when the player had no list at all, which then simply receives the new
            // one.
            this.audioService.setPlaylist(playlist);
            this.audioService.index = 0;
        }
    }

    /**
     * Starts the track at an index of the local playlist: moves the cursor, gives the player this
     * playlist and sends a play action carrying the index. Nothing is sent when the adapter has no
     * item at that index or no player is connected.
     */
    private void playTrackAt(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        final AudioItem audioItem = (adapter != null) ? (AudioItem) ((PlaylistAdapter) adapter).getItem(currentIndex) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.index = 0;
            this.audioService.setQueueCurrentItem(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev677982.app721848.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Nulling the cached title view makes updateSeekBar reload the title for the new
            // track.
            this.trackTitleView = null;
            // The play intent doubles as the bind intent when the screen is not bound yet; flag 1
            // is Context.BIND_AUTO_CREATE.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, 1);
            } else {
                this.updateSeekBar();
            }
        }
    }

    /**
     * Identity of playlists is decided by matches, not by reference. A null service or
     * playlist gives false.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to open.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem(this.loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                final Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                int n = 0;
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        n = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        n = R.id.repeat_mode_single;
                        break;
                    }
                    case OFF: {
                        n = R.id.repeat_mode_off;
                        break;
                    }
                    default: {
                        n = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(n);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.share: {
                String replText = "";
                // With a prepared player the share text comes from the player: its title wrapped
                // in listening_to unless it equals the no_track text, plus the URI for remote
                // items. Example: title "Song" on a remote stream gives the listening_to text for
                // "Song", a space, then the URI.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String trackTitle = this.audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        replText = this.getString(R.string.listening_to, new Object[]{trackTitle});
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (replText.length() > 0) {
                            replText += " ";
                        }
                        replText += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Without a prepared player the local current track is described instead.
                    replText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String s = replText;
                // Falls back to naming the app when nothing else produced text.
                if (replText.length() == 0) {
                    s = this.getString(R.string.listening_to, new Object[]{AppResources.getAppName((Context) this, this.appNameId)});
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so the list returns to it when the expanded
                // playlist arrives.
                this.saveListState();
                this.expandPlaylist();
                buildEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The shuffle entries leave handled false, so the superclass is also given these
            // items.
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // The repeat entries count as handled only with a playlist; without one they fall
            // through to the superclass.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            }
            // Always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves list position and playback marks every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingInstance = false;
    }

    /**
     * Finishes the ringtone chain after the storage prompt: a first grant result of 0
     * (PERMISSION_GRANTED) sets the sound, with request code 3 mapping to alarm type 4. The
     * pending request is cleared whatever the answer, including for codes handed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        switch (n) {
            case 1: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtoneFromItem(this.pendingPermissionIndex, 1);
                }
                break;
            }
            case 2: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtoneFromItem(this.pendingPermissionIndex, 2);
                }
                break;
            }
            case 3: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtoneFromItem(this.pendingPermissionIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(n, array, array2);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingPermissionIndex = -1;
    }

    /**
     * Returning to a stopped screen with an expandable playlist refreshes it: a finished expansion
     * is run again, a saved playlist is reloaded with a one-day maximum age, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resume();
            final PlaylistStatus status = Audio239794_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves every value onCreate reads back: the item of an unfinished fetch, the info texts and
     * dialog scroll, the bad-stream URL, the menu progress flags and the status line.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise the key is
        // not written and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player and cache services and registers four receivers, each only when not already
     * done, so onStart after onStop rebinds and re-registers cleanly.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType((Context) this);
        if (!this.serviceBound && !this.serviceBinding) {
            // serviceBinding is set before bindService so a second onStart before the connection
            // arrives does not bind again.
            this.serviceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev677982.app721848.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev677982.app721848.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, 1);
        }
        if (!this.cacheBound) {
            // cacheBound takes bindService's result, so it is true once the bind is accepted,
            // before onServiceConnected runs.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            // Player broadcasts: state, now-playing text, position, track change and error, all
            // handled by AudioServiceReceiver.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev677982.app721848.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev677982.app721848.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev677982.app721848.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev677982.app721848.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev677982.app721848.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerAppReceiver(this, (BroadcastReceiver) this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter filter2 = new IntentFilter("com.mivorio.dev677982.app721848.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.mivorio.dev677982.app721848.SetRingtoneService.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerAppReceiver(this, (BroadcastReceiver) this.setRingtoneReceiver, filter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter filter3 = new IntentFilter("com.mivorio.dev677982.app721848.Audio239794.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.mivorio.dev677982.app721848.Audio239794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.mivorio.dev677982.app721848.Audio239794.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.mivorio.dev677982.app721848.Audio239794.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.mivorio.dev677982.app721848.Audio239794.PlaylistManager.broadcast.ERROR");
            filter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerAppReceiver(this, (BroadcastReceiver) this.playlistManagerReceiver, filter3);
            }
        }
        if (this.audioCacheServiceReceiver == null) {
            final IntentFilter filter4 = new IntentFilter("com.mivorio.dev677982.app721848.AudioCache.broadcast.DOWNLOADED");
            filter4.addAction("com.mivorio.dev677982.app721848.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter4.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerAppReceiver(this, (BroadcastReceiver) this.audioCacheServiceReceiver, filter4);
        }
        // Draws the seek bar from the player if it is already connected; otherwise
        // onServiceConnected draws it later.
        this.updateSeekBar();
    }

    /**
     * Re-reads the seek bar view on every call, then syncs it with the player. The bar is enabled
     * only while the player runs this playlist, and once the player is prepared its maximum,
     * position, times and title come from it. It also installs the drag listener, sets play or
     * pause visibility and starts the one-second progress loop when playing.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is loaded only when the view cache was cleared, by onStop or
                    // playTrackAt, so a title set by a broadcast is not overwritten here.
                    if (this.trackTitleView == null) {
                        this.setTrackTitleText(this.audioService.getTrackTitle());
                    }
                    final int currentPosition = this.audioService.getPosition();
                    // -1 from getPosition or getDuration means unknown, and both then show "0:00".
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
                        // Only drags by the user (fromUser true) act; setProgress calls from the
                        // loop and broadcasts also land here and are ignored. The label follows
                        // the drag, but a seek is sent only while the player runs this playlist.
                        if (b && Audio239794.this.audioService != null) {
                            if (Audio239794.this.isPlayingCurrentPlaylist()) {
                                Audio239794.this.audioService.seekTo(n);
                            }
                            Audio239794.this.setCurrentTimeText(TimeFormatter.format(n));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Example: title "Song", artist "Band", year "1999" gives "Song (Band, 1999)", followed by the
     * URL when it is visible. With no title the URL alone is used. The result is wrapped in the
     * listening_to string, or empty when there is nothing to describe.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                text = audioItem.title;
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Only the parts present go inside the brackets, joined by ", ": artist and year
                // alone give "(Band, 1999)", album alone gives "(Album)".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // Only remote items get their URI appended after a space.
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            } else {
                text = "";
            }
        } else {
            text = "";
        }
        return text.length() > 0 ? this.getString(R.string.listening_to, new Object[]{text}) : "";
    }

    /**
     * A missing TelephonyManager counts as having service; only phone type 0 (PHONE_TYPE_NONE)
     * means no telephony.
     */
    private boolean hasCellularService() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Pause is shown only while the player is playing this playlist; in every other case play is
     * shown, so exactly one of the two buttons is visible once both are found.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; if the menu is not built yet
     * the request is stored in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view when present and always clears the stored request.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * A toolbar color of -1 leaves the controls background alone; the second value becomes the
     * control tint, and -1 there makes applyThemeColors use the theme color again.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int n) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(n);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A row tap plays that row; negative positions are ignored.
     */
    @Override
    public final void onItemSelected(final int n) {
        if (n < 0) {
            return;
        }
        this.playTrackAt(n);
        buildEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio239794_activity_title);
    }

    /**
     * Picks normalColor from the given color, or with -1 from the primary color of the toolbar
     * theme, and derives accentColor as its dimmed form; without a toolbar theme both are the
     * same. Transport buttons and texts get normalColor and the shuffle and repeat indicators
     * accentColor, until updateModeIndicators retints active ones.
     */
    private void applyThemeColors(final int n) {
        if (n == -1) {
            final int resolveAttr = ThemeUtils.getAttrResId((Context) this, R.attr.toolbar_theme);
            if (resolveAttr != 0) {
                this.normalColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme((Context) this, resolveAttr));
            }
        } else {
            this.normalColor = n;
        }
        this.accentColor = this.normalColor;
        final int toolbarTheme = ThemeUtils.getAttrResId((Context) this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentColor = ThemeUtils.getDimmedColor(ThemeUtils.obtainTheme((Context) this, toolbarTheme), this.normalColor);
        }
        final ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.normalColor);
        }
        final TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.normalColor);
        }
        final ImageView prevImage = (ImageView) this.findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImage = (ImageView) this.findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleImage = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatImage = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.normalColor);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev677982.app721848.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev677982.app721848.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Installs the playlists the PlaylistManager delivers, reading them from the manager's static
     * current-playlist slot rather than from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev677982.app721848.Audio239794.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced: the player follows the new list only
                // if it had none or was on the old local list.
                boolean serviceTakesPlaylist = false;
                if (Audio239794.this.audioService != null && (Audio239794.this.audioService.getPlaylist() == null || Audio239794.this.audioService.getPlaylist().matches(Audio239794.this.playlist))) {
                    serviceTakesPlaylist = true;
                }
                // The stored modes override whatever modes the loaded file carried.
                final Playlist.RepeatMode repeatMode = Audio239794.this.loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio239794.this.loadPlaylistMode();
                final Playlist loadedPlaylist = Audio239794_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio239794.this.playlist = loadedPlaylist;
                    Audio239794.this.playlist.repeatMode = repeatMode;
                    Audio239794.this.playlist.shuffleMode = shuffleMode;
                    // Syncs first so the new list takes the player's current index and state
                    // before the adapter draws it.
                    Audio239794.this.syncServicePlaylist(Audio239794.this.playlist);
                    Audio239794.this.refreshPlaylistAdapter();
                    Audio239794.this.updateModeIndicators();
                    // Saved again so the stored file carries the modes just applied.
                    Audio239794.this.savePlaylist();
                    // Repeats the hand-over for a player that was following the old list, since
                    // syncServicePlaylist may have returned early without handing anything over.
                    if (serviceTakesPlaylist) {
                        Audio239794.this.audioService.setPlaylist(Audio239794.this.playlist);
                        Audio239794.this.audioService.index = 0;
                    }
                    Audio239794.this.updateSeekBar();
                    // Restarts the blinking time label when the player is paused on this list.
                    if (Audio239794.this.audioService != null && Audio239794.this.isPlayingCurrentPlaylist() && Audio239794.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio239794.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev677982.app721848.Audio239794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is built by expanding the resources
                // instead.
                Audio239794.this.expandPlaylist();
            } else if ("com.mivorio.dev677982.app721848.Audio239794.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as for PLAYLIST_LOADED, without saving again or redrawing the
                // seek bar; the refresh progress is hidden whether or not a playlist arrived.
                boolean serviceTakesPlaylist = false;
                if (Audio239794.this.audioService != null && (Audio239794.this.audioService.getPlaylist() == null || Audio239794.this.audioService.getPlaylist().matches(Audio239794.this.playlist))) {
                    serviceTakesPlaylist = true;
                }
                final Playlist.RepeatMode repeatMode = Audio239794.this.loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio239794.this.loadPlaylistMode();
                final Playlist loadedPlaylist = Audio239794_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio239794.this.playlist = loadedPlaylist;
                    Audio239794.this.playlist.repeatMode = repeatMode;
                    Audio239794.this.playlist.shuffleMode = shuffleMode;
                    Audio239794.this.syncServicePlaylist(Audio239794.this.playlist);
                    Audio239794.this.refreshPlaylistAdapter();
                    Audio239794.this.updateModeIndicators();
                    if (serviceTakesPlaylist) {
                        Audio239794.this.audioService.setPlaylist(Audio239794.this.playlist);
                        Audio239794.this.audioService.index = 0;
                    }
                }
                Audio239794.this.hideRefreshAction();
            } else if (!"com.mivorio.dev677982.app721848.Audio239794.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev677982.app721848.Audio239794.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS names a PlaylistStatus constant; only ERROR_EXPANDING affects the screen,
                // by hiding the refresh progress.
                final String stringExtra = intent.getStringExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING: {
                            Audio239794.this.hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for both DOWNLOADED and ALREADY_IN_CACHE and treats them alike.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // "Download and play": the downloaded track is played as a tap on its row plays it.
            if (Audio239794.this.playlist != null && intent.getBooleanExtra("com.mivorio.dev677982.app721848.extra.AUTOPLAY", false)) {
                // A URI not found in this playlist gives a negative index, and nothing plays then.
                final int index = Audio239794.this.playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev677982.app721848.extra.FROM_URI"));
                if (index >= 0) {
                    Audio239794.this.playTrackAt(index);
                }
            }
        }
    }

    /**
     * Mirrors player broadcasts into the controls, but only while the player is on a playlist
     * matching the local one; broadcasts about other playlists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio239794.this.isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev677982.app721848.broadcast.STATE_CHANGED".equals(action)) {
                    // STATE must name an AudioService.PlaybackState constant; valueOf throws for
                    // any other value, including a missing extra.
                    final String state = intent.getStringExtra("com.mivorio.dev677982.app721848.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev677982.app721848.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows pause, stops blinking and zeroes the progress, since a
                        // track is about to start.
                        case Preparing: {
                            if (Audio239794.this.audioService != null) {
                                Audio239794.this.setTrackTitleText(Audio239794.this.audioService.getTrackTitle());
                            }
                            Audio239794.this.updatePlayPauseButtons(true);
                            Audio239794.this.stopBlinking();
                            if (Audio239794.this.seekBar != null) {
                                Audio239794.this.seekBar.setProgress(0);
                            }
                            Audio239794.this.setCurrentTimeText("0:00");
                            break;
                        }
                        case Stopped: {
                            Audio239794.this.resetProgress();
                            Audio239794.this.updatePlayPauseButtons(false);
                            Audio239794.this.stopBlinking();
                            // Clears the title on stop unless it already shows the no_track text.
                            if (Audio239794.this.statusText != null && !Audio239794.this.statusText.equals(Audio239794.this.getString(R.string.no_track))) {
                                Audio239794.this.setTrackTitleText("");
                            }
                            break;
                        }
                        case Playing: {
                            Audio239794.this.updateSeekBar();
                            Audio239794.this.updatePlayPauseButtons(true);
                            Audio239794.this.stopBlinking();
                            break;
                        }
                        case Paused: {
                            Audio239794.this.updatePlayPauseButtons(false);
                            Audio239794.this.startBlinking();
                            break;
                        }
                        default:
                            break;
                    }
                    // Every state change redraws all rows so they reflect the new player state.
                    final RecyclerView.Adapter adapter = Audio239794.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev677982.app721848.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio239794.this.seekBar != null) {
                        // Position jumps are applied directly to the bar and label; 0 is used when
                        // the extra is missing.
                        final int position = intent.getIntExtra("com.mivorio.dev677982.app721848.extra.SEEK_POSITION", 0);
                        Audio239794.this.seekBar.setProgress(position);
                        Audio239794.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev677982.app721848.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev677982.app721848.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track; while the player is stopped, any real text is
                    // blanked unless the line already shows no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio239794.this.getString(R.string.no_track);
                    } else if (Audio239794.this.audioService != null && Audio239794.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio239794.this.statusText != null && !Audio239794.this.statusText.equals(Audio239794.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Audio239794.this.setTrackTitleText(nowPlayingText);
                } else if (!"com.mivorio.dev677982.app721848.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev677982.app721848.broadcast.ERROR".equals(action)) {
                    // Errors replace the title line with the player's message; a missing message
                    // leaves the line unchanged.
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev677982.app721848.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio239794.this.setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background reconciliation between cache entries and the playlist, run once per cache
     * connection. It reads the activity's playlist and services from the worker thread and returns
     * whether any entry changed, which onPostExecute uses to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute; every step of the task reads through it.
         */
        Audio239794 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            boolean b;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // allowRemove comes from isCachingEnabled and is needed for an entry to keep its
                // complete mark; allowDownload comes from isQueuingEnabled and lets queued entries
                // restart their download.
                final boolean allowRemove = CachePolicy.isCachingEnabled();
                final boolean allowDownload = CachePolicy.isQueuingEnabled();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the player is on another playlist no row is treated as current, so
                    // below only stale playing marks are cleared and no live state is copied.
                    if (samePlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    final int size = this.activity.playlist.size();
                    b = false;
                    // Checks isCancelled on every row so the cancel in onStop ends the loop early.
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean sameAs = item.isSameTrack(currentItem);
                            if (this.activity.cacheService.hasItem(url)) {
                                final CacheItem item2 = this.activity.cacheService.getItem(url);
                                // An entry marked complete keeps that mark only when caching is
                                // enabled and its file still exists; otherwise it is reset to
                                // incomplete.
                                if (item2.complete && !(allowRemove && this.activity.cacheFileExists(url))) {
                                    this.activity.cacheService.setComplete(url, false);
                                    b = true;
                                }
                                final CacheItem.CacheState state = item2.state;
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.stream.isLive()) {
                                        this.activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameAs)) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    b = true;
                                }
                            }
                            // The current track's entry takes the player's live state: STREAMING
                            // or PLAYING while playing, PAUSED while paused; any other player
                            // state changes nothing.
                            if (samePlaylist && sameAs) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        b = true;
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        b = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    b = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the complete marks are checked.
                    final int size = this.activity.playlist.size();
                    b = false;
                    for (int l = 0; l < size && !this.isCancelled(); ++l) {
                        final AudioItem item = this.activity.playlist.getItem(l);
                        if (item != null) {
                            final String url = item.uri;
                            if (this.activity.cacheService.hasItem(url) && this.activity.cacheService.getItem(url).complete && !(allowRemove && this.activity.cacheFileExists(url))) {
                                this.activity.cacheService.setComplete(url, false);
                                b = true;
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService service = this.activity.cacheService;
                }
                b = false;
            }
            return new Boolean(b);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean result = (Boolean) o;
            // Redraws only when something changed and the task was not cancelled in the meantime.
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
