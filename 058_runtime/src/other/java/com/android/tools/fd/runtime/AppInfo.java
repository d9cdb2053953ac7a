/*
 * Exposes the app's id, application class, token and split flag as public static fields.
 */
package com.android.tools.fd.runtime;

public class AppInfo {
    public static String applicationId = "com.example.rxjavaretrofitdemo";
    public static String applicationClass = null;
    public static long token = 1485649834203778185L;
    public static boolean usingApkSplits = false;
}
