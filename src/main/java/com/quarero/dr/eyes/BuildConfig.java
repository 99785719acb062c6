package com.quarero.dr.eyes;

public final class BuildConfig {
    /**
     * True only in the car-launcher build, which has no SNS sharing.
     */
    public static final boolean HAS_LAUNCHER = false;
}
