/*
 * Exposes two public, mutable static fields that any code in the process can read or reassign.
 */
package com.android.tools.ir.server;

@SuppressWarnings("all")
public class AppInfo {
    @SuppressWarnings("WeakerAccess")
    public static String applicationId = "com.example.sample.ejemplo2";
    /**
     * Starts at zero; the field is not final, so it can be reassigned later.
     */
    @SuppressWarnings("WeakerAccess")
    public static long token = 0L;
}
