package com.anfeng.pay;

/**
 * Stand-in for the AnFeng SDK, which is not to be had here: only the two members that
 * UpgradeManager reads. isDebugMode() reads the system property anfeng.debug.
 */
public class AnFengSDK {

    /** Set by the host: restart the app after a hot update instead of going on. */
    public static boolean isRestartApp = false;

    public static boolean isDebugMode() {
        return Boolean.getBoolean("anfeng.debug");
    }
}
