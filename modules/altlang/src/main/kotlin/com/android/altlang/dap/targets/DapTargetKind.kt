package com.android.altlang.dap.targets

/** What a debug target is: an app, a test, an executable, or a library loaded by others. */
enum class DapTargetKind { APP, TEST, EXECUTABLE, LIBRARY }
