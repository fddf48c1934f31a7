package com.mivorio.dev677982.app721848;

/**
 * When InterstitialHelperBase runs the action it is shown with: before the ad, right after it is
 * shown, when it is dismissed, or when it is released.
 */
public class ActionTiming {
    /**
     * Callers pass and compare these as plain ints, so each value must stay distinct.
     */
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_DISMISS = 2;
    public static final int ON_RELEASE = 3;
}
