// Stand-in for the IDE's com.android.tools.idea.run.AndroidRunConfiguration: runs an app module on a device.
package com.android.tools.idea.run

import com.android.tools.idea.execution.common.debug.AndroidDebuggerContext
import com.android.tools.idea.run.editor.AndroidDebuggerPanel
import com.intellij.execution.BeforeRunTask
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.module.Module
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project

class AndroidRunConfiguration(override val project: Project, override val factory: ConfigurationFactory?) : RunConfiguration {
  override var name: String = "app"
  override var beforeRunTasks: List<BeforeRunTask<*>> = emptyList()

  /** The app module that the configuration runs. */
  var module: Module? = null

  /** The debugger kind chosen on the Debugger tab ("Java" unless another is chosen), and each kind's settings. */
  val androidDebuggerContext = AndroidDebuggerContext("Java")

  /** The Debugger tab. */
  override fun getConfigurationEditor(): SettingsEditor<AndroidRunConfiguration> = object : SettingsEditor<AndroidRunConfiguration>() {
    private val panel by lazy { AndroidDebuggerPanel(this@AndroidRunConfiguration, androidDebuggerContext) }

    override fun createEditor() = panel

    override fun resetEditorFrom(s: AndroidRunConfiguration) = panel.resetFrom(s.androidDebuggerContext)

    override fun applyEditorTo(s: AndroidRunConfiguration) = panel.applyTo(s.androidDebuggerContext)
  }
}
