/*
 * A started and bound audio service that turns intent actions into playback calls on its
 * AudioService base, always plays from a URL without looping, and leaves the base's lifecycle
 * hooks empty. onStartCommand dispatches each known action to the matching base method. The
 * get…Action methods hand those same strings back to the base. onPrepared marks playback as
 * playing and refreshes the notification once the player is ready.
 */
package com.mivorio.dev677982.app721848;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * onStartCommand matches each action string exactly, and it ignores an intent that carries any
     * other action.
     */
    private static final String
            ACTION_PLAY = "com.mivorio.dev677982.app721848.soundboard.action.PLAY",
            ACTION_PAUSE = "com.mivorio.dev677982.app721848.soundboard.action.PAUSE",
            ACTION_STOP = "com.mivorio.dev677982.app721848.soundboard.action.STOP",
            ACTION_SKIP = "com.mivorio.dev677982.app721848.soundboard.action.SKIP",
            ACTION_REWIND = "com.mivorio.dev677982.app721848.soundboard.action.REWIND",
            ACTION_URL = "com.mivorio.dev677982.app721848.soundboard.action.URL",
            ACTION_PAUSE_IF_PLAYING = "com.mivorio.dev677982.app721848.soundboard.action.PAUSE_IF_PLAYING",
            ACTION_PLAY_IF_PAUSED = "com.mivorio.dev677982.app721848.soundboard.action.PLAY_IF_PAUSED";

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind builds a fresh ServiceBinder around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent falls through to the return, and no action is taken.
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

        // START_NOT_STICKY tells the system not to recreate the service after killing it unless
        // new start intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    protected void onStart() {
    }

    @Override
    protected void onPause() {
    }

    @Override
    protected void onStop() {
    }

    @Override
    protected void onProgress(String path, long position) {
    }

    @Override
    protected void onSourceChanged(String playlist) {
    }

    @Override
    protected void onComplete() {
    }

    @Override
    int getLoopType() {
        return LOOP_NONE;
    }

    @Override
    int getSourceType() {
        return SOURCE_URL;
    }

    @Override
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    @Override
    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    @Override
    public String getStopAction() {
        return ACTION_STOP;
    }

    @Override
    public String getSkipAction() {
        return ACTION_SKIP;
    }

    @Override
    public String getRewindAction() {
        return ACTION_REWIND;
    }

    @Override
    final void updateFocus() {
        // Focus is requested only when it is not already granted and a manager exists. A refused
        // request leaves focusState unchanged, so the next call tries again.
        if (focusState != FocusState.GRANTED && focusManager != null && focusManager.request(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.GRANTED;
        }
    }

    @Override
    final void play(Intent intent) {
        // A play request that arrives while already playing first seeks to 0, but only if the
        // controller supports SEEK_TO. The base then handles the intent.
        if (playbackState == PlaybackState.Playing) {
            if (controller != null && controller.supports(PlaybackCommand.Command.SEEK_TO)) {
                controller.seekTo(0);
            }
        }
        super.play(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setState(PlaybackState.Playing);
        // This text is set before updateNotification is called. A title of Bell yields Bell
        // followed by the playing string in parentheses.
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }
}
