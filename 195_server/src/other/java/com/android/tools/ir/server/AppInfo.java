package com.android.tools.ir.server;

/**
 * All state is static, so every reader shares one set of values.
 */
public class AppInfo {

    // Identifies the application and the token expected from connecting clients.
    public static       String applicationId = "com.bluetootharduino";
    public static       long   token        = 0L;
}
