/*
 * Holds a static application id and token, set at class load.
 */
package com.android.tools.ir.server;

public class AppInfo {

    public static String applicationId;

    static {
        applicationId = "com.example.administrator.storagedemo";
        // Legal before the declaration, and kept because that declaration has no initializer.
        token = 0L;
    }

    public static long token;
}
