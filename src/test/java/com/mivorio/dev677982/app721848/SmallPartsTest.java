/*
 * Tests small helpers one at a time under Robolectric, each against one plain activity. The email
 * and store helpers start activities whose data the test reads back from that activity's shadow.
 * The store link test swaps one string resource through a wrapping context. The panel, tint and
 * saved-state tests build views from attribute sets and read private fields by reflection. The
 * store mode is a static field, so it is restored after every test.
 */
package com.mivorio.dev677982.app721848;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SmallPartsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Activities started through this activity or a wrapper around it are recorded on its shadow,
     * which marketOpens reads.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @After
    public void resetStore() {
        // IntentUtils.store is static, and tests set it to Amazon or other, so it is reset after
        // each one or later tests would follow the wrong store.
        IntentUtils.store = IntentUtils.STORE_PLAY;
    }

    @Test
    public void emailStartsWithItsStrings() {
        new Email25642().runIntent(activity);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        // The address is the scheme-specific part of the SENDTO data URI.
        assertEquals(app.getString(R.string.Email25642_address), intent.getData().getSchemeSpecificPart());
        assertEquals(app.getString(R.string.Email25642_subject), intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app.getString(R.string.Email25642_text), intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The app's context with another store sublink in its resources. */
    private Context withSublink(final String sublink) {
        final Resources res = app.getResources();
        // Only the sublink string is replaced, and every other id falls through to the real
        // resources.
        final Resources changed = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Market205265_sublink ? sublink : res.getString(id);
            }
        };
        return new ContextWrapper(activity) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return changed;
            }
        };
    }

    private String marketOpens(String sublink) {
        new Market205265().runIntent(withSublink(sublink));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Null means the helper started no activity.
        return intent == null ? null : intent.getDataString();
    }

    @Test
    public void marketOpensTheStoreLinkBuiltFromItsSublink() {
        String sublink = app.getString(R.string.Market205265_sublink);
        assertEquals("market://" + sublink, marketOpens(sublink));

        // Nothing handles the market scheme: the web address is opened instead.
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        for (String url : new String[] { "http://play.google.com/store/apps/details?id=a.b", "https://play.google.com/store/apps/dev?id=7", "http://play.google.com/store/search?q=a" })
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
        assertEquals("http://play.google.com/store/apps/details?id=a.b", marketOpens("details?id=a.b"));
        assertEquals("https://play.google.com/store/apps/dev?id=7", marketOpens("dev?id=7"));
        assertEquals("http://play.google.com/store/search?q=a", marketOpens("search?q=a"));
    }

    @Test
    public void marketFollowsTheAmazonAndOtherStores() {
        IntentUtils.store = IntentUtils.STORE_AMAZON;
        // For Amazon the details link keeps only the id, and hl=en is dropped, while a developer
        // link starts nothing.
        assertEquals("amzn://apps/android?p=a.b", marketOpens("details?id=a.b&hl=en"));
        assertNull(marketOpens("dev?id=7"));
        // The toast is posted to the main looper, so it is shown only after idling.
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

        IntentUtils.store = IntentUtils.STORE_OTHER;
        // The other-store URL is the formatted other_store_url string with the id a.b. A developer
        // link has no equivalent there either.
        assertEquals(app.getString(R.string.other_store_url, "a.b"), marketOpens("details?id=a.b"));
        assertNull(marketOpens("dev?id=7"));
    }

    @Test
    public void slidingPanelTakesItsDurationAndHidesWhenTheFadeEnds() {
        SlidingPanel unset = new SlidingPanel(app, Robolectric.buildAttributeSet().build());
        // Without the duration attribute the fade lasts 300 ms.
        assertEquals(300, ((Animation) ReflectionHelpers.getField(unset, "animation")).getDuration());

        SlidingPanel panel = new SlidingPanel(app, Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build());
        Animation fade = ReflectionHelpers.getField(panel, "animation");
        assertEquals(500, fade.getDuration());
        Transformation t = new Transformation();
        fade.setStartTime(0);
        fade.getTransformation(0, t);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The fade starts at 0 and lasts 500 ms, so time 501 is past its end and the end handling
        // hides the panel.
        fade.getTransformation(501, t);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void slidingPanelSavedStateSurvivesAParcel() {
        Parcel parcel = Parcel.obtain();
        // SavedState reads the parent state first and then one int, so the parcel is written in
        // that order and rewound before reading.
        new View.BaseSavedState(View.BaseSavedState.EMPTY_STATE).writeToParcel(parcel, 0);
        parcel.writeInt(42);
        parcel.setDataPosition(0);
        SlidingPanel.SavedState state = SlidingPanel.SavedState.CREATOR.createFromParcel(parcel);
        assertEquals(42, state.value);

        Parcel copy = Parcel.obtain();
        state.writeToParcel(copy, 0);
        copy.setDataPosition(0);
        assertEquals(42, SlidingPanel.SavedState.CREATOR.createFromParcel(copy).value);
    }

    private static int tintOf(TintableImageView view) {
        // The color filter's color is read through reflection, since the test calls getColor by
        // name.
        return ReflectionHelpers.callInstanceMethod(view.getColorFilter(), "getColor");
    }

    @Test
    public void tintableImageViewTintsFromItsAttributeAndFollowsState() {
        TintableImageView plain = new TintableImageView(app, Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff0000").build());
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), plain.getColorFilter());

        // A color state list resource gives a tint that depends on the view's state.
        TintableImageView stateful = new TintableImageView(app, Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "@android:color/primary_text_light").build());
        stateful.setImageDrawable(new ColorDrawable(Color.WHITE));
        int enabled = tintOf(stateful);
        stateful.setEnabled(false);
        int disabled = tintOf(stateful);
        // Enabled must take the list's state_enabled color and disabled its default color for an
        // empty state set.
        assertEquals(app.getColorStateList(android.R.color.primary_text_light).getColorForState(new int[] { android.R.attr.state_enabled }, 0), enabled);
        assertEquals(app.getColorStateList(android.R.color.primary_text_light).getColorForState(new int[0], 0), disabled);
    }

    @Test
    public void glideStartsWithTheAppsConfigurationAndDecodesAsArgb8888() {
        // The private decodeFormat field of the app's Glide instance must hold PREFER_ARGB_8888.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(Glide.get(app), "decodeFormat"));
    }
}
