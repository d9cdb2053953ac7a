package com.android.tools.fd.runtime;

@SuppressWarnings({"WeakerAccess", "unused"})
public class AppInfo {
    public static String applicationId = "com.castel.obd";
    // Starts null, so readers must allow for no class being set.
    public static String applicationClass = null;

    // Mutable and starts at zero until assigned.
    public static long token = 0;
}
