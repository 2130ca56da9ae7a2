/*
 * Loads and shows Google Mobile Ads interstitials for one ad unit through the load, show and clear
 * hooks of InterstitialHelperBase. loadAd builds a request with test devices, and with a
 * non-personalized flag when consent is missing. It then creates a fresh InterstitialAd whose
 * listener drops the ad on close or failure and reports back to the base class. Once an ad is
 * loaded, showAd asks AudioService to pause playback and listens for that pause, and the close
 * callback later restarts any paused item. The audio fields of the base class are shared between
 * showAd and that listener, and showAd does nothing until a loadAd has finished.
 */
package com.mivorio.dev27966.app214596;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Arrays;
import java.util.List;

/**
 * Subclass to display AdMob interstitials.
 */
public final class AdMobInterstitialHelper extends InterstitialHelperBase
{
    /**
     * Current ad object; it is null before the first load and after a close, a failed load or
     * clearAd, so the next loadAd builds a new one.
     */
    InterstitialAd interstitialAd;

    String adUnitId;

    public AdMobInterstitialHelper(final String unitId)
    {
        super();

        adUnitId = unitId;
    }

    ///////////
    //  INSTANCE METHODS
    ///////////

    @Override
    protected final int getAdType()
    {
        return AdType.ADMOB;
    }

    @Override
    protected final boolean isEnabled()
    {
        // networks without an explicit flag are treated as enabled
        Boolean enabled = AdConfig.getInstance().adNetworkEnabled.get("admob");

        if (enabled == null)
        {
            return true;
        }

        return enabled;
    }

    @Override
    protected final void clearAd()
    {
        if (interstitialAd != null)
        {
            // Only the reference is dropped, so isLoaded turns false and the next loadAd starts a
            // new request.
            interstitialAd = null;
        }
    }

    @Override
    protected final boolean isLoaded()
    {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    @Override
    protected final boolean loadAd(final Activity activity)
    {
        // The method returns true whether or not a request was started, including when activity is
        // null or the network is disabled.
        if (activity != null && isEnabled())
        {
            // A request already in flight is left alone; otherwise, even an ad that has already
            // loaded is replaced by a new InterstitialAd and request.
            if (interstitialAd == null || !interstitialAd.isLoading())
            {
                AdRequest.Builder request = new AdRequest.Builder();
                request.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");

                request = addTestDevices(request, Arrays.asList("C3A07D917FB812C0D983BB0E8D5D9AF5", "54ECB63777CA3A9837821C6F65597541",
                        "390628E1FDFD79E35567637E2603A8EB", "EED192D773A9B7436C3A9A743587FA4D",
                        "622AA3C27ADCC76B9ABFE62D22F8D4EF", "2286CDC2A13EC017EDC99FCD411F0C92",
                        "40B1500D2CDD19C0520EF1919AB29C70", "E43A84FAA5F4D1437B4F711DB66BCD5E",
                        "C59B8D0CED3705D8942A7832FB2A3C28"));

                String blacklist = "";

                if (!blacklist.isEmpty())
                {
                    request = addTestDevices(request, Arrays.asList(blacklist.split("\\s*,\\s*")));
                }

                // Without consent for personalized ads, the "npa" extra set to "1" on the AdMob
                // adapter asks for non-personalized ads.
                if (!AdConsent.canShowPersonalizedAds())
                {
                    Bundle extras = new Bundle();
                    extras.putString("npa", "1");
                    request.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                }

                final AdRequest adRequest = request.build();

                // The application context keeps the ad object from holding on to the activity that
                // started the load.
                interstitialAd = new InterstitialAd(activity.getApplicationContext());
                interstitialAd.setAdUnitId(adUnitId);
                interstitialAd.setAdListener(new AdListener()
                {
                    @Override
                    public void onAdClosed()
                    {
                        // Dropping the shown ad makes isLoaded false, so another loadAd is needed
                        // before the next show.
                        interstitialAd = null;

                        // resume audio that was paused while the interstitial was showing
                        Context context = currentActivity;

                        // When showAd found no audio service it already unregistered the receiver,
                        // so nothing is resumed here.
                        if (context != null && audioServiceExists)
                        {
                            unregisterPauseReceiver();

                            // A recorded paused item is sent back to AudioService to play and is
                            // then cleared; with none, only the listening flag is reset.
                            if (pausedAudioItem != null)
                            {
                                Intent playIntent = new Intent("com.mivorio.dev27966.app214596.audio.action.PLAY_IF_PAUSED", null, context,
                                        AudioService.class);
                                playIntent.putExtra("com.mivorio.dev27966.app214596.extra.AUDIO_ITEM", pausedAudioItem);
                                context.startService(playIntent);
                                pausedAudioItem = null;
                            }
                            else
                            {
                                listeningForAudioPause = false;
                            }
                        }

                        currentActivity = null;

                        AdMobInterstitialHelper.this.onInterstitialClosed();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode)
                    {
                        // After a failed load there is no ad, so isLoaded stays false until a
                        // later loadAd succeeds.
                        interstitialAd = null;

                        AdMobInterstitialHelper.this.onInterstitialFailed();
                    }

                    @Override
                    public void onAdLoaded()
                    {
                    }

                    @Override
                    public void onAdOpened()
                    {
                    }
                });

                interstitialAd.loadAd(adRequest);
            }
        }

        return true;
    }

    @Override
    protected final boolean showAd(final Activity activity)
    {
        if (isEnabled())
        {
            new StringBuilder("showInterstitial - AdMob unitID").append(adUnitId);

            // A show needs a finished load; otherwise the method falls through and returns false.
            if (interstitialAd != null && interstitialAd.isLoaded())
            {
                localBroadcastManager = LocalBroadcastManager.getInstance(activity);

                // set current activity for closing/restoring audio intent, and also hook the broadcast for pause
                currentActivity = activity;
                // The receiver is registered before the pause request is sent, so a pause
                // broadcast sent in reply is not missed.
                registerPauseReceiver();
                listeningForAudioPause = true;

                Intent pauseIntent = new Intent("com.mivorio.dev27966.app214596.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class);
                // startService returns null when no matching service is found, which marks the
                // audio service as absent.
                audioServiceExists = activity.startService(pauseIntent) != null;

                new StringBuilder("Audio service exists: ").append(audioServiceExists);

                // With no service nothing will be paused, so the activity and receiver set up
                // above are released, but the ad is still shown.
                if (!audioServiceExists)
                {
                    Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");

                    currentActivity = null;
                    listeningForAudioPause = false;
                    unregisterPauseReceiver();
                }

                interstitialAd.show();

                return true;
            }
        }

        return false;
    }

    ///////////
    //  HELPER METHODS
    ///////////

    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> deviceIds)
    {
        // A null builder is returned unchanged and an empty list adds nothing; deviceIds itself
        // must not be null.
        if (builder != null && !deviceIds.isEmpty())
        {
            for (int i = 0; i < deviceIds.size(); i++)
            {
                builder.addTestDevice(deviceIds.get(i));
            }
        }

        return builder;
    }

    @Override
    public final String getNetworkName()
    {
        // Same key as the adNetworkEnabled lookup in isEnabled.
        return "admob";
    }
}
