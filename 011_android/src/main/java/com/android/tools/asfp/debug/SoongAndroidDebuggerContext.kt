/*
 * Debugger context for Soong runs. It limits the choices to the Java and DAP debuggers registered
 * at the AndroidDebugger extension point, and its base class is built with DapDebuggerKind.AUTO's
 * id. debuggerAndState resolves the debugger and state pair to use.
 */
package com.android.tools.asfp.debug

import com.android.altlang.dap.androiddebugger.DapAndroidDebugger
import com.android.altlang.dap.androiddebugger.DapDebuggerKind
import com.android.tools.idea.execution.common.debug.AndroidDebugger
import com.android.tools.idea.execution.common.debug.AndroidDebuggerContext
import com.android.tools.idea.execution.common.debug.AndroidDebuggerState
import com.android.tools.idea.execution.common.debug.impl.java.AndroidJavaDebugger
import com.intellij.execution.ExecutionException

@Suppress("UnstableApiUsage")
class SoongAndroidDebuggerContext : AndroidDebuggerContext(DapDebuggerKind.AUTO.id) {
  /**
   * Rebuilt from the extension list on every read.
   */
  override val androidDebuggers: List<AndroidDebugger<*>>
    get() = AndroidDebugger.EP_NAME.extensionList.filter {
      it is AndroidJavaDebugger || it is DapAndroidDebugger
    }

  /**
   * Returns the selected debugger with its state only when both are non-null. Otherwise it returns
   * the first registered AndroidJavaDebugger with a newly created state, or throws
   * ExecutionException if there is none.
   */
  fun debuggerAndState(): Pair<AndroidDebugger<AndroidDebuggerState>, AndroidDebuggerState> {
    @Suppress("UNCHECKED_CAST")
    val selected = androidDebugger as AndroidDebugger<AndroidDebuggerState>?
    val selectedState = selected?.let { androidDebuggerState }
    if (selected != null && selectedState != null) {
      return selected to selectedState
    }

    // Fall back to the Java debugger with a fresh state.
    @Suppress("UNCHECKED_CAST")
    val fallbackDebugger =
      androidDebuggers.filterIsInstance<AndroidJavaDebugger>().firstOrNull()
        ?: throw ExecutionException("No Android debugger is registered.")
    return fallbackDebugger to fallbackDebugger.createState()
  }
}
