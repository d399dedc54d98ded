package com.sollavo.v2.auto.utils;

import android.os.Bundle;

/**
 * Android Auto helpers: the media session extras a car reads and the car app's package.
 */
public class CarHelper {
    private static final String AUTO_APP_PACKAGE_NAME = "com.google.android.projection.gearhead";

    /**
     * These extras keys are read by the car. A key set to true keeps that button's place free even
     * while its action is unavailable.
     */
    private static final String SLOT_RESERVATION_QUEUE =
            "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_QUEUE";
    private static final String SLOT_RESERVATION_SKIP_TO_NEXT =
            "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT";
    private static final String SLOT_RESERVATION_SKIP_TO_PREV =
            "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS";

    /**
     * Asks the car to keep the queue and skip buttons' places even while those actions are off.
     */
    public static void setSlotReservationFlags(Bundle extras, boolean reserveQueueSlot, boolean reserveSkipToNextSlot, boolean reserveSkipToPrevSlot) {
        setFlag(extras, SLOT_RESERVATION_QUEUE, reserveQueueSlot);
        setFlag(extras, SLOT_RESERVATION_SKIP_TO_NEXT, reserveSkipToNextSlot);
        setFlag(extras, SLOT_RESERVATION_SKIP_TO_PREV, reserveSkipToPrevSlot);
    }

    /**
     * For an unreserved slot the key is removed rather than stored as false, so the extras hold no
     * entry at all for it.
     */
    private static void setFlag(Bundle extras, String key, boolean reserve) {
        if (reserve) {
            extras.putBoolean(key, true);
        } else {
            extras.remove(key);
        }
    }

    /**
     * An exact match is required. A null name gives false.
     */
    public static boolean isValidCarPackage(String packageName) {
        return AUTO_APP_PACKAGE_NAME.equals(packageName);
    }
}
