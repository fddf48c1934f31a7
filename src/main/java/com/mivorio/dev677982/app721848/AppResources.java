package com.mivorio.dev677982.app721848;

/**
 * The app's resources that the views and screens read through one place.
 */
public class AppResources {

    public static class Styleable {
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        public static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
