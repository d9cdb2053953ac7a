/*
 * Holds process-wide static settings: an application id, an optional application class name, a
 * numeric token and a split-APK flag.
 */
package com.android.tools.fd.runtime;

public class AppInfo {
    public static String applicationId;
    public static String applicationClass;
    public static long token;
    public static boolean usingApkSplits;

    static {
        // Class initialization assigns these fields before any code can read them.
        applicationId = "com.example.overlaphandwriteclient";
        applicationClass = null;
        token = -7779028259792438119L;
        usingApkSplits = false;
    }

    public AppInfo() {
    }
}
