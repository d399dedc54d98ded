package com.sollavo.core.ui.ads;

import java.util.concurrent.TimeUnit;

/**
 * Plain stand-in for the ad service, which is not rebuilt here: it only gives the interval the
 * player keeps between two preroll requests, so the player code runs.
 */
public class AdsManager {
    /**
     * 5 minutes, so 300,000 ms must pass between two preroll requests.
     */
    private static final long AD_TIME_INTERVAL = TimeUnit.MINUTES.toMillis(5);

    public static long getAdTimeInterval() {
        return AD_TIME_INTERVAL;
    }
}
