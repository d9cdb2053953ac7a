package com.android.tools.fd.runtime;

/**
 * Set of values provided dynamically (such as during a build)
 */
@SuppressWarnings("unused")
public class AppInfo {
    /** Application id */
    public static String applicationId = "ru.ds_release.database";

    /** Application class name, or null if none is set */
    public static String applicationClass = null;

    /** Token identifying this build of the app */
    public static long token = -2115079107561117596L;

    /** Whether the app is installed as APK splits */
    public static boolean usingApkSplits = false;
}
