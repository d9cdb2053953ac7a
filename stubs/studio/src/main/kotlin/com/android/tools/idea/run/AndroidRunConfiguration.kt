// Stand-in for the IDE's com.android.tools.idea.run.AndroidRunConfiguration: runs an app module on a device.
package com.android.tools.idea.run

import com.intellij.execution.BeforeRunTask
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

class AndroidRunConfiguration(override val project: Project, override val factory: ConfigurationFactory?) : RunConfiguration {
  override var name: String = "app"
  override var beforeRunTasks: List<BeforeRunTask<*>> = emptyList()

  /** The app module that the configuration runs. */
  var module: Module? = null
}
