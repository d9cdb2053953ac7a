package com.android.tools.fd.runtime;

/**
 * Fields stay non-final, so other classes read them at runtime instead of having the values copied
 * in as compile-time constants; any assignment changes them globally.
 */
@SuppressWarnings("unused")
public class AppInfo {

    /**
     * The application package as specified in the AndroidManifest.xml (and build.xml or
     * build.gradle).
     */
    public static String applicationId = "com.imooc.tao.imtao";

    /**
     * The application class named in the manifest. This is typically null,
     * but set if it has been specified in the manifest (for example to
     * something like ".MyApplication", or "com.foo.MyApplication").
     */
    public static String applicationClass = null;

    /**
     * True if the application has had APK splits enabled.
     */
    public static boolean usingApkSplits = false;

    /**
     * A per-install token identifying this build of the application.
     */
    public static long token = -6911679205624323341L;
}
