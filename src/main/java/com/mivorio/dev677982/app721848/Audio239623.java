package com.mivorio.dev677982.app721848;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.text.format.DateUtils;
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
 * The adapter and the control buttons call straight back into this activity through these
 * interfaces; refreshList passes this instance to the PlaylistAdapter constructor in three
 * argument positions for that purpose.
 */
public class Audio239623 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnItemSelectedListener,
        PlaylistAdapter.TrackMenuListener
{
    /**
     * -1 means the app name resource has not been looked up yet; onCreate resolves it once, and
     * both share paths use it for the fallback text when there is nothing to describe.
     */
    int appNameId = -1;
    private static boolean firstLaunch = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable only
     * delegates to it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    /**
     * -1 in either field means no ringtone request is in progress. While a request waits for a
     * settings screen or a permission answer, pendingRingtoneType holds the menu group 1, 2 or 3
     * and pendingTrackIndex holds the row index.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private Toast toast = null;
    private AudioCache cacheLink;
    private CacheSyncTask cacheTask;
    /**
     * Both are recomputed by applyThemeColors. The shuffle and repeat icons use normalColor for
     * their off states and highlightColor for their on states, so a mode change only needs a new
     * tint.
     */
    private int highlightColor = 0xDFFFFFFF;
    private int normalColor = 0xDFFFFFFF;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound is true from onServiceConnected until disconnection or onStop. bindPending
     * covers the gap between bindService and that callback, so a second onStart does not bind
     * twice; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean bindPending = false;
    /**
     * All four start true and nothing in this class changes them. Each one gates both adding its
     * row menu entry and acting on the chosen entry in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * true keeps the share item as an always-visible action with its own icon; false removes it
     * from the options menu.
     */
    private boolean shareInActionBar = true;
    /**
     * Current phase of the blinking elapsed-time label; the blinker runnable flips it on each
     * tick.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity object is constructed, so posted runnables run on that thread;
     * the track-info flow uses it to move dialog work out of the current callback.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * refreshMenuItem is null until onCreateOptionsMenu runs, and stays null when the refresh item
     * is removed. refreshSpinning records a spinner request that arrived before the item existed.
     * needRefresh decides whether the refresh item is kept and is true only for expandable
     * playlists. The last two survive recreation through the saved bundle.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needRefresh;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Mirrors the last text put in the title view so onSaveInstanceState can restore it; the
     * Stopped handling compares it with the no_track placeholder.
     */
    private String statusText;
    /**
     * true when the track resources describe a list that must be expanded by the playlist manager
     * rather than built in place; onRestart and onStop only talk to the manager in that case.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * When true, the playback connection callback and refreshList start track 0 and then clear the
     * flag; onCreate resets it to false.
     */
    private boolean playOnBind;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * The list the rows show. After onServiceConnected adopts the service's matching list this may
     * be the very same object the service plays from, so changes to its index or modes reach both
     * sides.
     */
    private Playlist playlist;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * showingTrackInfo is true while info dialog 2 is open. The trackInfo texts are what
     * onPrepareDialog renders into that dialog, and all of them are written to the saved bundle so
     * a rotated screen reopens the dialog unchanged.
     */
    boolean showingTrackInfo;
    /**
     * Non-null while a lookup has been requested or is running. It is saved as a Parcelable, so a
     * recreated activity can tell that a lookup was interrupted.
     */
    AudioItem trackInfoItem;
    /**
     * The task currently fetching metadata. It is cancelled when the progress dialog is cancelled,
     * in onDestroy, and by resetTrackInfo.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Uri of the last live stream whose metadata fetch failed; isNewHtml compares against it so
     * that stream is not fetched again. volatile makes a write from the fetch callback visible to
     * other threads.
     */
    volatile String lastBadHtml;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Root of the info dialog layout, created in onCreateDialog(2) and read by onPrepareDialog,
     * onSaveInstanceState and updateTrackInfoViews.
     */
    private View trackInfoView;

    /**
     * Reconciles the screen's playlist with the service's once the playback service binds. If the
     * service already plays a matching list, that list object is adopted; if the service has no
     * list, the screen's list is pushed to it.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service object itself, so later calls go
            // straight to its methods rather than through intents.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist checks so the seek bar and buttons first reflect whatever
            // the service is already doing.
            updateSeekBar();

            // A paused service leaves the elapsed time frozen, so the blinking that Preparing,
            // Playing or Stopped may have started is stopped here.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.stop();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                // A null or empty service list falls to the else branch, which hands this screen's
                // list to the service.
                if (serviceList != null && serviceList.size() != 0)
                {
                    // Only a matching list is adopted: both sides then share one object, with one
                    // current index and one playback state. The adapter is pointed at it so the
                    // rows draw from the shared list; a non-matching service list is left alone.
                    if (playlist.matches(serviceList))
                    {
                        playlist = serviceList;
                        audioService.index = 0;
                        audioService.setQueueCurrentItem(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.index = 0;
                    audioService.setQueueCurrentItem(false);
                }

                // playOnBind asks for track 0 as soon as a service exists; it is cleared so a
                // later reconnect does not restart playback.
                if (playOnBind)
                {
                    playTrack(0);
                    playOnBind = false;
                }
            }

            // The icons are drawn from the saved preferences, not from the service, because the
            // preferences hold the modes the user last chose.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service, points it at this screen's own cache file and then re-checks every
     * row's cache state in the background.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // Each screen keeps its download records in a file named after it, so the switch must
            // come before CacheSyncTask reads any entries.
            cacheService.switchCache("Audio239623_cache.dat");

            // Brings the rows' cache states in step with the cache once it is reachable.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio239623.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheLink = null;
        }
    };

    /**
     * Routes the control buttons. Play, pause and stop always go through startService intents
     * built from the bound service's action names, so those buttons do nothing until the service
     * is bound.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service is given the screen's list before the play intent, so it plays
                    // this screen's tracks even if it held another list. TRACK_INDEX falls back to
                    // 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.index = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev677982.app721848.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev677982.app721848.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays this screen's list, rewind goes to the service; otherwise
                // only the local cursor moves and the rows are redrawn, with no sound.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Mirrors prev: skip goes to the service when it plays this list, otherwise the
                // local cursor advances as a manual step.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Two-state toggle: any mode other than SEQUENTIAL counts as on, so the next tap
                // turns shuffle off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap, each
                // with its own toast.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemSelected(int index)
    {
        // Negative indexes are ignored; any other index is played at once through playTrack, which
        // also needs a bound service to make sound.
        if (index >= 0)
        {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index)
    {
        // Adds row actions for a valid index. Each entry's item id is the row index, and
        // onContextItemSelected reads it back with getItemId; the group id selects the action (1
        // ringtone, 2 notification, 3 alarm, 4 share, 6 track info).
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem track = playlist.getItem(index);

            // Menu group ids are handled in onContextItemSelected
            if (track != null)
            {
                menu.setHeaderTitle(track.title);
                // Track info needs the item itself, so it is offered only when the row has one,
                // and the item's title becomes the menu header.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone is offered only on devices with a phone radio; setTrackAs repeats the
            // same check before it acts.
            if (ringtoneMenuEnabled && hasPhoneRadio())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio239623_activity_title);
    }

    /**
     * Lower-cases the fixed type name, giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.check(Audio239623.this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Saves the track-info flow, the refresh spinner state and the status text so onCreate can
     * rebuild them after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // The key string must stay exactly as onCreate reads it, or the failed-stream memory is
        // lost across rotation.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored trackInfoScrollY field is not written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Saved so onCreateOptionsMenu, which runs after recreation, can restart a spinner for an
        // expansion still in progress.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Nothing extra is restored here; onCreate reads all the keys from the same bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 means no colour was found, so the controls keep their background; the
     * contrasting colour is still passed on, and -1 there makes applyThemeColors fall back to the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int contrastingColor)
    {
        if (swatch != -1)
        {
            // Set the controls swatch background
            toolbarColor = swatch;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(contrastingColor);
    }

    /**
     * Tints the player controls. With overrideColor -1 the highlight comes from the toolbar
     * theme's primary colour, and if the theme attribute does not resolve it keeps its previous
     * value. normalColor is a dimmed version of the highlight and is used only on the shuffle and
     * repeat indicators.
     */
    private void applyThemeColors(int overrideColor)
    {
        if (overrideColor == -1)
        {
            int themeResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                Context context = ThemeUtils.obtainTheme(this, themeResId);
                highlightColor = ThemeUtils.getPrimaryColor(context);
            }
        }
        else
        {
            highlightColor = overrideColor;
        }

        // If the theme does not resolve, normalColor equals the highlight, so the shuffle and
        // repeat icons look the same on and off.
        normalColor = highlightColor;
        int themeResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);

        if (themeResId != 0)
        {
            Context context = ThemeUtils.obtainTheme(this, themeResId);
            normalColor = ThemeUtils.getDimmedColor(context, highlightColor);
        }

        ImageView view;

        view = (ImageView)findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(highlightColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(highlightColor);
        }

        view = (ImageView)findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        // These two get the dimmed base tint; updateShuffleIcon and updateRepeatIcon tint them
        // again when a mode is on.
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(highlightColor);
        }
    }

    /**
     * Builds the views, restores saved state, then gets a playlist in one of three ways: build it
     * directly, ask the manager to load the expandable one, or leave a manager job already in
     * progress alone.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio239623_activity_title);

        // Inflate the controls ViewStub
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Wire up events for controls
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // The fixed-size flag tells the RecyclerView that adapter changes do not change its own
        // size, so it does not re-layout itself on each notify.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Resolved once per instance; the share fallback needs it.
        if (appNameId == -1)
        {
            appNameId = AppResources.getAppNameId(this);
        }

        boolean restoringTrackInfo;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a dialog was open or a lookup was pending, and it shortens the playlist
            // load age below so a list is used whatever its age.
            restoringTrackInfo = trackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is pushed into the title view right away, so the title is
            // back before the service reconnects.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        playOnBind = false;

        // If the manager is still loading or expanding for an earlier instance of this screen, no
        // second job is started; its broadcast will deliver the list.
        if (!Audio239623_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio239623_track_types,
                    R.array.Audio239623_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;

                // Picks the age limit passed to the manager: 24 hours (86,400,000 ms) in the
                // normal case, and 0 when track info is being shown or restored. The manager
                // answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ?
                        24 * DateUtils.HOUR_IN_MILLIS :
                        0);
            }
            else
            {
                // A non-expandable list is built synchronously from the four parallel resource
                // arrays, with modes taken from preferences, and shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio239623/playlist_721848_677982_239623";
                builder = builder.fromResources(this,
                        R.array.Audio239623_track_files,
                        R.array.Audio239623_track_titles,
                        R.array.Audio239623_track_descriptions,
                        R.array.Audio239623_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else
        {
            // Only a fresh start recomputes these; after recreation the restored needRefresh and
            // playlistExpandable values are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio239623_track_types,
                        R.array.Audio239623_track_files);
                needRefresh = playlistExpandable;
            }

            // Resumes the spinner for an expansion started before recreation; the spinner waits in
            // refreshSpinning until the menu exists.
            if (Audio239623_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, adLayout);

        // Rotation is recorded at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 forces the toolbar-theme colours until onToolbarSwatchReady supplies a contrasting
        // colour.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 is the "getting track info" progress spinner;
     * the lookup itself starts in onPrepareDialog(3), not here.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            // Track info
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                // Kept in a field because onPrepareDialog fills this view and onSaveInstanceState
                // reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and cancel clear the flag, so the dialog is not reopened
                                // after the next rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Getting track info
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the spinner stops the lookup and forgets the item.
                        // removeDialog drops the cached dialog, so the next request builds a fresh
                        // one and onPrepareDialog starts a new lookup.
                        if (trackInfoLoader != null)
                        {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Called each time a managed dialog is shown. For 2 it fills the sections from the trackInfo
     * fields; for 3 it starts the metadata lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // Only filled while the info dialog is meant to be showing and its layout exists.
                if (showingTrackInfo && trackInfoView != null)
                {
                    // Set the title
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                    {
                        // Null or empty titles fall back to the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            titleTextView.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Set the artist data, if any
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    // Each optional section (artist, album, year, SHOUTcast, description) has a
                    // heading, a divider line and a text view. All three are shown together when
                    // the text is non-empty and hidden together with GONE when it is not, so no
                    // empty heading remains.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeadingView != null)
                        {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (artistLineView != null)
                        {
                            artistLineView.setVisibility(View.VISIBLE);
                        }

                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingView != null)
                        {
                            artistHeadingView.setVisibility(View.GONE);
                        }

                        if (artistLineView != null)
                        {
                            artistLineView.setVisibility(View.GONE);
                        }

                        if (artistTextView != null)
                        {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set the album data, if any
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (albumLineView != null)
                        {
                            albumLineView.setVisibility(View.VISIBLE);
                        }

                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.GONE);
                        }

                        if (albumLineView != null)
                        {
                            albumLineView.setVisibility(View.GONE);
                        }

                        if (albumTextView != null)
                        {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set the year data, if any
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (yearLineView != null)
                        {
                            yearLineView.setVisibility(View.VISIBLE);
                        }

                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.GONE);
                        }

                        if (yearLineView != null)
                        {
                            yearLineView.setVisibility(View.GONE);
                        }

                        if (yearTextView != null)
                        {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set the SHOUTcast data, if any
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }

                        if (shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.GONE);
                        }

                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set the description data, if any
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a posted runnable so it runs after
                            // the text is laid out and the scroll view knows its height. The
                            // offset is only restored when there is a description.
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                            {
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }

                        if (descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.GONE);
                        }

                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the lookup that fills the info dialog. Live streams use MetadataFetchTask,
            // bundled assets use AssetInfoTask on an opened file descriptor, and other files use
            // FileMetadataTask. Every outcome, success or failure, ends in showTrackInfo, which
            // closes this dialog and opens dialog 2.
            case 3:
            {
                final AudioItem audioItem = trackInfoItem;

                if (audioItem != null)
                {
                    if (audioItem.stream.isLive())
                    {
                        // A stream whose fetch failed last time is not fetched again; it goes
                        // straight to the empty info.
                        if (isNewHtml(audioItem.uri))
                        {
                            trackInfoItem = audioItem;

                            FetchCompleted<TrackInfo2> listener = new FetchCompleted<TrackInfo2>()
                            {
                                @Override
                                public void onFetchCompleted(TrackInfo2 info)
                                {
                                    showTrackInfo(audioItem, info);
                                }

                                @Override
                                public void onTrackInfoError()
                                {
                                    // Remembering the uri before showing the empty info makes the
                                    // next request for the same stream skip the network fetch.
                                    lastBadHtml = audioItem.uri;
                                    showTrackInfo(audioItem, TrackInfo2.empty());
                                }
                            };

                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            trackInfoLoader = task;
                            task.execute(audioItem.uri);
                        }
                        else
                        {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = audioItem;

                        FetchCompleted<TrackInfo2> listener = new FetchCompleted<TrackInfo2>()
                        {
                            @Override
                            public void onFetchCompleted(TrackInfo2 info)
                            {
                                showTrackInfo(audioItem, info);
                            }

                            @Override
                            public void onTrackInfoError()
                            {
                                showTrackInfo(audioItem, TrackInfo2.empty());
                            }
                        };

                        // Asset paths are relative to the playlist's folder. For example, folder
                        // "music" and uri "a.mp3" open "music/a.mp3", while a null or empty folder
                        // opens "a.mp3" as is.
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoLoader = task;

                            try
                            {
                                String uri = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                if (folder != null && !"".equals(folder))
                                {
                                    uri = folder + "/" + uri;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                task.execute(afd);
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the task never runs, so the state
                                // is cleared here and the empty info is posted rather than shown
                                // inside this callback.
                                e.printStackTrace();
                                trackInfoLoader = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(audioItem, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            FileMetadataTask task = new FileMetadataTask(listener);
                            trackInfoLoader = task;
                            task.execute(audioItem.uri);
                        }
                    }
                }
                else if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            trackInfoItem = null;
                        }
                    });
                }

                break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Each time the menu opens, checks the shuffle and repeat submenu items that match the saved
     * preferences, so the menu agrees with toggles made by the control buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (mode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, then keeps or drops the share and refresh items. The refresh item
     * is stored so the spinner can expand it, and a spinner requested earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for expandable playlists; otherwise the item is removed
        // and its reference cleared so the spinner calls do nothing.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument parent variant is given the inflater that already filled the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int id = item.getItemId();

        switch (id)
        {
            case R.id.share:
                String text = "";

                // While the service has a prepared track, the share text comes from the service's
                // title, skipping the no_track placeholder, plus the uri for remote tracks.
                // Otherwise it describes this playlist's current row.
                if (audioService != null && audioService.isPrepared())
                {
                    String trackTitle = audioService.getTrackTitle();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    // A remote uri is appended after a space, or stands alone when there was no
                    // usable title.
                    if (track != null && track.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }

                        text += track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = describeTrack(playlist.getCurrentItem());
                }

                // With nothing to describe, the share text falls back to the app name.
                if (text.length() == 0)
                {
                    String appName = AppResources.getAppName(this, appNameId);
                    text = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                handled = true;
                break;

            case R.id.refresh:
                // The list scroll position is stored before expanding so refreshList can return to
                // it when the expanded list arrives.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat choices count as handled only when a playlist exists; otherwise the parent
            // class gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (handled)
            return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * Coming back to an expandable list: if the manager has an expanded list, it is expanded again
     * so the broadcast delivers it; if only a saved copy exists, it is reloaded with a one-day age
     * limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.resume();

            PlaylistStatus status = Audio239623_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * The scroll position and playback state are written on every pause, so they exist even if the
     * process is later killed.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Binds both services and registers the four receivers that onStop removes, so they are active
     * only while the screen is visible.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START action and player type 0 go in the bind intent; bindPending blocks a second
        // bind until the connection callback or onStop.
        if (!serviceBound && !bindPending)
        {
            bindPending = true;

            Intent serviceIntent = new Intent("com.mivorio.dev677982.app721848.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev677982.app721848.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            // cacheBound takes bindService's return value, so it is true as soon as binding is
            // under way, before the connection callback.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls them so the next onStart registers fresh ones.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev677982.app721848.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev677982.app721848.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev677982.app721848.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev677982.app721848.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev677982.app721848.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerAppReceiver(this, audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev677982.app721848.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev677982.app721848.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerAppReceiver(this, ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev677982.app721848.Audio239623.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev677982.app721848.Audio239623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev677982.app721848.Audio239623.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev677982.app721848.Audio239623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev677982.app721848.Audio239623.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerAppReceiver(this, playlistReceiver, playlistFilter);
            }
        }

        if (cacheReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev677982.app721848.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev677982.app721848.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            registerAppReceiver(this, cacheReceiver, cacheFilter);
        }

        // Refreshes the seek bar from whatever service state is already known.
        updateSeekBar();
    }

    /**
     * Saves the expandable list, stops background work, unbinds both services, removes the
     * receivers and resets cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // The list is not saved while the manager is already saving or expanding, so two writes to
        // the same file do not run at once.
        if (playlistExpandable && !Audio239623_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancelling the sync task makes its loop stop at the next row and skips its redraw in
        // onPostExecute.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind still pending, and both flags are cleared so onStart binds
        // again.
        if (serviceBound || bindPending)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // With titleView null, the next updateSeekBar fetches the title from the service again.
        // With seekBar null, a pending seekUpdater run does nothing and does not schedule itself
        // again.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Cancels any metadata lookup and drops references to the lookup item and the service.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoLoader != null)
        {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Marks the instance as being retained across a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The item id is the row index and the group id picks the action. Groups 1 to 4 and 6 match
     * the entries added by onCreateTrackMenu; 11 to 19 act on the row's cache and playback. Any
     * handled group returns true, and unknown groups or an id of -1 go to the parent class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        if (trackIndex != -1)
        {
            switch (item.getGroupId())
            {
                // Ringtone
                case 1:
                    // Setting a ringtone needs two grants in order: permission to write system
                    // settings (API 23 and up), then external storage permission. If the first is
                    // missing, the user is sent to grant it and onActivityResult continues with
                    // the storage step.
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageAndSetTrack(1, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsAndSetTrack(1, trackIndex);
                        }
                    }
                    break;

                // Notification sound
                case 2:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageAndSetTrack(2, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsAndSetTrack(2, trackIndex);
                        }
                    }
                    break;

                // Alarm sound
                case 3:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageAndSetTrack(3, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsAndSetTrack(3, trackIndex);
                        }
                    }
                    break;

                // Share
                case 4:
                    // Shares one row's description, falling back to the app name text when
                    // describeTrack returns empty. A missing row or playlist only shows a toast.
                    if (shareMenuEnabled)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem track = playlist.getItem(trackIndex);

                            if (track != null)
                            {
                                String text = describeTrack(track);

                                if (text.length() == 0)
                                {
                                    String appName = AppResources.getAppName(this, appNameId);
                                    text = getString(R.string.listening_to, appName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                // Track info
                case 6:
                    // Stores the row as the lookup item and shows the progress dialog;
                    // onPrepareDialog(3) starts the actual lookup.
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null)
                        {
                            track.stream.isLive();
                            trackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;

                // Download and play
                case 11:
                    // Download and play: only downloadable, non-live items. A bound cache service
                    // downloads directly; otherwise a DOWNLOAD intent with AUTOPLAY true starts
                    // the service, and AudioCacheServiceReceiver later plays the row when the
                    // download broadcast carries that flag.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev677982.app721848.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev677982.app721848.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev677982.app721848.extra.AUTOPLAY", true);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Download
                case 12:
                    if (playlist != null)
                    {
                        // Same path as download-and-play, but with autoplay off, so finishing the
                        // download does not start playback.
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev677982.app721848.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev677982.app721848.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev677982.app721848.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Stop download
                case 13:
                    // Stopping a download needs the bound service; without it this choice does
                    // nothing.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Play
                case 14:
                // Both play groups start the row at once through playTrack.
                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause
                case 16:
                    // Pause and stop act only when the service plays this playlist and this row is
                    // its current track; for any other row the choice does nothing.
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex);

                        if (isCurrentTrack)
                        {
                            audioService.index = 0;
                            audioService.setQueueCurrentItem(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Stop
                case 17:
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex);

                        if (isCurrentTrack)
                        {
                            audioService.index = 0;
                            audioService.setQueueCurrentItem(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Restart
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex);
                        boolean wasChanged = false;

                        // For the current track, playback seeks to 0 and the stored progress is
                        // cleared. For any other row only the stored progress is cleared, and that
                        // needs the cache service. The rows are redrawn only when something
                        // changed.
                        if (isCurrentTrack)
                        {
                            audioService.index = 0;
                            audioService.setQueueCurrentItem(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }

                            wasChanged = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            wasChanged = true;
                        }

                        if (wasChanged)
                        {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Delete download
                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            // Deletes through the bound service, or sends a DELETE intent that
                            // starts the service when it is not bound.
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.mivorio.dev677982.app721848.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev677982.app721848.extra.FROM_URI", audioItem.uri);

                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Expands the refresh item's action view to show progress. Before the menu exists the request
     * is only recorded, and onCreateOptionsMenu starts it later.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
        {
            // Start once the menu item is available
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if the item exists and always clears the pending request, so a
     * later menu creation does not restart the spinner.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the system write settings screen
        if (requestCode == 50)
        {
            // Request code 50 is the one requestWriteSettingsAndSetTrack uses. If the user granted
            // the setting, the pending request moves on to the storage check with the same type
            // and row; otherwise it is dropped.
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                {
                    requestStorageAndSetTrack(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the ringtone type 1, 2 or 3 that requestStorageAndSetTrack passed to
     * requestPermissions, and it selects the RingtoneManager type. A denied or empty result sets
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Pending state is cleared after every result, including codes handled by the parent
        // class.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the text in statusText for saving and looks up the title view only when it has not
     * been found yet.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Finds the elapsed-time label on first use and keeps it; the blinker reads the same field.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is reported and the
     * service plays this screen's list, so another screen's playback leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause;

        if (isPlaying && isPlayingCurrentPlaylist())
        {
            showPause = true;
        }
        else
        {
            showPause = false;
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Off uses the plain shuffle icon with the dimmed tint. On keeps whatever drawable is set and
     * only switches to the highlight tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            Drawable icon;

            switch (mode)
            {
                case SEQUENTIAL:
                    icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(icon);
                    shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(icon);
                    shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes use the plain repeat icon dimmed, ONE_TRACK switches to the repeat-one
     * icon, and ALL_TRACKS uses the plain icon in the highlight tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            Drawable icon;

            switch (mode)
            {
                case OFF:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(icon);
                    repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatButton.setImageDrawable(icon);
                    repeatButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(icon);

                    int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(color);

                    repeatButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(icon);
                    repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Asks the playlist manager to build the full list from the resource arrays and save it
     * afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver,
     * which stops the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev677982.app721848.Audio239623.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio239623_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio239623/playlist_721848_677982_239623";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // An empty playlist carrying the key, modes and class name is handed to the manager
        // through its static slot before the service starts, so the service can read those
        // settings while it expands.
        Audio239623_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239623_track_files);
        intent.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239623_track_titles);
        intent.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239623_track_descriptions);
        intent.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239623_track_types);
        intent.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILENAME", "Audio239623_playlist.json");
        // Saving after expanding is why the EXPANDED handler does not call savePlaylist again,
        // while the LOADED handler does.
        intent.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * The playlist is passed through the manager's static slot, not the intent; the SAVE intent
     * carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev677982.app721848.Audio239623.PlaylistManager.action.SAVE", null, this, Audio239623_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILENAME", "Audio239623_playlist.json");
        Audio239623_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager loads the saved file and answers PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
     * makes the receiver expand from resources.
     */
    private void loadPlaylist(long maxAgeInMilliseconds)
    {
        Intent intent = new Intent("com.mivorio.dev677982.app721848.Audio239623.PlaylistManager.action.LOAD", null, this, Audio239623_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILENAME", "Audio239623_playlist.json");
        intent.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * The saved name defaults to SEQUENTIAL when absent. valueOf throws on a stored name that is
     * not a ShuffleMode constant. The playlist, service and SEQUENTIAL fallbacks apply only when
     * no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev677982.app721848.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null)
        {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * Applies the mode to this screen's list and the service's list, updates the icon, saves it
     * and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;

        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When the service holds the very same list, it is already in the new order after
                // the shuffle above, so hasSameOrder is true and it is not shuffled a second time.
                // A list in a different order is shuffled separately.
                if (playlist == null || !serviceList.hasSameOrder(playlist))
                {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev677982.app721848.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after this sees the
                // new value.
                editor.commit();
            }
        }

        // The options menu passes null, so only the control-button toggles show a toast.
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev677982.app721848.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (result == null)
        {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }

        return result;
    }

    /**
     * Unlike shuffle, the service takes the repeat mode through its setter even when it holds a
     * different list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev677982.app721848.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * The system write-settings grant exists only from API 23 (M); older versions are treated as
     * granted.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) :
                true;
    }

    /**
     * Hands one track to SetRingtoneService after a chain of checks, each ending in its own toast:
     * external storage must be mounted, a playlist must exist, the index must be valid, the item
     * must not be a live stream, and a ringtone needs a phone radio.
     */
    private void setTrackAs(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (track != null)
                {
                    if (track.stream.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Notifications and alarms are still allowed without a phone radio; only
                        // the ringtone type is refused.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The playlist folder goes along so the service can resolve relative asset
                        // paths the same way onPrepareDialog does.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev677982.app721848.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev677982.app721848.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev677982.app721848.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException. Every call in this class passes one of the three constants.
     */
    private String getTypeName(int ringtoneType)
    {
        String typeName;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    /**
     * A device whose TelephonyManager reports PHONE_TYPE_NONE has no radio. If the manager is
     * unavailable, the device is assumed to have one.
     */
    private boolean hasPhoneRadio()
    {
        boolean hasPhoneRadio;
        TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (mgr != null)
        {
            int phoneType = mgr.getPhoneType();
            hasPhoneRadio = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        else
        {
            hasPhoneRadio = true;
        }

        return hasPhoneRadio;
    }

    /**
     * Ends a lookup: the loader and item are cleared at once, and filling the fields and switching
     * from the progress dialog to the info dialog is posted to the handler.
     */
    private void showTrackInfo(AudioItem item, TrackInfo2 info)
    {
        trackInfoLoader = null;
        trackInfoItem = null;

        final AudioItem finalItem = item;
        final TrackInfo2 finalInfo = info;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    // The empty TrackInfo2 instance, or null, means no stream data, and only the
                    // item's title and description are shown.
                    if (finalInfo != null && finalInfo != TrackInfo2.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        // With stream data the title becomes the item title, a blank line, then
                        // the stream title. For example, "Radio X" and stream title "Song" give
                        // "Radio X", an empty line, then "Song".
                        if (finalInfo.getStreamTitle().length() > 0)
                        {
                            trackInfoTitle = finalItem.title + lineSeparator + lineSeparator + finalInfo.getStreamTitle();
                        }
                        else
                        {
                            trackInfoTitle = finalItem.title;
                        }

                        // Five lines of stream status: online or offline (any non-zero online
                        // counts as online), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, each from its format string.
                        trackInfoShoutcast =
                                (finalInfo.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + lineSeparator +

                                getString(
                                R.string.metadata_current_listeners,
                                finalInfo.currentListeners,
                                finalInfo.uniqueListeners) + lineSeparator +

                                getString(
                                R.string.metadata_peak_listeners,
                                finalInfo.peakListeners) + lineSeparator +

                                getString(
                                R.string.metadata_max_listeners,
                                finalInfo.maxListeners) + lineSeparator +

                                getString(
                                R.string.metadata_bitrate,
                                finalInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = finalItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are set to empty strings on every lookup, so
                    // onPrepareDialog hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // Setting the flag before showDialog makes onPrepareDialog fill the sections
                    // and lets the dialog reopen after rotation.
                    showDialog(2);

                    isNewHtml(finalItem.uri);
                }
            });
        }
    }

    /**
     * Null uris and the uri of the last failed stream count as not new.
     */
    private boolean isNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Stores the pending request and asks the user to grant the write-settings permission. OK
     * opens the system screen for this package with request code 50, which onActivityResult
     * handles; cancel or back clears the pending request.
     */
    private void requestWriteSettingsAndSetTrack(final int ringtoneType, final int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev677982.app721848"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                clickListener,
                cancelListener);
    }

    /**
     * Sets the track at once when storage permission is already granted; otherwise it asks for the
     * permission, with a rationale dialog first if the system suggests one. The permission request
     * code is the ringtone type, so onRequestPermissionsResult knows what to set.
     */
    private void requestStorageAndSetTrack(int ringtoneType, int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4
            switch (ringtoneType)
            {
                case 1:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared right after the synchronous path; the asynchronous paths clear them in the
            // result or cancel handlers.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Inside the dialog the request code comes from the pending field,
                            // which still holds the type passed to this method unless a newer
                            // request replaced it.
                            ActivityCompat.requestPermissions(
                                    Audio239623.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRingtoneType);

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            };

            showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    clickListener,
                    cancelListener);
        }
        else
        {
            ActivityCompat.requestPermissions(
                    Audio239623.this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which value
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or outside-tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(Audio239623.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Before a newly loaded or expanded list replaces the service's, carries the service's current
     * track and playback state into it. If the service plays an unrelated list, it is left
     * untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null)
            {
                Playlist.prepare();

                // When the service already holds the same list object nothing needs moving, and
                // only the playback state is copied.
                if (!serviceList.isSame(playlist))
                {
                    // An unrelated service list ends the method here, without setPlaylist, so
                    // another screen's playback keeps its own list.
                    if (!serviceList.matches(newPlaylist))
                    {
                        return;
                    }

                    // Carry the service's current track over to the new playlist
                    int index = serviceList.getCurrentIndex();

                    // The service list's index is trusted only when the item there is still the
                    // service's current item. Otherwise the current item is searched in the new
                    // list, first as an item, then by uri. For example, if index 3 now holds a
                    // different track, the search may find it at 5, and 5 becomes the new current
                    // index.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.index = 0;
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev677982.app721848.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev677982.app721848.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes the manager's results. LOADED and EXPANDED replace the screen's list, reapply saved
     * modes, reconcile with the service and redraw. NOT_LOADED falls back to expanding. An ERROR
     * with ERROR_EXPANDING status stops the spinner. SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean updateService = true;
            String action = intent.getAction();

            if ("com.mivorio.dev677982.app721848.Audio239623.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The check runs against the old list before it is replaced. A missing service, or
                // one playing a non-matching list, must not receive the new list, so the later
                // push only runs when a service is bound and in step with this screen.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the list over through its static slot, not through the
                // broadcast.
                Playlist loaded = Audio239623_PlaylistManager.getCurrentPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded list is saved again so the file carries the modes applied
                    // above.
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.index = 0;
                    }

                    updateSeekBar();

                    // A paused service should not leave the time label blinking after the swap.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.stop();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev677982.app721848.Audio239623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved copy was loaded, so the list is rebuilt from resources; the
                // spinner starts in expandPlaylist.
                expandPlaylist();
            }
            else if ("com.mivorio.dev677982.app721848.Audio239623.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio239623_PlaylistManager.getCurrentPlaylist();

                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.index = 0;
                    }
                }

                stopRefreshSpinner();
            }
            else if (!"com.mivorio.dev677982.app721848.Audio239623.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev677982.app721848.Audio239623.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra is parsed with valueOf, which throws for a name that is not a
                // PlaylistStatus constant; only ERROR_EXPANDING changes anything here.
                String status = intent.getStringExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Sets the row as current, then sends a play intent for it. Nothing plays unless the adapter
     * returns an item for the index and the service is bound.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        // The item comes from the adapter rather than the playlist, so the index refers to the row
        // the user saw.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.index = 0;
            audioService.setQueueCurrentItem(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev677982.app721848.extra.TRACK_INDEX", trackIndex);

            startService(intent);
            // Clearing titleView makes the next updateSeekBar fetch the new track's title from the
            // service.
            titleView = null;

            // If the service is not bound yet, the same play intent is used to bind it, so the
            // connection callback then syncs the controls.
            if (!serviceBound)
            {
                bindPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Creates the adapter on first use, or hands the current list to the existing one, then
     * restores the scroll position saved by savePlaybackPosition.
     */
    private void refreshList()
    {
        if (playlistView != null)
        {
            if (playlistView.getAdapter() == null)
            {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239623);
                playlistView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // listIndex defaults to row 0, so a list with no saved position opens at the top.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

            if (settings != null)
            {
                int currentIndex = settings.getInt("listIndex", 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(currentIndex);
                }
            }

            // With a pending auto-play request, track 0 starts only if the service is stopped, or
            // paused on a different list; a service playing something is left alone.
            if (playOnBind && playlist != null && audioService != null)
            {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped())
                {
                    playTrack(0);
                }
                else if (audioService.isPaused() && !isSamePlaylist)
                {
                    playTrack(0);
                }

                playOnBind = false;
            }
        }
    }

    /**
     * Syncs the seek bar, time labels, title and play or pause button with the service, and starts
     * the once-a-second updater while audio plays.
     */
    private void updateSeekBar()
    {
        // The seek bar is looked up on every call, so it is found again after onStop cleared the
        // field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // The bar is enabled only when the service plays this screen's list; otherwise it is
            // disabled and the buttons are left as they are.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    // Duration in the same units the position uses, so progress can be set
                    // directly from getPosition.
                    int seekMax = audioService.getDuration();

                    seekBar.setMax(seekMax);

                    // The title is fetched only while titleView is null, which onStop and
                    // playTrack cause on purpose.
                    if (titleView == null)
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int offset = audioService.getPosition();

                    // A position of -1 shows as 0:00 with an empty bar.
                    if (offset != -1)
                    {
                        seekBar.setProgress(offset);
                        setCurrentTime(TimeFormatter.format(offset));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // The first updater run is scheduled one second after a sync while playing;
                    // seekUpdater then repeats itself.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek. Seeking also requires that the service plays this
                // list, while the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Moves the bar and elapsed time once per second and reschedules itself only while the service
     * reports playing, so pausing or stopping ends the chain.
     */
    private Runnable seekUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                final int offset = audioService.getPosition();

                if (offset != -1)
                {
                    seekBar.setProgress(offset);
                    setCurrentTime(TimeFormatter.format(offset));
                }
                else
                {
                    seekBar.setProgress(offset);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(seekUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    /**
     * Each tick flips the elapsed-time label between visible and invisible. The state handlers
     * start it for Preparing, Playing and Stopped and stop it on Paused.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Applies the service's broadcasts to the controls, but only while the service plays this
     * screen's list, so another screen's playback does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist())
            {
                if ("com.mivorio.dev677982.app721848.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.mivorio.dev677982.app721848.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev677982.app721848.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlaybackState.valueOf(stateName))
                    {
                        // Preparing shows the new title and the pause button, starts the blink and
                        // resets the bar to zero.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getTrackTitle());
                            }

                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;

                        // The bar is looked up again if onStop cleared it. The title is blanked
                        // unless it already shows the no_track placeholder.
                        case Stopped:
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }

                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;

                        // Pause stops the blink.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinker != null)
                            {
                                blinker.stop();
                            }

                            break;

                        default:
                            break;
                    }

                    // The rows are redrawn after every state change so row icons follow the
                    // playback state.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev677982.app721848.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The new position arrives in the broadcast, so the bar moves without asking
                    // the service.
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.mivorio.dev677982.app721848.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev677982.app721848.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String playingText = intent.getStringExtra("com.mivorio.dev677982.app721848.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no_track placeholder. While stopped, other text
                    // blanks the title instead, unless the placeholder is showing.
                    if (playingText == null || playingText.length() == 0)
                    {
                        playingText = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            playingText = "";
                        }
                    }

                    setTrackTitle(playingText);
                }
                else if ("com.mivorio.dev677982.app721848.broadcast.ERROR".equals(action))
                {
                    // A non-null error message replaces the title text.
                    String message = intent.getStringExtra("com.mivorio.dev677982.app721848.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Runs over every playlist row off the main thread and brings each cache entry's completeness
     * and status in line with the files and the playback service. Returns whether any entry
     * changed; onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by cacheServiceConnection before execute.
         */
        Audio239623 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object... params)
        {
            boolean changed = false;

            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean keepCacheFiles = CachePolicy.isCachingEnabled();
                boolean downloadAllQueued = CachePolicy.isQueuingEnabled();

                if (activity.audioService != null)
                {
                    // follow is true when the service plays this list; otherwise the current item
                    // is an empty item, so no row counts as playing.
                    boolean follow = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = follow ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // The cancellation check between rows lets onStop end the walk early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String key = item.uri;
                            boolean isPlaying = item.isSameTrack(currentItem);

                            // A complete entry is marked incomplete when caching is turned off, or
                            // when its file is not on disk.
                            if (activity.cacheService.hasItem(key))
                            {
                                // Complete entries whose file is gone (or not kept) are marked incomplete
                                boolean remove = false;
                                CacheItem cacheItem = activity.cacheService.getItem(key);

                                if (cacheItem.complete)
                                {
                                    if (!keepCacheFiles)
                                    {
                                        remove = true;
                                    }
                                    else
                                    {
                                        if (!(activity.cacheService != null &&
                                                key != null &&
                                                key.length() > 0 &&
                                                (new File(activity.cacheService.getFilePath(key))).exists()))
                                        {
                                            remove = true;
                                        }
                                    }

                                    if (remove)
                                    {
                                        activity.cacheService.setComplete(key, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With queuing enabled, a queued downloadable non-live item is
                                // sent to download; otherwise a row still marked PLAYING or
                                // STREAMING that is not the service's current track goes back to
                                // STOPPED.
                                if (downloadAllQueued && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.stream.isLive())
                                    {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!follow || !isPlaying)
                                    {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current row is marked STREAMING or PLAYING while audio
                            // plays and PAUSED while paused; other service states leave it
                            // unchanged.
                            if (follow && isPlaying)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service only the completeness check runs; status fields
                    // are left as they are.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String key = item.uri;

                            if (activity.cacheService.hasItem(key))
                            {
                                boolean remove = false;
                                CacheItem cacheItem = activity.cacheService.getItem(key);

                                if (cacheItem.complete)
                                {
                                    if (!keepCacheFiles)
                                    {
                                        remove = true;
                                    }
                                    else
                                    {
                                        if (!(activity.cacheService != null &&
                                                key != null &&
                                                key.length() > 0 &&
                                                (new File(activity.cacheService.getFilePath(key))).exists()))
                                        {
                                            remove = true;
                                        }
                                    }

                                    if (remove)
                                    {
                                        activity.cacheService.setComplete(key, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The boolean is autoboxed into the Object result that onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // A cancelled task does not redraw, and neither does a run that changed nothing.
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered for DOWNLOADED and ALREADY_IN_CACHE, so a track already in the cache also plays
     * at once when autoplay was requested.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // "Download and play": the downloaded track is played as a tap on its row plays it.
            if (playlist != null && intent.getBooleanExtra("com.mivorio.dev677982.app721848.extra.AUTOPLAY", false))
            {
                // The row is found by uri; if no row has it, indexOfUri gives a negative result
                // and nothing plays.
                int trackIndex = playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev677982.app721848.extra.FROM_URI"));
                if (trackIndex >= 0)
                {
                    playTrack(trackIndex);
                }
            }
        }
    }

    /**
     * Stores the first fully visible row for refreshList, plus the playlist's playback state name
     * and current index, in this activity's private preferences.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, for example an empty list, and is saved as row 0.
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (currentIndex == -1)
                currentIndex = 0;

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", currentIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and the service's list matches it;
     * most control and broadcast handling depends on this.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return  audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * One Toast is reused, so quick taps replace the shown text instead of queueing toasts; null
     * or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out missing parts, e.g. "Song (Band, 2001)"
     * when there is no album. The uri is appended when the item allows it. Without a title the uri
     * alone is used. The result is wrapped in the listening_to text, or empty when there is
     * nothing to describe, so the caller falls back to the app name.
     */
    private String describeTrack(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;

            // First try to get the track title
            if (title != null && title.length() > 0)
            {
                text = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // With all three parts the text reads, for example, "Song (Band, LP, 2001)"; parts
                // are joined with ", " in that order.
                if (hasArtist || hasAlbum || hasYear)
                {
                    text += " (";

                    if (hasArtist)
                    {
                        text += artist;

                        if (hasAlbum)
                        {
                            text += ", ";
                            text += album;
                        }

                        if (hasYear)
                        {
                            text += ", ";
                            text += year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        // Without an artist the album leads, for example "Song (LP, 2001)".
                        text += album;

                        if (hasYear)
                        {
                            text += ", ";
                            text += year;
                        }
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }

                    text += ")";
                }

                if (item.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }

                    text += item.uri;
                }
            }
            else
            {
                // Without a title, a non-empty uri alone becomes the description; a null or empty
                // uri leaves the text empty.
                String uri = item.uri;

                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        // The result is wrapped in the listening_to format string; an empty text stays empty so
        // callers can use the app-name fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    // The older track-info callbacks (Audio239623$16 to $19) reach the screen's own track-info
    // steps through these.

    // Show info for a fetched stream.
    static void showTrackInfo(Audio239623 owner, AudioItem item, TrackInfo2 info)
    {
        // Delegates to the instance method, so the fields are filled and the dialogs switched on
        // the handler's thread.
        owner.showTrackInfo(item, info);
    }

    // Reset the track-info state: no lookup in flight.
    static void resetTrackInfo(Audio239623 owner)
    {
        // cancel(true) may interrupt the running task; the fields are cleared even when no task
        // exists.
        if (owner.trackInfoLoader != null)
        {
            owner.trackInfoLoader.cancel(true);
        }

        owner.trackInfoLoader = null;
        owner.trackInfoItem = null;
    }

    // Push the track-info texts to a dialog layout that already exists. onPrepareDialog shows or
    // hides the sections when the dialog is shown.
    static void updateTrackInfoViews(Audio239623 owner)
    {
        if (owner.trackInfoView != null)
        {
            // The six ids and six texts are paired by position, so the two arrays must keep the
            // same order and length. Null texts are set as they are, and visibility is not changed
            // here.
            int[] ids = { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text };
            String[] texts = { owner.trackInfoTitle, owner.trackInfoArtist, owner.trackInfoAlbum, owner.trackInfoYear, owner.trackInfoShoutcast, owner.trackInfoDescription };

            for (int i = 0; i < ids.length; i++)
            {
                TextView text = (TextView)owner.trackInfoView.findViewById(ids[i]);
                if (text != null)
                {
                    text.setText(texts[i]);
                }
            }
        }
    }

    // Prepare the dialog layout: a newly shown info dialog starts scrolled to the top.
    static void prepareTrackInfoDialog(Audio239623 owner)
    {
        // Only resets the stored offset; onPrepareDialog reads it when it restores the description
        // scroll.
        owner.trackInfoScrollY = 0;
    }
}
