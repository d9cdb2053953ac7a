package com.android.altlang.dap.androiddebugger

/** "Native Only": the Java session is hidden on fresh launches and absent otherwise. */
class DapNativeDebugger : DapAndroidDebugger(DapDebuggerKind.NATIVE)
