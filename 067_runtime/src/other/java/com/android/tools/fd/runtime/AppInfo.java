package com.android.tools.fd.runtime;

/**
 * Four public static settings, assigned once at class load and writable afterward by any code.
 */
public class AppInfo {
    public static String applicationId;
    public static String applicationClass;
    public static long token;
    public static boolean usingApkSplits;
    static {
        applicationId = "com.lpoo.slash";
        // Null here, so readers must check before use.
        applicationClass = null;
        token = 5619262631322026344L;
        usingApkSplits = false;
    }
}
