package com.android.tools.fd.runtime;

/**
 * The Application info class provides information about the specific
 * application running in this process.
 */
public class AppInfo {
    /** The application id assigned to the currently running application */
    public static String applicationId =
      "com.sampledev.activityserializable";

    /** The fully qualified name of a user Application class to instantiate, if any */
    public static String applicationClass = null;

    /** A token identifying the build of the application */
    public static long token =
      -7376290988839332023L;

    /** Whether the app was built with apk splits */
    public static boolean usingApkSplits =
      false;
}
