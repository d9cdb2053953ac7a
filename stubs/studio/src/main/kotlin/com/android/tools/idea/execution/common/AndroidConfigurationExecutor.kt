// Stand-in for the IDE's com.android.tools.idea.execution.common.AndroidConfigurationExecutor: runs or debugs one
// Android run configuration on its devices, giving the run's content.
package com.android.tools.idea.execution.common

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.progress.ProgressIndicator

interface AndroidConfigurationExecutor {
  val configuration: RunConfiguration

  fun run(indicator: ProgressIndicator): RunContentDescriptor

  fun debug(indicator: ProgressIndicator): RunContentDescriptor?
}
