package com.android.altlang.dap.core.session

/** Whether a session starts its program (LAUNCH) or attaches to a running one (ATTACH). */
enum class DapRequestKind(val command: String) { LAUNCH("launch"), ATTACH("attach") }
