package com.mivorio.dev677982.app721848;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toolbar;

/**
 * Base of the app's screens. It lays out the screen through the screen's own setContentView(),
 * makes the layout's toolbar (R.id.toolbar) the action bar, reports the toolbar's colours to the
 * screen once the screen is built, and shows Up only when a parent screen can be reached.
 */
public abstract class MivorioActivity extends Activity {

    /**
     * Null when the toolbar is disabled or the layout has no R.id.toolbar; every use checks for
     * that.
     */
    private Toolbar toolbar;

    /**
     * Finds out whether one of a screen's parent screens is part of this app.
     */
    public static class ParentChecker {

        /**
         * True when a class named in the activity's getParentClassNamesArray() is an activity
         * declared by this app. The flavour names the look the caller wants its parent in; every
         * screen of this app has the one look, so any declared parent counts.
         */
        public boolean check(Activity activity, String flavour) {
            // Only this base class gives parent names, so any other activity has no parent here.
            if (!(activity instanceof MivorioActivity)) return false;
            String[] names = ((MivorioActivity)activity).getParentClassNamesArray();
            if (names == null) return false;
            PackageManager pm = activity.getPackageManager();
            for (String name : names) {
                if (name == null || name.length() == 0) continue;
                try {
                    // Throws NameNotFoundException for a class this app does not declare. The name
                    // must be a full class name, because the package comes from the activity.
                    pm.getActivityInfo(new ComponentName(activity, name), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not a screen of this app; try the next name.
                }
            }
            return false;
        }
    }

    /** Lays out the screen; called first thing in onCreate. */
    protected abstract void setContentView();

    /**
     * Returning false skips the toolbar setup and leaves toolbar null, so onToolbarSwatchReady is
     * never called.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Up shows only for a screen that overrides this to return true.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Empty by default, so ParentChecker finds no parent for a screen that does not override this.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** True when the screen colours the window itself; the base then leaves it alone. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called once the screen is built with the toolbar's background colour (-1 when it has none)
     * and its title text colour.
     */
    protected void onToolbarSwatchReady(int swatch, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById below, or there is no toolbar to find.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar)findViewById(R.id.toolbar);
            if (toolbar != null) {
                // Activity.setActionBar throws IllegalStateException when the window already has
                // an action bar from its theme.
                setActionBar(toolbar);
                ActionBar actionBar = getActionBar();
                if (actionBar != null) {
                    boolean up = isParentReachable();
                    // Both are set together, so the Up arrow is shown and the home button is
                    // tappable.
                    actionBar.setDisplayHomeAsUpEnabled(up);
                    actionBar.setHomeButtonEnabled(up);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's own views (music controls etc.) exist only after its onCreate.
        if (toolbar != null) {
            // -1 is also opaque white as ARGB, so a white toolbar reports the same value as one
            // with no colour.
            int swatch = -1;
            android.graphics.drawable.Drawable background = toolbar.getBackground();
            // Gradients, images and other drawables give no colour.
            if (background instanceof android.graphics.drawable.ColorDrawable) {
                swatch = ((android.graphics.drawable.ColorDrawable)background).getColor();
            }
            // When toolbar_theme is 0 (unset), the activity's own theme gives the title colour.
            int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            Context themed = toolbarTheme != 0 ? ThemeUtils.obtainTheme(this, toolbarTheme) : this;
            onToolbarSwatchReady(swatch, ThemeUtils.getPrimaryColor(themed));
        }
    }

    /**
     * Registers a receiver for this app's own broadcasts, as AudioCacheService does: from Android
     * 13 RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out. Older versions take no flag.
     */
    static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(receiver, filter);
    }

    public void setToolbarTitle(int titleId) {
        // Sets both the activity title, which getActivityTitleForAnalytics reads, and the
        // toolbar's.
        setTitle(titleId);
        if (toolbar != null) {
            toolbar.setTitle(titleId);
        }
    }

    /**
     * The screens' form of onCreateOptionsMenu: the screen inflates its own items first. The flag
     * asks for the base's common items; this app's base has none.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** What a screen keeps across a configuration change; none by default. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
