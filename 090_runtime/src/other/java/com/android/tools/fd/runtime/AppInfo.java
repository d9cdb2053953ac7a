/*
 * Holds application settings in public, non-final static fields, so any code can read or overwrite
 * them.
 */
package com.android.tools.fd.runtime;

public class AppInfo {
    public static String applicationId = "com.example.demolunarlanderplus";

    public static String applicationClass = null;

    public static long token = 9085225495523874649L;

    public static boolean usingApkSplits = true;
}
