/*
 * Plays playlist tracks one after another, or a single URL when a subclass returns SOURCE_URL,
 * with a new MediaPlayer for each track. onStartCommand sends action intents to play, pause, skip,
 * stop, rewind and setUrl. playItem builds and prepares the player, onPrepared moves it to Playing
 * or Paused, and onCompletion either advances the playlist or stops. Every transition goes through
 * setState, which also broadcasts the new state. The player, controller, currentItem and
 * playbackState are shared by all these paths.
 */
package com.mivorio.dev677982.app721848;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays a playlist (or, for SoundboardService, one URL) with the platform MediaPlayer. Screens
 * bind to it and drive it by the action intents below; it tells them what it does by broadcasts.
 * Setting the state is what moves the player: Playing starts it, Paused pauses it, Stopped
 * releases it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Preparing lasts from playItem until onPrepared. isPrepared counts only Playing and Paused,
     * so duration and position read -1 while Preparing or Stopped.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * focusState becomes GRANTED when a focus request succeeds, and returns to NONE on focus loss
     * or when focus is abandoned.
     */
    enum FocusState {
        NONE, GRANTED
    }

    /**
     * These actions are private; screens obtain them through getPlayAction and the other getters.
     */
    private static final String
            ACTION_PLAY = "com.mivorio.dev677982.app721848.audio.action.PLAY",
            ACTION_PAUSE = "com.mivorio.dev677982.app721848.audio.action.PAUSE",
            ACTION_STOP = "com.mivorio.dev677982.app721848.audio.action.STOP",
            ACTION_SKIP = "com.mivorio.dev677982.app721848.audio.action.SKIP",
            ACTION_REWIND = "com.mivorio.dev677982.app721848.audio.action.REWIND",
            ACTION_URL = "com.mivorio.dev677982.app721848.audio.action.URL",
            ACTION_PAUSE_IF_PLAYING = "com.mivorio.dev677982.app721848.audio.action.PAUSE_IF_PLAYING",
            ACTION_PLAY_IF_PAUSED = "com.mivorio.dev677982.app721848.audio.action.PLAY_IF_PAUSED";

    static final String
            BROADCAST_STATE_CHANGED = "com.mivorio.dev677982.app721848.broadcast.STATE_CHANGED",
            BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev677982.app721848.broadcast.NOW_PLAYING_TEXT_CHANGED",
            BROADCAST_POSITION_CHANGED = "com.mivorio.dev677982.app721848.broadcast.POSITION_CHANGED",
            BROADCAST_TRACK_CHANGED = "com.mivorio.dev677982.app721848.broadcast.TRACK_CHANGED",
            BROADCAST_ERROR = "com.mivorio.dev677982.app721848.broadcast.ERROR",
            EXTRA_STATE = "com.mivorio.dev677982.app721848.extra.STATE",
            EXTRA_PLAYER_TYPE = "com.mivorio.dev677982.app721848.extra.PLAYER_TYPE",
            EXTRA_CURRENT_ITEM = "com.mivorio.dev677982.app721848.extra.CURRENT_ITEM",
            EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev677982.app721848.extra.NOW_PLAYING_TEXT",
            EXTRA_SEEK_POSITION = "com.mivorio.dev677982.app721848.extra.SEEK_POSITION",
            EXTRA_ERROR_MESSAGE = "com.mivorio.dev677982.app721848.extra.ERROR_MESSAGE",
            EXTRA_TRACK_INDEX = "com.mivorio.dev677982.app721848.extra.TRACK_INDEX";

    // getSourceType: the tracks come from the playlist, or are the one URL given by setUrl.
    static final int SOURCE_PLAYLIST = 1, SOURCE_URL = 2;
    // getLoopType: at a track's end the playlist's repeat mode decides what follows, or nothing does.
    static final int LOOP_PLAYLIST = 0, LOOP_NONE = 1;

    /**
     * The id of the low-importance channel that onCreate creates on Android O and later.
     */
    private static final String CHANNEL_ID = "playback";
    /**
     * The single fixed id means each updateNotification call replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * playItem creates a new controller for each track, and release sets it back to null.
     */
    PlaybackController controller;
    FocusManager focusManager;
    FocusState focusState = FocusState.NONE;
    PlaybackState playbackState = PlaybackState.Stopped;

    /** The track a play intent starts on when it names no valid TRACK_INDEX. */
    public int index;

    MediaPlayer player;
    private Playlist playlist;
    private AudioItem urlItem;
    private AudioItem currentItem;
    /**
     * The flag stays in effect until it is changed, so it applies to every track prepared
     * afterwards.
     */
    private boolean queueCurrentItem;
    private String nowPlayingText = "";
    private String notificationText = "";

    @Override
    public void onCreate() {
        super.onCreate();
        focusManager = new FocusManager(this, this);
        // Channels exist only from API 26. Creating a channel that already exists with the same
        // values does nothing, so doing this on every onCreate is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause(true);
            } else if (ACTION_SKIP.equals(action)) {
                skip();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_REWIND.equals(action)) {
                rewind();
            } else if (ACTION_URL.equals(action)) {
                setUrl(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // resume playback.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // release frees the player directly, without going through setState, so destroying the
        // service sends no Stopped broadcast.
        release();
        focusManager.abandon();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    int getSourceType() {
        return SOURCE_PLAYLIST;
    }

    int getLoopType() {
        return LOOP_PLAYLIST;
    }

    /**
     * Empty hooks for subclasses. setState calls onStart, onPause and onStop after it has acted on
     * the player. seekTo calls onProgress, setPlaylist calls onSourceChanged, and onCompletion
     * calls onComplete before it advances.
     */
    protected void onStart() {
    }

    protected void onPause() {
    }

    protected void onStop() {
    }

    protected void onProgress(String path, long position) {
    }

    protected void onSourceChanged(String playlist) {
    }

    protected void onComplete() {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Only a different playlist object calls onSourceChanged, with the playlist's id or null.
        // Changing the playlist does not stop the track that is playing.
        if (playlist != this.playlist) {
            this.playlist = playlist;
            onSourceChanged(playlist == null ? null : playlist.id);
        }
    }

    /** With true, the next track prepared waits Paused instead of starting. */
    public void setQueueCurrentItem(boolean queueCurrentItem) {
        this.queueCurrentItem = queueCurrentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, this reports OFF, and setRepeatMode discards the mode it is given.
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The title of the track the player holds, or its address when it has none. */
    String getTitle() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public String getTrackTitle() {
        // playItem sets this text from getTitle, and stop clears it to "".
        return nowPlayingText;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** A track is prepared once it plays or waits paused. */
    public boolean isPrepared() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    /** The track comes from a server rather than from the app or the device. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public int getDuration() {
        // The player is null after release, so the isPrepared check also keeps these getters off a
        // missing player.
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        // The controller decides whether this track can seek. The broadcast and onProgress happen
        // only after a seek was actually passed on.
        if (isPrepared() && controller.supports(PlaybackCommand.Command.SEEK_TO)) {
            controller.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            sendBroadcast(intent);
            onProgress(currentItem.uri, position);
        }
    }

    /** The URL (the intent's data) that plays when the source type is SOURCE_URL. */
    void setUrl(Intent intent) {
        String url = intent.getDataString();
        urlItem = new AudioItem(url, Uri.parse(url).getLastPathSegment(), "",
                url.startsWith("http") ? AudioItem.StreamType.REMOTE : AudioItem.StreamType.FILE);
    }

    /**
     * Plays the track of TRACK_INDEX (or the URL). The track the player already holds goes on from
     * where it is rather than starting again.
     */
    void play(Intent intent) {
        if (getSourceType() == SOURCE_PLAYLIST && playlist != null) {
            // A missing extra reads as -1. For example, index 7 in a five-track playlist is
            // invalid, so the field index is used instead.
            int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            playlist.setCurrentIndex(playlist.isValidIndex(trackIndex) ? trackIndex : index);
        }
        AudioItem item = getSourceItem();
        // For the same track while not Stopped, a Paused player resumes and a Playing or Preparing
        // one is left alone, so a repeated play intent does not restart it. Any other case,
        // including a null item, goes through playItem.
        if (item != null && item.isSameTrack(currentItem) && !isStopped()) {
            if (isPaused()) {
                setState(PlaybackState.Playing);
            }
        } else {
            playItem(item);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    /** Pauses a playing track; a pause the user asks for also gives the audio focus back. */
    void pause(boolean abandonFocus) {
        if (isPlaying()) {
            setState(PlaybackState.Paused);
        }
        if (abandonFocus) {
            focusManager.abandon();
            focusState = FocusState.NONE;
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void stop() {
        // setState releases the player and broadcasts Stopped before the text is cleared.
        // updateNotification then sees Stopped and leaves the foreground, and stopSelf ends the
        // service once no client is bound.
        setState(PlaybackState.Stopped);
        setNowPlayingText("");
        updateNotification();
        focusManager.abandon();
        focusState = FocusState.NONE;
        stopSelf();
    }

    /** The next track of the playlist; a URL has none, so it stops. */
    void skip() {
        if (getSourceType() == SOURCE_PLAYLIST && playlist != null) {
            // The playlist chooses the next index. If it yields no item, playItem stops.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playItem(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    /** The previous track of the playlist; a URL starts again from its beginning. */
    void rewind() {
        if (getSourceType() == SOURCE_PLAYLIST && playlist != null) {
            playlist.previous();
            playItem(playlist.getCurrentItem());
        } else {
            // seekTo does nothing unless a track is prepared.
            seekTo(0);
        }
    }

    void updateFocus() {
        // A refused request leaves focusState as it was.
        if (focusManager.request(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.GRANTED;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only permanent and transient focus loss pause the player. A loss that allows ducking and
        // any focus gain are ignored, so regaining focus does not resume playback. pause(false)
        // keeps the focus request in place.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            focusState = FocusState.NONE;
            pause(false);
        }
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /** Shows the notification while a track is held (the service then runs in the foreground). */
    void updateNotification() {
        if (isStopped()) {
            stopForeground(true);
        } else {
            // Calling startForeground again with the same id only updates the notification that is
            // already shown.
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(notificationText)
                    .build());
        }
    }

    void setState(PlaybackState state) {
        // The state is stored and copied to the playlist before the player acts, so the getters
        // already report the new state inside the hooks.
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        // Playing and Paused assume that a player exists. They are set only from onPrepared, or
        // from play after a track has been prepared.
        if (state == PlaybackState.Playing) {
            updateFocus();
            player.start();
            onStart();
        } else if (state == PlaybackState.Paused) {
            // A track queued Paused in onPrepared has never started, so it is not paused here.
            if (player.isPlaying()) {
                player.pause();
            }
            onPause();
        } else if (state == PlaybackState.Stopped) {
            release();
            onStop();
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        // stop does not clear currentItem, so the Stopped broadcast still names the last track.
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Whether a prepared track starts or waits depends on queueCurrentItem at the moment
        // preparation finishes.
        setState(queueCurrentItem ? PlaybackState.Paused : PlaybackState.Playing);
        setNotificationText(getTrackTitle());
        updateNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onComplete();
        if (getLoopType() == LOOP_PLAYLIST && getSourceType() == SOURCE_PLAYLIST && playlist != null) {
            // ONE_TRACK keeps the index, ALL_TRACKS wraps, OFF leaves no track after the last.
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
            // After OFF passes the last track there is no current item, so the method falls
            // through to stop.
            if (playlist.getCurrentItem() != null) {
                playItem(playlist.getCurrentItem());
                return;
            }
        }
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private AudioItem getSourceItem() {
        if (getSourceType() == SOURCE_URL) {
            return urlItem;
        }
        return playlist == null ? null : playlist.getCurrentItem();
    }

    /** A new player on the item: assets from the playlist's folder, files, and streamed addresses. */
    private void playItem(AudioItem item) {
        // A null item, from an empty playlist or a URL that was never set, stops playback.
        if (item == null) {
            stop();
            return;
        }
        // The previous track's player is released before the next one is built.
        release();
        currentItem = item;
        player = new MediaPlayer();
        controller = new PlaybackController(player, item.stream.isLive());
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The partial wake lock keeps the CPU running while playback continues with the screen
        // off.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        // The track change, the text, Preparing and the notification all go out before the source
        // is opened, so screens learn of the track even when opening it fails.
        sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_CURRENT_ITEM, item));
        setNowPlayingText(getTitle());
        setState(PlaybackState.Preparing);
        setNotificationText(nowPlayingText);
        updateNotification();
        try {
            if (item.isAsset()) {
                // Assets resolve inside the playlist's folder: folder "music" with uri "a.mp3"
                // opens "music/a.mp3", and an empty folder opens "a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(
                        playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Either way onPrepared follows; a server is not waited for on this thread.
            if (item.isRemote()) {
                player.prepareAsync();
            } else {
                player.prepare();
            }
        } catch (IOException e) {
            // An IOException from openFd, setDataSource or prepare goes through fail, which
            // broadcasts the error and then stops.
            fail();
        }
    }

    private void fail() {
        Intent intent = new Intent(BROADCAST_ERROR);
        // The message is built from the track's title, or from its address when it has no title.
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, getTitle()));
        sendBroadcast(intent);
        stop();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        sendBroadcast(intent);
    }

    private void release() {
        // Without a player this does nothing, so it can run more than once, as it does from stop
        // and then from onDestroy.
        if (player != null) {
            player.release();
            player = null;
            controller = null;
        }
    }
}
