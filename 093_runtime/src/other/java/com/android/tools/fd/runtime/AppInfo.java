package com.android.tools.fd.runtime;

/**
 * Application build info.
 */
public class AppInfo {

    /**
     * The debug token for this APK.
     */
    public static long token = 0L;

    /** App package */
    public static String applicationId = "com.sampleuser.helloworld";

}
