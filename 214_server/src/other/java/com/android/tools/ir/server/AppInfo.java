package com.android.tools.ir.server;

/**
 * Application id and token used by the server.
 */
public class AppInfo {
    /**
     * Not final, so callers read this at runtime instead of inlining it.
     */
    public static long token = -146801955651444851L;
    public static String applicationId = "org.bytedeco.javacv.android.recognize.example";
}
