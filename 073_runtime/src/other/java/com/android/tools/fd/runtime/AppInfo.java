package com.android.tools.fd.runtime;

/**
 * Static values describing this build; the static block sets token and usingApkSplits when the
 * class first loads.
 */
public class AppInfo {
    /** Package name of the application. */
    @SuppressWarnings("FieldCanBeLocal")
    public static String applicationId = "com.example.demolunarlander";

    /** Fully qualified name of the Application class, if any. */
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    public static String applicationClass = null;

    /** Build token */
    public static long token;

    /** Whether the app was built using apk splits */
    public static boolean usingApkSplits;

    static {
        token = 3097543605352752473L;
        usingApkSplits = true;
    }
}
