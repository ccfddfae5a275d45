package com.ixlerel.dev5820.app645061;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Store links: which store the device uses, and opening a link in the store's app or, failing
 * that, in whatever takes the web link.
 */
final class MarketUtils {

    private MarketUtils() {
    }

    static boolean isAmazonDevice() {
        // Compared without regard to case.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The Amazon form of a Google Play sub-link, such as "android?p=com.example" for
     * "details?id=com.example", or "" when the link has none.
     */
    static String toAmazonLink(String playLink) {
        if (playLink.startsWith("details?id=")) {
            return "android?p=" + playLink.substring("details?id=".length());
        }
        if (playLink.startsWith("search?q=")) {
            // For example, "search?q=jazz" becomes "android?s=jazz". The query is carried over
            // unchanged.
            return "android?s=" + playLink.substring("search?q=".length());
        }
        // Any other link, the empty one included, gives "" rather than null, so callers test its
        // length.
        return "";
    }

    /**
     * This build is published on Google Play (and Amazon's store, told apart by the device), so no
     * other store is in use.
     */
    static boolean isOtherStore() {
        return false;
    }

    /**
     * The link of the other store for a Google Play sub-link, or null when there is none: no other
     * store is in use (see {@link #isOtherStore()}).
     */
    static String getStoreLink(Context context, String playLink) {
        return null;
    }

    /**
     * Opens the app link, or the web link when no app can take the first.
     */
    static void openLink(Context context, String appLink, String webLink) {
        try {
            // Only ActivityNotFoundException falls back to the web link; any other failure
            // propagates from here.
            startView(context, appLink);
        } catch (ActivityNotFoundException e) {
            try {
                startView(context, webLink);
            } catch (ActivityNotFoundException e2) {
                // Neither link could be opened, so the user gets a short toast instead of a crash.
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void startView(Context context, String link) {
        // Uri.parse does not validate the link. A malformed one shows up only as no activity to
        // take it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Outside an activity, such as from a service or the application context, starting an
        // activity needs FLAG_ACTIVITY_NEW_TASK, or the platform refuses it.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
