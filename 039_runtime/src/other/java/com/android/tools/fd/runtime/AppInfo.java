package com.android.tools.fd.runtime;

/** Information about the particular app we're deploying to */
public class AppInfo {
    /**
     * Non-final, so readers fetch these values at runtime instead of inlining constants.
     */
    public static String applicationId = "net.vision_design.loginapp";

    @SuppressWarnings("unused")
    public static String applicationClass = "net.vision_design.loginapp.GlobalUserid";

    public static long token = -1421791579499603022L;

    public static boolean usingApkSplits = false;
}
