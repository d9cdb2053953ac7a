/*
 * Holds two mutable static values, an application id and a long token.
 */
package com.android.tools.ir.server;

public class AppInfo {

    /** Package name */
    public static String applicationId = "examplevendor.jmescriptgui";

    public static long token = -1680775391243108937L;
}
