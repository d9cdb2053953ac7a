/*
 * Holds the running app's application id and a numeric token as public static fields.
 */
package com.android.tools.ir.server;

/** Information about the current running app */
@SuppressWarnings({"UnusedDeclaration", "FieldMayBeFinal", "MissingSerialVersionUIDDefaultStatic"})
public class AppInfo {

    public static String applicationId = "org.bytedeco.javacv.android.recognize.example";
    // Not final, so other code can reassign it at run time.
    public static long token = -1272232171796662853L;
}
