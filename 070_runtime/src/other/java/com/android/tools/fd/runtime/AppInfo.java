/*
 * Holds public static settings values, set at declaration, with no methods or logic.
 */
package com.android.tools.fd.runtime;

public class AppInfo {
    public static String applicationId = "com.example.sampledev.colorapp";
    public static String applicationClass = null;
    public static long token = -1309238956878250075L;
    public static boolean usingApkSplits = true;
}
