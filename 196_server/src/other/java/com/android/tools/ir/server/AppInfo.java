/*
 * Holds two public static, reassignable values: a long token and an application id.
 */
package com.android.tools.ir.server;

public class AppInfo {
    public static long token = -8040001509012363543L;
    public static String applicationId = "com.example.utente.operazioniaritmetiche";
}
