/*
 * Fills the AdViewHelperBase contract with a rewarded ad that never shows or loads: canShow,
 * showInView and loadInto each return false, and getPriority returns zero.
 */
package com.mivorio.dev27966.app214596;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpRewarded extends AdViewHelperBase
{
    @Override
    protected final boolean canShow()
    {
        return false;
    }

    @Override
    protected final boolean showInView(Activity activity, View container)
    {
        return false;
    }

    @Override
    public final boolean loadInto(Activity activity, ViewGroup container, int resId)
    {
        return false;
    }

    @Override
    protected final int getPriority()
    {
        return 0;
    }
}
