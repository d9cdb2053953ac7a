package com.android.altlang.dap.androiddebugger

/** How the visible Java attach participates in a native launch. */
enum class JavaSessionMode { NONE, HIDDEN, VISIBLE }
