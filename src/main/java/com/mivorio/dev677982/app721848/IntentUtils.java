package com.mivorio.dev677982.app721848;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the email and store intents; the store this build is published in decides which link
 * the market part opens.
 */
public class IntentUtils {
    static final String STORE_PLAY = "play";
    static final String STORE_AMAZON = "amazon";
    static final String STORE_OTHER = "other";

    /**
     * Decides which store the market links go to; the default is Play.
     */
    static String store = STORE_PLAY;

    static boolean isAmazonStore() {
        return STORE_AMAZON.equals(store);
    }

    static boolean isOtherStore() {
        return STORE_OTHER.equals(store);
    }

    /** The app id of a "details?id=" store link, or "" for any other link. */
    private static String appId(String sublink) {
        // Example: "details?id=com.x.y&hl=en" gives "com.x.y", and "search?q=x" gives "".
        if (!sublink.startsWith("details?id="))
            return "";
        String id = sublink.substring("details?id=".length());
        int end = id.indexOf('&');
        return end < 0 ? id : id.substring(0, end);
    }

    static String toAmazonAppPath(String sublink) {
        String id = appId(sublink);
        // "" when the link names no app.
        return id.length() > 0 ? "android?p=" + id : "";
    }

    static String getOtherStoreUrl(Context ctx, String sublink) {
        String id = appId(sublink);
        // null, not "", when the link names no app. The other_store_url string must take the id as
        // a format argument.
        return id.length() > 0 ? ctx.getString(R.string.other_store_url, id) : null;
    }

    /** Opens url, or fallbackUrl when nothing on the device handles url. */
    static void openUrl(Context ctx, String url, String fallbackUrl) {
        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // The fallback is not wrapped: if nothing handles it either, ActivityNotFoundException
            // reaches the caller.
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)));
        }
    }

    static void sendEmail(Context ctx, String address, String subject, String text) {
        // SENDTO with a mailto URI limits the choice to email apps; the address also goes in
        // EXTRA_EMAIL.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        ctx.startActivity(intent);
    }
}
