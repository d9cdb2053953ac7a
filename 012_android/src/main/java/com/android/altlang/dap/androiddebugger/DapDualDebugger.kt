package com.android.altlang.dap.androiddebugger

/** "Dual": Java stays attached visibly AND an LLDB-DAP session starts on the same process. */
class DapDualDebugger : DapAndroidDebugger(DapDebuggerKind.DUAL)
