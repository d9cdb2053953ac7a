package com.android.altlang.dap.androiddebugger

/** Android DAP debugger of kind [DapDebuggerKind.AUTO]. */
class DapAutoDebugger : DapAndroidDebugger(DapDebuggerKind.AUTO)
