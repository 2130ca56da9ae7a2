package com.mivorio.dev27966.app214596;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

import java.util.Arrays;
import java.util.List;

/**
 * The base of the playlist screens: it sets the screen's layout and toolbar, offers Up to the
 * screen's parent, tints the screen from the toolbar's colour and runs the interstitial ads,
 * which load once the screen has settled and show when the user leaves it.
 */
public abstract class MivorioActivity extends Activity {

    /** How long after the screen starts the ads may load. */
    private static final long AD_DELAY_MILLIS = 2000;

    /**
     * Main looper, so the delayed ad load runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks in onPause finds what onResume posted.
     */
    private final Runnable delayedAdLoad = this::onDelayedAdLoad;
    private List<InterstitialHelperBase> interstitialHelpers;
    private ServiceConnection cacheConnection;
    private BroadcastReceiver cacheReceiver;

    /**
     * Decides whether a screen offers Up: with the "material" navigation style a screen that the
     * launcher lists and whose manifest names a parent shows the Up arrow in its toolbar.
     */
    public static class ParentChecker {
        public boolean isReachable(MivorioActivity activity, String style) {
            // All three must hold: the material style, a parent named in the manifest, and this
            // class among the launcher's entries.
            return "material".equals(style) && activity.getParentActivityIntent() != null
                    && Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    /** A detail screen goes back where it came from on Up rather than to its parent. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** Whether the screen colours the window itself; otherwise the base tints the status bar. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** The class names of the screens the launcher lists. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /** Called once the screen's colours are known: the toolbar's colour and its text colour (-1: none). */
    protected void onToolbarSwatchReady(int backColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setActionBar((Toolbar) findViewById(R.id.toolbar));
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedValue color = new TypedValue();
        // Resolving references puts the colour itself in data. Without the attribute in the theme,
        // neither the status bar nor the callback is touched.
        if (getTheme().resolveAttribute(R.attr.colorPrimary, color, true)) {
            if (!getHandleCustomWindowColor()) {
                getWindow().setStatusBarColor(color.data);
            }
            onToolbarSwatchReady(color.data, -1);
        }
    }

    public void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Shows the menu the screen inflated when visible is true. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean visible) {
        // False hides the menu even when the framework would show it.
        return super.onCreateOptionsMenu(menu) && visible;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // The ad is asked to show before the screen finishes or navigates.
            showInterstitial();
            if (!isDetailActivity()) {
                // CLEAR_TOP returns to an existing parent instance and closes the screens above
                // it, instead of stacking a new parent.
                startActivity(getParentActivityIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        showInterstitial();
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (interstitialHelpers == null) {
            // Ads load at most once per screen instance, because the list is set by the first
            // load. Leaving within the delay cancels the pending load in onPause, and the next
            // resume posts it again.
            handler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
        }
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    /** Ads may load now: the interstitial of the first enabled network starts loading. */
    public void onDelayedAdLoad() {
        // List order is priority: the loop stops at the first network that starts loading.
        interstitialHelpers = Arrays.asList(new AdMobInterstitialHelper(getString(R.string.admob_interstitial_unit_id)),
                new NoOpInterstitial(), new NoOpFullscreen(), new NoOpPopup());
        for (InterstitialHelperBase helper : interstitialHelpers) {
            if (helper.loadInterstitial(this)) {
                return;
            }
        }
    }

    private void showInterstitial() {
        // Does nothing before the delayed load has run. Otherwise it shows only the first network
        // with a loaded ad.
        if (interstitialHelpers != null) {
            for (InterstitialHelperBase helper : interstitialHelpers) {
                if (helper.showInterstitial(this)) {
                    return;
                }
            }
        }
    }

    /**
     * Binds the offline cache with the screen's connection, and has the receiver hear its
     * downloads, deletes, errors and loads; status changes are left out, as the screens make them.
     */
    protected void bindCache(ServiceConnection connection, BroadcastReceiver receiver) {
        // A second call while bound is ignored, and its connection and receiver are never used.
        if (cacheConnection == null) {
            cacheConnection = connection;
            cacheReceiver = receiver;
            bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
            IntentFilter filter = new IntentFilter();
            for (String event : new String[]{"DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "LOADED"}) {
                filter.addAction("com.mivorio.dev27966.app214596.AudioCache.broadcast." + event);
            }
            // LocalBroadcastManager matches only when every category of the intent is in the
            // filter, so broadcasts carrying CATEGORY_DEFAULT need it here.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        }
    }

    protected void unbindCache() {
        if (cacheConnection != null) {
            // Releases the pair that bindCache kept, then clears it so the screen can bind again.
            unbindService(cacheConnection);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheReceiver);
            cacheConnection = null;
            cacheReceiver = null;
        }
    }

    /** What the screen keeps across a configuration change. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Final, so screens keep their state through onRetainCustomNonConfigurationInstance.
        return onRetainCustomNonConfigurationInstance();
    }
}
