package com.android.tools.fd.runtime;

/**
 * Deployment settings live in public static fields, so any code can reassign them.
 */
public class AppInfo {

    // Package name of the application being deployed
    public static String applicationId =
            "com.example.sampleuser.printertestdemo_as";

    // Name of the Application class
    public static String applicationClass = null;

    // Token identifying the app installation
    public static long token = 4047108399518853729L;

    public static boolean usingApkSplits = false;
}
