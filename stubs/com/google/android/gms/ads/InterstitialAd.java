// Stand-in for the Google Mobile Ads SDK's InterstitialAd (com.google.android.gms:play-services-ads,
// which no registry here serves). No network: a load succeeds at once and reports loaded; show
// reports opened, and closed when a person would have closed the ad, five seconds later.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    static final long SHOWN_MILLIS = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener = new AdListener() {
    };
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Reports at once, unlike the SDK, which loads asynchronously.
     */
    public void loadAd(AdRequest request) {
        loaded = adUnitId != null;
        if (loaded) {
            listener.onAdLoaded();
        } else {
            listener.onAdFailedToLoad(1);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLoading() {
        return false;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            handler.post(listener::onAdOpened);
            handler.postDelayed(listener::onAdClosed, SHOWN_MILLIS);
        }
    }
}
