package com.mivorio.dev27966.app214596;

import java.util.HashMap;
import java.util.Map;

/**
 * Which ad networks may show ads, by network name; a network without an entry is enabled.
 */
public final class AdConfig {

    /**
     * Created eagerly when the class loads, so every caller shares this one map.
     */
    private static final AdConfig INSTANCE = new AdConfig();

    public final Map<String, Boolean> adNetworkEnabled = new HashMap<>();

    private AdConfig() {
    }

    public static AdConfig getInstance() {
        return INSTANCE;
    }
}
