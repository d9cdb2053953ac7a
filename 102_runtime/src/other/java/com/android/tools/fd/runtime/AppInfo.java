package com.android.tools.fd.runtime;

/**
 * Holder class for things like package name, which are needed by some APIs to construct
 * correct component names
 */
public class AppInfo {
    /** Package identifier */
    public static String applicationId = "com.example.sampleuser.app69";

    /** Overridden application class, if any */
    public static String applicationClass = null;

    /** Instant Run token */
    public static long token = 6460617726288679673L;

    /** Whether we're using APK splits */
    public static boolean usingApkSplits = false;
}
