/*
 * Builds and runs a device-flashing run configuration whose fields live in the options object
 * behind typed properties. getState resolves the build top, lunch target, flash tool and first
 * launched device, then passes them with the merged environment variables to
 * FlashDeviceCommandLineState. The private Editor copies values between the Swing fields and the
 * configuration. The companion builds the single bash command that sources envsetup, runs lunch
 * and then the flash tool, and logs the chosen tool and lunch target to usage tracking.
 */
package com.android.tools.asfp.run

import com.android.tools.analytics.UsageTracker
import com.android.tools.analytics.withProjectId
import com.android.tools.asfp.project.AsfpProjectManager
import com.android.tools.asfp.run.configs.SoongDeployRunConfiguration
import com.android.tools.asfp.run.env.EnvironmentVariables
import com.android.tools.asfp.run.env.EnvironmentVariablesTextFieldWithBrowseButton
import com.android.tools.idea.run.editor.DeployTargetContext
import com.google.wireless.android.sdk.stats.AndroidStudioEvent
import com.google.wireless.android.sdk.stats.SoongRunEvent
import com.intellij.execution.ExecutionException
import com.intellij.execution.Executor
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.LocatableConfigurationBase
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import javax.swing.JComponent
import org.jetbrains.android.util.AndroidBundle

/**
 * Flashes the first device of the deploy target with adevice or flashall, after `lunch` in the checkout (the
 * configuration of [FlashDeviceRunConfigurationType]).
 */
class FlashDeviceRunConfiguration(project: Project, factory: ConfigurationFactory, name: String) :
  LocatableConfigurationBase<FlashDeviceRunConfigurationType.FlashDeviceRunConfigurationOptions>(project, factory, name) {

  /** The flash tools, as the Soong deploy configuration runs them. */
  enum class FlashCommand(val deployCommand: SoongDeployRunConfiguration.FlashCommand) {
    ADEVICE(SoongDeployRunConfiguration.FlashCommand.ADEVICE),
    FLASHALL(SoongDeployRunConfiguration.FlashCommand.FLASHALL);

    /**
     * The display name is the wrapped deploy command's toString, and it is also the string stored
     * in flashMethod, so changing it would leave saved configurations unmatched by flashCommand.
     */
    fun getDisplayName(): String = deployCommand.toString()

    override fun toString(): String = getDisplayName()
  }

  private val settings
    get() = options as FlashDeviceRunConfigurationType.FlashDeviceRunConfigurationOptions

  /** The display name of the flash command. */
  var flashMethod: String?
    get() = settings.flashMethod
    set(value) {
      settings.flashMethod = value
    }

  /**
   * Matches the stored name against each entry's display name. A null or unrecognised name yields
   * null, which getState rejects and the editor shows as ADEVICE.
   */
  val flashCommand: FlashCommand?
    get() = FlashCommand.entries.firstOrNull { it.getDisplayName() == flashMethod }

  var customLunchTarget: String?
    get() = settings.customLunchTarget
    set(value) {
      // Trimmed, and blank becomes null, so an empty editor field falls back to the project
      // config's lunch target. For example "  " is stored as null.
      settings.customLunchTarget = value?.trim()?.takeIf(String::isNotBlank)
    }

  var commandArgs: List<String>
    get() = settings.commandArgs
    set(value) {
      settings.commandArgs = value
    }

  var environmentVariables: EnvironmentVariables
    get() = settings.environmentVariablesOptions.get()
    set(value) = settings.environmentVariablesOptions.set(value)

  /** The checkout's build top, where lunch and the flash command run. */
  val workingDirectory: String?
    get() = AsfpProjectManager.getInstance(project).getAndroidBuildTopPathOrNull()?.toString()

  /** The configuration's own lunch target, else the project config's. */
  fun getActiveLunchTarget(): String? =
    customLunchTarget ?: AsfpProjectManager.getInstance(project).asfpConfig?.lunch?.takeIf { it.isNotBlank() }

  override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState {
    // The checks run in this order, so a configuration missing several values reports only the
    // first one, for example no build top before no lunch target.
    val workingDirectory = workingDirectory ?: throw ExecutionException("Working directory not found.")
    val lunchTarget = getActiveLunchTarget() ?: throw ExecutionException("Lunch target not found.")
    val flashCommand = flashCommand ?: throw ExecutionException("Flash method not found.")
    val deployTarget = DeployTargetContext().getCurrentDeployTargetProvider().getDeployTarget(project)
    // Only the first device in the launch list is flashed. An empty list or an absent launched
    // device ends in the deployment-target-not-found error.
    val device = deployTarget.launchDevices(project).devices.getOrNull(0)?.launchedDevice?.get()
      ?: throw ExecutionException(AndroidBundle.message("deployment.target.not.found"))
    val env = environmentVariables
    // Project variables are used only when the configuration asks to inherit them. On a shared key
    // the configuration's own value wins, because the right-hand map of + overrides: {A=1,B=2} +
    // {B=3} gives {A=1,B=3}.
    val inherited = if (env.shouldInheritFromConfig) AsfpProjectManager.getInstance(project).environmentVariables else emptyMap()
    return FlashDeviceCommandLineState(
      environment, lunchTarget, flashCommand, commandArgs, device, workingDirectory, inherited + env.vars, project)
  }

  override fun getConfigurationEditor(): SettingsEditor<FlashDeviceRunConfiguration> = Editor(this)

  private class Editor(config: FlashDeviceRunConfiguration) : SettingsEditor<FlashDeviceRunConfiguration>() {
    private val lunchTargetField = JBTextField()
    private val flashMethodComboBox = ComboBox(FlashCommand.entries.toTypedArray())
    private val commandArgsField = JBTextField()
    private val environmentField = EnvironmentVariablesTextFieldWithBrowseButton(config.project, config.environmentVariables)
    private val panel = panel {
      row("Lunch target:") { cell(lunchTargetField).align(AlignX.FILL) }.rowComment("Empty: the project config's")
      row("Flash method:") { cell(flashMethodComboBox) }
      row("Command args:") { cell(commandArgsField).align(AlignX.FILL) }
      row("Environment variables:") { cell(environmentField).align(AlignX.FILL) }
    }

    override fun resetEditorFrom(config: FlashDeviceRunConfiguration) {
      lunchTargetField.text = config.customLunchTarget.orEmpty()
      // A null or unmatched stored method is shown as ADEVICE, so applying the editor unchanged
      // then saves ADEVICE's name.
      flashMethodComboBox.selectedItem = config.flashCommand ?: FlashCommand.ADEVICE
      commandArgsField.text = config.commandArgs.joinToString(" ")
      environmentField.reset(config.environmentVariables)
    }

    override fun applyEditorTo(config: FlashDeviceRunConfiguration) {
      config.customLunchTarget = lunchTargetField.text
      config.flashMethod = (flashMethodComboBox.selectedItem as FlashCommand?)?.getDisplayName()
      // Splits on runs of whitespace and drops blanks, so "  -w   --x " becomes [-w, --x] and an
      // all-space field becomes an empty list. No single argument can contain a space.
      config.commandArgs = commandArgsField.text.trim().split("\\s+".toRegex()).filter(String::isNotBlank)
      config.environmentVariables = environmentField.env
    }

    override fun createEditor(): JComponent = panel
  }

  companion object {
    /** `lunch` in the checkout, then [flashCommand] for the device [serial] with [commandArgs] (each quoted). */
    fun getFlashDeviceCommand(lunchTarget: String, flashCommand: FlashCommand, commandArgs: List<String>, serial: String): List<String> {
      // Each argument becomes a space plus a single-quoted word, and any embedded quote is written
      // as '\'' (close, escaped quote, reopen). So it's becomes 'it'\''s' and bash passes it
      // through unchanged.
      val args = commandArgs.joinToString("") { " '" + it.replace("'", "'\\''") + "'" }
      // envsetup, lunch and the flash tool run in one bash process, so the environment that lunch
      // sets is still present for the flash tool. The && chain stops at the first failing step.
      return listOf("/bin/bash", "-c", "source build/envsetup.sh && lunch '$lunchTarget' && ${flashCommand.deployCommand.createCommand(serial)}$args")
    }

    fun logFlashEvent(project: Project, lunchTarget: String, flashCommand: FlashCommand) {
      // The when is exhaustive, so a new FlashCommand entry without a matching SoongRunEvent
      // command fails to compile.
      val command = when (flashCommand) {
        FlashCommand.ADEVICE -> SoongRunEvent.Command.ADEVICE
        FlashCommand.FLASHALL -> SoongRunEvent.Command.FLASHALL
      }
      UsageTracker.log(
        AndroidStudioEvent.newBuilder()
          .setKind(AndroidStudioEvent.EventKind.SOONG_RUN_EVENT)
          .setSoongRunEvent(SoongRunEvent.newBuilder().setCommand(command).setLunchTarget(lunchTarget).setOnDevice(true))
          .withProjectId(project)
      )
    }
  }
}
