package com.mivorio.dev27966.app214596;

import android.content.Context;

/**
 * The app's name as shared text shows it: getAppId gives the key of the app's label, getLabel the
 * label for a key.
 */
public final class AppLabels {

    private AppLabels() {
    }

    public static int getAppId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int appId) {
        // A label resource id of 0 means the label is literal text, so the package manager's label
        // is loaded instead.
        return appId > 0 ? context.getString(appId) : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
