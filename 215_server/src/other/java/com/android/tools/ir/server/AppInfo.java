/*
 * Holds two mutable static values, an applicationId string and a long token.
 */
package com.android.tools.ir.server;

public class AppInfo {

    public static String applicationId = "com.uoc.jdoe.freeauthenticator";

    /**
     * Starts at zero until other code assigns it.
     */
    public static long token = 0L;

}
