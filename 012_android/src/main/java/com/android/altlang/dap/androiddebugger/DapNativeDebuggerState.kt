package com.android.altlang.dap.androiddebugger

import com.android.tools.idea.execution.common.debug.AndroidDebuggerState

/**
 * Persisted settings of the native debugger config: the whole launch-template bundle as one opaque
 * JSON blob.
 */
class DapNativeDebuggerState : AndroidDebuggerState() {
  /** null = never configured (use the prototype default); otherwise the serialized [LaunchTemplateChanges]
   *  against the defaults, or unparseable text kept verbatim. */
  @JvmField var launchTemplateJson: String? = null
}
