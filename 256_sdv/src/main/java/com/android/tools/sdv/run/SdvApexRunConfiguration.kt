/*
 * Runs a bundled bash deploy script that deploys a named APEX to one device. getState takes the
 * first launch device of the current deploy target, resolves its serial, and returns a command
 * line state whose process runs the script. createDeployCommandLine builds that command from the
 * ASfP config, the stored APEX name, the Android build top as working directory, and the ASfP
 * environment and build flags. The APEX name is kept in SdvApexRunConfigurationOptions through the
 * settings accessor.
 */
package com.android.tools.sdv.run

import com.android.ddmlib.IDevice
import com.android.tools.asfp.project.AsfpProjectManager
import com.android.tools.asfp.project.getAndroidBuildTop
import com.android.tools.asfp.project.getAsfpBuildFlags
import com.android.tools.asfp.project.getAsfpEnvironmentVariables
import com.android.tools.idea.execution.common.DeployableToDevice
import com.android.tools.idea.run.AndroidDevice
import com.android.tools.idea.run.editor.DeployTargetContext
import com.google.common.annotations.VisibleForTesting
import com.intellij.execution.ExecutionException
import com.intellij.execution.Executor
import com.intellij.execution.configurations.CommandLineState
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.LocatableConfigurationBase
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessHandlerFactory
import com.intellij.execution.process.ProcessTerminatedListener
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import org.jdom.Element
import org.jetbrains.android.util.AndroidBundle

class SdvApexRunConfiguration(project: Project, factory: ConfigurationFactory) :
  LocatableConfigurationBase<SdvApexRunConfigurationOptions>(project, factory, "SDV APEX Deploy") {
  init {
    putUserData(DeployableToDevice.KEY, true)
  }

  private val settings: SdvApexRunConfigurationOptions
    get() = options as SdvApexRunConfigurationOptions

  var apexName: String?
    get() = settings.apexName
    set(value) {
      settings.apexName = value
    }

  /**
   * Falls back to the base suggestion when no APEX name has been set yet.
   */
  override fun suggestedName(): String? = apexName ?: super.suggestedName()

  override fun readExternal(element: Element) {
    super.readExternal(element)
    // Sets the device-deploy flag again after saved state is loaded, so a configuration read from
    // disk carries it just as a new one does.
    putUserData(DeployableToDevice.KEY, true)
  }

  override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState? {
    val deploymentTarget =
      DeployTargetContext().getCurrentDeployTargetProvider().getDeployTarget(project)
    // Only the first launch device is used, and any others are ignored. A device that is not an
    // AndroidDevice becomes null here.
    val device = deploymentTarget.launchDevices(project).devices.getOrNull(0) as? AndroidDevice

    // A missing device, a launched device that is not an IDevice, or a null serial all end in the
    // "target not found" error. get() waits for the launched device before this returns.
    val serial: String =
      (device?.getLaunchedDevice()?.get() as? IDevice)?.serialNumber
        ?: throw ExecutionException(AndroidBundle.message("deployment.target.not.found"))

    // Builds the command before the process starts, so a missing config, a bad name or a missing
    // script fails the launch right away.
    val commandLine = createDeployCommandLine(serial)
    val profileState =
      object : CommandLineState(environment) {
        override fun startProcess(): ProcessHandler {
          return ProcessHandlerFactory.getInstance().createColoredProcessHandler(commandLine).also {
            // Reports the exit code to the run console when the process ends.
            ProcessTerminatedListener.attach(it)
          }
        }
      }
    return profileState
  }

  @VisibleForTesting
  internal fun createDeployCommandLine(serialNumber: String): GeneralCommandLine {
    val asfpConfig =
      AsfpProjectManager.getInstance(project).asfpConfig
        ?: throw ExecutionException("Failed to fetch ASfP config.")
    // This expression allows unquoted target names while rejecting potentially harmful
    // characters such as ';', '&', '|', etc.
    val targetName = apexName ?: throw ExecutionException("APEX target name not found.")
    // The name needs at least one character. For example, "com.foo_apex-2" passes, while "foo;rm"
    // or "a b" throws.
    if (!"^[a-zA-Z0-9._-]+$".toRegex().matches(targetName)) {
      throw ExecutionException("Invalid APEX target name: $targetName")
    }
    val workingDir = getAndroidBuildTop(project)
    // Reads the bundled deploy script as UTF-8.
    val scriptContent =
      this::class.java.getResourceAsStream("/deploy_apex.sh")?.bufferedReader(Charsets.UTF_8)?.use {
        it.readText()
      } ?: throw ExecutionException("Failed to load deploy script from resources.")

    return GeneralCommandLine()
      .withWorkDirectory(workingDir)
      .withEnvironment(getAsfpEnvironmentVariables(project))
      .withExePath("/bin/bash")
      .withParameters(
        "-c",
        scriptContent,
        "--",
        targetName,
        serialNumber,
        asfpConfig.lunch,
      )
      .withParameters(getAsfpBuildFlags(project))
  }

  override fun getConfigurationEditor(): SettingsEditor<out RunConfiguration> =
    SdvApexRunSettingsEditor(project)
}
