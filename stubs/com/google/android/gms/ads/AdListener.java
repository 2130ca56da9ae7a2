// Stand-in for the Google Mobile Ads SDK's AdListener (com.google.android.gms:play-services-ads,
// which no registry here serves): the events an interstitial reports.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
