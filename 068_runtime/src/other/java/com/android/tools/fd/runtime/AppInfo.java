/*
 * Holds the application id, application class name, a numeric token and a split-APK flag as public
 * static fields.
 */
package com.android.tools.fd.runtime;

public class AppInfo {

    public static String applicationId = "com.wsj.vibratedemo";

    public static String applicationClass = null;

    /**
     * Parsed from a decimal string when the class initializes; the value fits in a signed long.
     */
    public static long token = Long.parseLong("5651294782031765296");

    public static boolean usingApkSplits = Boolean.parseBoolean("false");
}
