/*
 * Base for interstitial helpers: subclasses load and show an ad, while show() runs a caller's
 * action at the point getState() picks (before showing, after showing, on dismissal or on release)
 * and calls AdHelper.releaseInterstitial(). The pending action belongs to each instance and is
 * cleared once run. A static broadcast receiver, registered once for all instances, watches
 * playback state broadcasts. When awaitingCurrentItem is set and the state is Paused, it stores
 * the broadcast's current item in static fields.
 */
package com.mivorio.dev677982.app721848;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase
{
    boolean enabled = true;

    private static AudioServiceReceiver stateReceiver = null;

    protected abstract boolean isAvailable(Activity activity);
    protected abstract boolean isLoaded();
    protected void onDismissed() {}
    protected abstract void load();
    protected abstract boolean tryShow(Activity activity);

    static boolean adShown = false;
    static boolean awaitingCurrentItem = false;
    static AudioItem currentItem = null;

    /**
     * The action is stored first because every later path reads it from the field. With
     * BEFORE_SHOW it runs before tryShow. With ON_DISMISS or ON_RELEASE it stays pending for
     * dismissAndRelease or dismissIfHidden.
     */
    public final boolean show(Activity activity, Runnable action)
    {
        pendingAction = action;
        if (getState() == ActionTiming.BEFORE_SHOW)
        {
            runPendingAction();
            AdHelper.releaseInterstitial();
        }
        boolean success = tryShow(activity);
        // The action also runs when showing failed, so it is never lost
        if (!success || getState() == ActionTiming.AFTER_SHOW)
        {
            runPendingAction();
            AdHelper.releaseInterstitial();
        }
        return success;
    }

    abstract protected int getState();

    protected final void dismissAndRelease()
    {
        // Both ON_DISMISS and ON_RELEASE run the action here, and release happens whatever the
        // timing.
        if (getState() == ActionTiming.ON_DISMISS || getState() == ActionTiming.ON_RELEASE)
            runPendingAction();
        AdHelper.releaseInterstitial();
    }

    protected final void dismissIfHidden()
    {
        // Only ON_RELEASE runs the action on this path, so an ON_DISMISS action stays pending.
        if (getState() == ActionTiming.ON_RELEASE)
            runPendingAction();
        AdHelper.releaseInterstitial();
    }

    static Context appContext = null;

    static void registerReceiver(Context context)
    {

        // The null check stops a second registration, and unregisterReceiver resets the field so a
        // later call registers again.
        if (stateReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev677982.app721848.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            stateReceiver = new AudioServiceReceiver();
            MivorioActivity.registerAppReceiver(context, stateReceiver, filter);
        }
    }

    static void unregisterReceiver(Context context)
    {
        if (stateReceiver != null)
        {
            try
            {
                context.unregisterReceiver(stateReceiver);
            }
            catch (IllegalArgumentException ex)
            {
                // Unregistering a receiver the context does not hold throws
                // IllegalArgumentException. It is logged and the field is still cleared.
                ex.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent != null && "com.mivorio.dev677982.app721848.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateName = intent.getStringExtra("com.mivorio.dev677982.app721848.extra.STATE");

                // A missing or unrecognized state extra makes valueOf throw, so senders must use a
                // PlaybackState constant name.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    case Paused:
                        // Only the first Paused broadcast after the flag is set captures the item,
                        // because the flag is then cleared.
                        if (awaitingCurrentItem)
                        {
                            currentItem = intent.getParcelableExtra("com.mivorio.dev677982.app721848.extra.CURRENT_ITEM");
                            awaitingCurrentItem = false;
                        }
                        break;
                     default: break;
                }
            }
        }
    }

    private Runnable pendingAction = null;

    private void runPendingAction()
    {
        // Clearing after running turns later calls in the same show cycle into no-ops.
        if (pendingAction != null)
        {
            pendingAction.run();
            pendingAction = null;
        }
    }
}
