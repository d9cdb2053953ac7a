/*
 * Holds a static, reassignable application id and long token, shared without creating an instance.
 */
package com.android.tools.ir.server;

public class AppInfo {
    public static String applicationId = "com.example.usuario.ejemplo5";
    public static long token = -2380553626977186615L;
}
