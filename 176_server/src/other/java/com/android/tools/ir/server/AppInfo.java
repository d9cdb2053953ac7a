package com.android.tools.ir.server;

/**
 * Holds app identity in static fields, read without creating an instance.
 */
public class AppInfo {
    public static String applicationId = "org.pulpdust.lesserpad";
    // Instant Run connection token
    public static long token = 0L;
}
