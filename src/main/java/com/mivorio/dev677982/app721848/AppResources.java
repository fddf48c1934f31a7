package com.mivorio.dev677982.app721848;

import android.content.Context;

/**
 * The app's name, which the screens read through one place.
 */
public class AppResources {

    /** The app's name, from the string id getAppNameId gave (the app label when it is 0). */
    public static String getAppName(Context context, int appNameId) {
        if (appNameId <= 0) appNameId = getAppNameId(context);
        return context.getString(appNameId);
    }

    /** The string id of the app's name: its label in the manifest. */
    public static int getAppNameId(Context context) {
        int id = context.getApplicationInfo().labelRes;
        // labelRes is 0 when the manifest label is a literal string rather than a resource, so
        // app_name is used instead.
        return id != 0 ? id : R.string.app_name;
    }
}
