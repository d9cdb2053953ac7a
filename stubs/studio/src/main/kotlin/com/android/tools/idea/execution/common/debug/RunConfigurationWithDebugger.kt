// Stand-in for the IDE's com.android.tools.idea.execution.common.debug.RunConfigurationWithDebugger: a run
// configuration that carries a choice of Android debugger.
package com.android.tools.idea.execution.common.debug

import com.intellij.execution.configurations.RunConfiguration

interface RunConfigurationWithDebugger : RunConfiguration {
  val androidDebuggerContext: AndroidDebuggerContext
}
