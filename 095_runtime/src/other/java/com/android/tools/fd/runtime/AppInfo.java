/*
 * Public static, non-final fields hold app settings any code may reassign.
 */
package com.android.tools.fd.runtime;

public class AppInfo {

    public static long token = 0L;

    public static String applicationId = "com.example.almacenv1";
    /**
     * Null until assigned elsewhere.
     */
    public static String applicationClass = null;
    public static boolean usingApkSplits = false;
}
