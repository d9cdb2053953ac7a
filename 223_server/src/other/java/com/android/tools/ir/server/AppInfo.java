/*
 * Holds a static numeric token and application id string for shared access.
 */
package com.android.tools.ir.server;

public class AppInfo {
    public static long token = -7065570137312979221L;
    public static String applicationId = "jhdz.cultural";
}
