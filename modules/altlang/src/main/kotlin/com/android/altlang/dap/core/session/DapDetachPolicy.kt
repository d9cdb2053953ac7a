package com.android.altlang.dap.core.session

/** What stopping the session does to the debuggee: leave it running (DETACH) or end it (KILL). */
enum class DapDetachPolicy { DETACH, KILL }
