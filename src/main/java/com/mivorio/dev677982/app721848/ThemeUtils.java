package com.mivorio.dev677982.app721848;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from the theme of a context.
 */
public class ThemeUtils {

    /** The colour a theme attribute holds, or 0 when the theme does not set it. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // 0 is also transparent black, so an attribute set to exactly that cannot be told from an
        // unset one.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The resource id a theme attribute refers to, or 0 when the theme does not set it. */
    public static int getAttrResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // false keeps a reference unresolved. Its data then holds the referenced resource id.
        if (context.getTheme().resolveAttribute(attr, value, false)) {
            if (value.type == TypedValue.TYPE_REFERENCE) return value.data;
            return value.resourceId;
        }
        return 0;
    }

    /** The colour with the theme's disabled alpha, for controls whose mode is off. */
    public static int getDimmedColor(Context context, int color) {
        TypedValue value = new TypedValue();
        // Used when the theme has no float disabledAlpha.
        float alpha = 0.5f;
        if (context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
                && value.type == TypedValue.TYPE_FLOAT) {
            alpha = value.getFloat();
        }
        // Only the alpha is scaled: 0xFF at 0.5 gives round(127.5) = 128. Red, green and blue are
        // kept.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    /** The theme's primary text colour. */
    public static int getPrimaryColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /** A context that has the given theme laid over the context's own. */
    public static Context obtainTheme(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }
}
