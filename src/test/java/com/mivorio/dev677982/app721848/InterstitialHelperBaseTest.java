/*
 * Checks two parts of InterstitialHelperBase: when a pending action runs relative to showing,
 * hiding and releasing an ad, and a static receiver that records the playing item. The stub Helper
 * always reports itself available and loaded, logs each show attempt and returns its timing from
 * getState. run marks the phases with "|" entries in the same log, so the order of "show",
 * "action" and the markers shows when the action ran. The second test plays tracks through
 * AudioService and reads the receiver's static fields.
 */
package com.mivorio.dev677982.app721848;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {
    /**
     * Shared by the stub's tryShow, the pending action and run's phase markers, so one list
     * records their relative order.
     */
    private final List<String> log = new ArrayList<String>();

    private class Helper extends InterstitialHelperBase {
        final int timing;
        final boolean shows;

        Helper(int timing, boolean shows) {
            this.timing = timing;
            this.shows = shows;
        }

        /**
         * Every check passes, so show always reaches tryShow; shows decides whether the ad counts
         * as displayed.
         */
        @Override protected boolean isAvailable(Activity activity) { return true; }
        @Override protected boolean isLoaded() { return true; }
        @Override protected void load() { }
        @Override protected boolean tryShow(Activity activity) { log.add("show"); return shows; }
        /**
         * getState hands back the ActionTiming constant under test.
         */
        @Override protected int getState() { return timing; }
    }

    /** Shows, hides, then dismisses the ad; the log tells when the action ran. */
    private List<String> run(int timing, boolean shows) {
        log.clear();
        Helper helper = new Helper(timing, shows);
        // A null activity is passed on unused, since the stub's overrides ignore it.
        helper.show(null, () -> log.add("action"));
        log.add("|");
        helper.dismissIfHidden();
        log.add("|");
        // Called twice so the expected lists, each holding "action" once, also show the action
        // never runs a second time.
        helper.dismissAndRelease();
        helper.dismissAndRelease();
        return new ArrayList<String>(log);
    }

    @Test
    public void showRunsThePendingActionOnceWhenItsTimingSays() {
        assertEquals(Arrays.asList("action", "show", "|", "|"), run(ActionTiming.BEFORE_SHOW, true));
        assertEquals(Arrays.asList("show", "action", "|", "|"), run(ActionTiming.AFTER_SHOW, true));
        assertEquals(Arrays.asList("show", "|", "|", "action"), run(ActionTiming.ON_DISMISS, true));
        assertEquals(Arrays.asList("show", "|", "action", "|"), run(ActionTiming.ON_RELEASE, true));
        // If the ad fails to show, an ON_DISMISS action runs right after the attempt instead of
        // waiting for a dismiss.
        assertEquals(Arrays.asList("show", "action", "|", "|"), run(ActionTiming.ON_DISMISS, false));
        assertEquals(Arrays.asList("action", "show", "|", "|"), run(ActionTiming.BEFORE_SHOW, false));
    }

    @Test
    public void receiverKeepsTheItemOfTheFirstPauseAfterAsked() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/one.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/two.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        service.setPlaylist(new Playlist("tracks/list", "list", new ArrayList<AudioItem>(Arrays.asList(
                new AudioItem("/music/one.mp3", "One", "", AudioItem.StreamType.FILE),
                new AudioItem("/music/two.mp3", "Two", "", AudioItem.StreamType.FILE)))));
        InterstitialHelperBase.registerReceiver(app);
        // The receiver must be registered with the not-exported flag set.
        assertEquals(Context.RECEIVER_NOT_EXPORTED, shadowOf(app).getRegisteredReceivers().get(0).flags & Context.RECEIVER_NOT_EXPORTED);
        // With the flag raised, the intents play One, pause, skip to Two and pause again; only the
        // first pause's item, One, is kept and the flag is cleared.
        InterstitialHelperBase.awaitingCurrentItem = true;
        for (String action : new String[] {service.getPlayAction(), service.getPauseAction(),
                service.getSkipAction(), service.getPauseAction()}) {
            controller.withIntent(new Intent(action, null, app, AudioService.class)).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        InterstitialHelperBase.unregisterReceiver(app);
        assertEquals("One", InterstitialHelperBase.currentItem.title);
        assertFalse(InterstitialHelperBase.awaitingCurrentItem);
    }
}
