package com.android.altlang.dap.androiddebugger

import com.intellij.openapi.project.Project

/**
 * Which native / DAP pipeline a configured "attach <lang> to app" entry uses. Each variant owns its launch
 * shape via [plan] (no per-kind `when`).
 */
enum class DapDebuggerKind(val id: String, val displayName: String) {
  NATIVE("DapNative", "Native Only (LLDB-DAP)") {
    // A freshly started process still gets a hidden Java session. Attaching to one already running
    // starts none.
    override suspend fun plan(project: Project, identity: ProcessIdentity?, isNewProcess: Boolean) =
      LaunchPlan.Native(if (isNewProcess) JavaSessionMode.HIDDEN else JavaSessionMode.NONE, identity)
  },
  DUAL("DapDual", "Dual (Java + LLDB-DAP)") {
    override suspend fun plan(project: Project, identity: ProcessIdentity?, isNewProcess: Boolean) =
      LaunchPlan.Native(JavaSessionMode.VISIBLE, identity)
  },
  AUTO("DapAuto", "Detect Automatically (LLDB-DAP)") {
    // A null identity falls back to the breakpoint check alone. With neither signal, only Java
    // attaches.
    override suspend fun plan(project: Project, identity: ProcessIdentity?, isNewProcess: Boolean) =
      if (identity?.isNative == true || hasEnabledNativeLineBreakpoint(project)) LaunchPlan.Native(JavaSessionMode.VISIBLE, identity)
      else LaunchPlan.JavaOnly
  };

  /** The start path for this kind. */
  abstract suspend fun plan(project: Project, identity: ProcessIdentity?, isNewProcess: Boolean): LaunchPlan
}
