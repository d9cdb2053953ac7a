package com.android.tools.fd.runtime;

/** Holds build information about the app. */
public class AppInfo {
    /**
     * All fields are static, so an instance holds no build data of its own and this constructor
     * sets nothing.
     */
    public AppInfo() { }

    /** The application id of the app */
    public static String applicationId = "com.example.abilkuygulama";

    /**
     * The name of the custom Application class of the app, or null if a custom
     * Application class has not been registered
     */
    public static String applicationClass = null;

    /** A generated unique id for the particular build */
    public static long token = 1262493756506286808L;

    /** Whether split APKs are used */
    public static boolean usingApkSplits = false;
}
