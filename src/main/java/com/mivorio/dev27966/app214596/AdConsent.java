package com.mivorio.dev27966.app214596;

import android.app.Activity;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The screens' way to the ads shown inside their layout: the view ad helpers, asked in order of
 * priority, fill the screen's ad container. No consent to personalized ads has been given, so
 * requests ask for non-personalized ones.
 */
public final class AdConsent {

    private static final List<AdViewHelperBase> VIEW_HELPERS = Arrays.asList(
            new NoOpBanner(), new NoOpNative(), new NoOpRewarded(), new NoOpVideo());
    /**
     * Weak references let the last screen and container be collected; refresh then does nothing.
     */
    private static WeakReference<Activity> lastActivity = new WeakReference<>(null);
    private static WeakReference<LinearLayout> lastContainer = new WeakReference<>(null);

    private AdConsent() {
    }

    public static boolean canShowPersonalizedAds() {
        return false;
    }

    /** Fills the container with the first view ad a helper can show. */
    public static void showBanner(Activity activity, LinearLayout container) {
        lastActivity = new WeakReference<>(activity);
        lastContainer = new WeakReference<>(container);
        // Sorted on every call, highest priority first; the fixed-size list can still be reordered
        // in place.
        VIEW_HELPERS.sort(Comparator.comparingInt(AdViewHelperBase::getPriority).reversed());
        for (AdViewHelperBase helper : VIEW_HELPERS) {
            // A helper that cannot show is skipped, and the first that loads ends the loop.
            if (helper.canShow() && helper.loadInto(activity, container, 0)) {
                return;
            }
        }
    }

    /** Loads the last screen's ad container again. */
    public static void refresh() {
        Activity activity = lastActivity.get();
        LinearLayout container = lastContainer.get();
        if (activity != null && container != null) {
            showBanner(activity, container);
        }
    }
}
