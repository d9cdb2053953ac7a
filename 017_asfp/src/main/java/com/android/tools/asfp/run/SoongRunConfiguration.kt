/*
 * Keeps a Soong run configuration's fields in its options object and hands running, naming and
 * editing to a SoongRunConfigurationHandler from TestRunConfigurationHandler.importHandlerFrom.
 * getState and suggestedName each ask for a new handler, while the settings editor keeps the one
 * it got when it was created. The editor forwards reset, apply and UI creation to that handler.
 * The lunch target and working directory are worked out on each read from the configuration and
 * the project manager.
 */
package com.android.tools.asfp.run

import com.android.tools.asfp.project.AsfpProjectManager
import com.android.tools.asfp.run.env.EnvironmentVariables
import com.android.tools.asfp.run.handlers.SoongRunConfigurationHandler
import com.android.tools.asfp.run.handlers.TestRunConfigurationHandler
import com.intellij.execution.Executor
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.LocatableConfigurationBase
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import javax.swing.JComponent

/**
 * The configuration of [SoongRunConfigurationType]: what it runs and how it is edited are its handler's, the one
 * [handlerId] names (Android tests through atest, [TestRunConfigurationHandler], the only handler there is).
 */
class SoongRunConfiguration(project: Project, factory: ConfigurationFactory, name: String) :
  LocatableConfigurationBase<SoongRunConfigurationType.SoongRunConfigurationOptions>(project, factory, name) {

  private val settings
    get() = options as SoongRunConfigurationType.SoongRunConfigurationOptions

  var runTarget: String?
    get() = settings.runTarget
    set(value) {
      settings.runTarget = value
    }

  var atestCommandArgs: List<String>
    get() = settings.atestCommandArgs
    set(value) {
      settings.atestCommandArgs = value
    }

  var handlerId: String?
    get() = settings.handlerId
    set(value) {
      settings.handlerId = value
    }

  var deployToDevice: Boolean
    get() = settings.deployToDevice
    set(value) {
      settings.deployToDevice = value
    }

  var customLunchTarget: String?
    get() = settings.customLunchTarget
    set(value) {
      // Trimmed, with blank stored as null, so activeLunchTarget falls through to the project
      // config's lunch target. Both "" and "  " clear it.
      settings.customLunchTarget = value?.trim()?.takeIf(String::isNotBlank)
    }

  /** The configuration's own lunch target, else the project config's. */
  val activeLunchTarget: String?
    get() = customLunchTarget ?: AsfpProjectManager.getInstance(project).asfpConfig?.lunch?.takeIf { it.isNotBlank() }

  var environmentVariables: EnvironmentVariables
    get() = settings.environmentVariablesOptions.get()
    set(value) = settings.environmentVariablesOptions.set(value)

  /** The checkout's build top, where lunch and the handler's command run. */
  val workingDirectory: String?
    get() = AsfpProjectManager.getInstance(project).getAndroidBuildTopPathOrNull()?.toString()

  /**
   * Called afresh on each use. Only the settings editor holds on to one instance.
   */
  private fun handler(): SoongRunConfigurationHandler = TestRunConfigurationHandler.importHandlerFrom(this)

  override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState? =
    handler().getRunProfileState(executor, environment)

  /**
   * A blank suggested name is turned into null rather than returned as an empty name.
   */
  override fun suggestedName(): String? = handler().suggestedName.takeIf { it.isNotBlank() }

  override fun getConfigurationEditor(): SettingsEditor<SoongRunConfiguration> = object : SettingsEditor<SoongRunConfiguration>() {
    // Captured once when the editor is created, so reset, apply and the editor component all go
    // through the same handler.
    private val handler = handler()

    override fun resetEditorFrom(config: SoongRunConfiguration) = handler.resetEditorFrom(config)

    override fun applyEditorTo(config: SoongRunConfiguration) = handler.applyEditorTo(config)

    override fun createEditor(): JComponent = handler.settingsEditorUI
  }
}
