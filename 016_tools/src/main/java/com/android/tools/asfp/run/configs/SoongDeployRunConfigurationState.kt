package com.android.tools.asfp.run.configs

import com.intellij.execution.configurations.CommandLineState
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessHandlerFactory
import com.intellij.execution.process.ProcessTerminatedListener
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.project.Project

/**
 * Runs the command line that [SoongDeployRunConfiguration.getState] built for [deployMethod] and shows its output in
 * the run console; the start is logged as a deploy event.
 */
class SoongDeployRunConfigurationState(
  environment: ExecutionEnvironment,
  private val project: Project,
  private val lunchTarget: String,
  private val deployMethod: SoongDeployRunConfiguration.DeployMethod,
  private val runConfig: SoongDeployRunConfiguration,
  private val commandLine: GeneralCommandLine,
) : CommandLineState(environment) {

  override fun startProcess(): ProcessHandler {
    // Logged before the process starts, so a deploy whose process then fails to start is still recorded.
    SoongDeployRunConfiguration.logDeployEvent(project, lunchTarget, deployMethod, runConfig.flashCommand)
    // A colored handler keeps the ANSI colors of the build and deploy tools' output.
    return ProcessHandlerFactory.getInstance().createColoredProcessHandler(commandLine).also {
      ProcessTerminatedListener.attach(it)
    }
  }
}
