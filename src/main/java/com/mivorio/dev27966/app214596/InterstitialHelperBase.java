package com.mivorio.dev27966.app214596;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Loads and shows one network's full-screen ads. While one shows, playing audio is paused: the
 * helper asks AudioService to pause and keeps the item it paused, to resume it when the ad closes.
 */
public abstract class InterstitialHelperBase {

    private static final String TAG = "InterstitialHelperBase";

    protected Activity currentActivity;
    protected boolean audioServiceExists;
    protected boolean listeningForAudioPause;
    protected AudioItem pausedAudioItem;
    protected LocalBroadcastManager localBroadcastManager;

    /**
     * Records the item AudioService reports as paused only while listeningForAudioPause is set. A
     * pause the user makes outside an ad is therefore never kept for resuming.
     */
    private final BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (listeningForAudioPause
                    && AudioService.PlaybackState.Paused.name().equals(intent.getStringExtra(AudioService.EXTRA_STATE))) {
                pausedAudioItem = intent.getParcelableExtra(AudioService.EXTRA_AUDIO_ITEM);
            }
        }
    };

    protected abstract int getAdType();

    protected abstract boolean isEnabled();

    protected abstract void clearAd();

    protected abstract boolean isLoaded();

    protected abstract boolean loadAd(Activity activity);

    protected abstract boolean showAd(Activity activity);

    public String getNetworkName() {
        return "";
    }

    /** Starts loading an ad, if this network is enabled. */
    public boolean loadInterstitial(Activity activity) {
        // Short-circuits, so loadAd is never called for a disabled network.
        return isEnabled() && loadAd(activity);
    }

    /** Shows the loaded ad; false when none is loaded. */
    public boolean showInterstitial(Activity activity) {
        // Short-circuits, so showAd is never called without a loaded ad.
        return isLoaded() && showAd(activity);
    }

    void registerPauseReceiver() {
        localBroadcastManager.registerReceiver(pauseReceiver, new IntentFilter(AudioService.STATE_CHANGED));
    }

    void unregisterPauseReceiver() {
        // Tolerates a call made before any manager was set.
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(pauseReceiver);
        }
    }

    void onInterstitialClosed() {
        Log.i(TAG, getNetworkName() + " interstitial closed");
    }

    void onInterstitialFailed() {
        Log.w(TAG, getNetworkName() + " interstitial failed to load");
    }
}
