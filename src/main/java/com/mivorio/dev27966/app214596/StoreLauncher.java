package com.mivorio.dev27966.app214596;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Opens store links: the store's own app where one is installed, otherwise the web page.
 */
public final class StoreLauncher {

    private static final String DETAILS = "details?id=";

    private StoreLauncher() {
    }

    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    // Amazon's app links name the package; "" when the sublink names none.
    public static String resolveAmazonId(String sublink) {
        // "details?id=com.example.app" becomes "android?p=com.example.app".
        return sublink.startsWith(DETAILS) ? "android?p=" + sublink.substring(DETAILS.length()) : "";
    }

    // Huawei devices ship without Google Play and open store links in AppGallery.
    public static boolean isAlternateStore() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static String resolveStoreLink(Context context, String sublink) {
        // Same prefix test, but a sublink without it gives null rather than "", so callers must
        // check for null.
        return sublink.startsWith(DETAILS) ? "appmarket://" + sublink : null;
    }

    /**
     * appUri is tried first; only when no activity handles it does webUrl open. A failure on
     * webUrl is not caught.
     */
    public static void openLink(Context context, String appUri, String webUrl) {
        try {
            context.startActivity(viewIntent(appUri));
        } catch (ActivityNotFoundException e) {
            context.startActivity(viewIntent(webUrl));
        }
    }

    private static Intent viewIntent(String uri) {
        // NEW_TASK lets this start from a context that is not an activity.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
