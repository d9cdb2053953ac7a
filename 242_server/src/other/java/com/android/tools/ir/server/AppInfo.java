package com.android.tools.ir.server;

/**
 * Contains information needed to bind the client to the server.
 */
public class AppInfo {
    /** Application Id of the client. */
    public static String applicationId = "com.example.android.twittersnap.youridhere";
    /** Token supplied from the client, which identifies the server. */
    public static long token = 0L; // placeholder
}
