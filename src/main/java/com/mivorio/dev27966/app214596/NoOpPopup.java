/*
 * Implements InterstitialHelperBase with a popup that is never enabled, loaded or shown: every
 * boolean method returns false, clearAd is empty, and getAdType reports AdType.NO_AD.
 */
package com.mivorio.dev27966.app214596;

import android.app.Activity;

public final class NoOpPopup extends InterstitialHelperBase
{
    @Override
    protected final boolean loadAd(final Activity activity)
    {
        return false;
    }

    @Override
    protected final boolean isEnabled()
    {
        return false;
    }

    @Override
    protected final boolean showAd(final Activity activity)
    {
        return false;
    }

    @Override
    protected final int getAdType()
    {
        return AdType.NO_AD;
    }

    @Override
    protected final boolean isLoaded()
    {
        return false;
    }

    @Override
    protected final void clearAd()
    {
    }
}
