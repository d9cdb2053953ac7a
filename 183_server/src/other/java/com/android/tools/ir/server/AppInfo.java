package com.android.tools.ir.server;

/**
 * Information about the application being run, such as the application
 * package name and a session id.
 */
public class AppInfo {
    /**
     * The session id.
     */
    public static long token = 3600350080509387239L;

    /**
     * The application id for this application, e.g. com.foo.bar.
     */
    public static String applicationId = "com.example.devuser.CalendarioDeEventos";
}
