package com.android.tools.ir.server;

/**
 * Static identity values for this app; both fields are public and non-final.
 */
public class AppInfo {
    /**
     * The generated unique token of this application.
     */
    public static long token = 206491958689567972L;

    /**
     * The real application id of the currently running process.
     */
    public static String applicationId = "com.example.radiobutton_checkbox";
}
