package com.android.tools.fd.runtime;

/**
 * Contains various information used to control Fast Deploy mode.
 */
@SuppressWarnings("unused")
public class AppInfo {
    /** The application/package name */
    public static String applicationId = "packt.reactivestocks";
    /** If non null, the name of the application class */
    public static String applicationClass = null;
    /**
     * Keep the L suffix: this value lies far outside int range and must stay a long literal.
     */
    public static long token = -1592806060513855802L;
    /** Whether the app is installed as APK splits */
    public static boolean usingApkSplits = true;
}
