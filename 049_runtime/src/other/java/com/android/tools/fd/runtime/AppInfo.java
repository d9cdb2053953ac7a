package com.android.tools.fd.runtime;

/**
 * State related to the application, such as name and contents.
 */
@SuppressWarnings("WeakerAccess")
public class AppInfo {

    /**
     * The application package name in the manifest, or null if unknown
     */
    public static String applicationId = "packt.reactivestocks";

    /**
     * The fully qualified application class. Will be null if not specified
     * in the manifest.
     */
    public static String applicationClass = null;

    /**
     * Not final, so callers read this value at run time rather than having it inlined, and any
     * code may reassign it.
     */
    public static long token = 4013133832522061589L;

    /**
     * Whether we're using APKs for install (as opposed to only hotswapping
     * .dex files)
     */
    public static boolean usingApkSplits = true;
}
