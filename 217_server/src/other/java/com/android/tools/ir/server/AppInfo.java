package com.android.tools.ir.server;

public class AppInfo {
    // Applicaiton id of the currently installed app/
    public static String applicationId = "com.gng.bcgsz.timetask";
    /**
     * Not final, so readers get the runtime value, never an inlined constant.
     */
    public static long token = 1542570791327803706L;

    public AppInfo() {
    }
}
