package com.mivorio.dev27966.app214596;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows one network's ads inside the screen's layout: banners, native ads, rewarded and video ads.
 */
public abstract class AdViewHelperBase {

    /**
     * Checked before loadInto; false skips this helper, and the next in priority order is asked.
     */
    protected abstract boolean canShow();

    protected abstract boolean showInView(Activity activity, View container);

    /** Loads an ad into the container; resId names the ad's layout. */
    public abstract boolean loadInto(Activity activity, ViewGroup container, int resId);

    /** Helpers with a higher priority are asked first. */
    protected abstract int getPriority();
}
