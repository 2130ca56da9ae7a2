package com.mivorio.dev27966.app214596;

/**
 * The ad network an ad helper shows.
 */
public final class AdType {
    /**
     * The values a helper reports; NO_AD means no network.
     */
    public static final int NO_AD = 0;
    public static final int ADMOB = 1;

    private AdType() {
    }
}
