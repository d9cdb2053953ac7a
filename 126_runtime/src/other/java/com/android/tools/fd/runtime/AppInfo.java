/*
 * Holds static, non-final settings for one app (its id, application class name, a numeric token
 * and an APK-split flag), so any code can reassign them.
 */
package com.android.tools.fd.runtime;

public class AppInfo {

    @SuppressWarnings("WeakerAccess")
    public static String applicationId = "com.inducesmile.androidtabwithswipe";

    /**
     * Fully qualified class name, held as a plain string.
     */
    @SuppressWarnings("WeakerAccess")
    public static String applicationClass = "com.inducesmile.androidtabwithswipe.MyApplication";

    @SuppressWarnings("WeakerAccess")
    public static long token = -5030202452601472425L;

    @SuppressWarnings("WeakerAccess")
    public static boolean usingApkSplits = false;
}
