/*
 * Holds static values for one app: its id, a null application class, a token, and a splits flag.
 */
package com.android.tools.fd.runtime;

public class AppInfo {
    public static String applicationId = "com.example.android.geoquiz";
    public static String applicationClass = null;

    public static long token = -1230879838530298896L;

    public static boolean usingApkSplits = false;
}
