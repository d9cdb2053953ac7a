package com.android.tools.fd.runtime;

/**
 * Collection of information about the running app, captured statically.
 */
public class AppInfo {
    /**
     * Public mutable statics, shared process-wide; any assignment changes every reader's view.
     */
    public static String applicationId = "com.sampledev.dinamiklistview";
    public static String applicationClass = null;
    public static long token = 0L;
    public static boolean usingApkSplits = false;
}
