/*
 * Holds a numeric token and an application id in public, non-final static fields that any code can
 * read or reassign.
 */
package com.android.tools.ir.server;

public class AppInfo {

    public static long token = -5438104861976233738L;
    public static String applicationId = "com.maxproit.kotlin_listview";
}
