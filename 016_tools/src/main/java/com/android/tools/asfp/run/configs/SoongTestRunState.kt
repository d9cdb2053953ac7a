package com.android.tools.asfp.run.configs

import com.intellij.execution.configurations.CommandLineState
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessHandlerFactory
import com.intellij.execution.process.ProcessTerminatedListener
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.project.Project

/**
 * Runs `atest` for [runTarget] after `lunch` in the build top ([workingDir]), on the host or on the device
 * [serialNumber], and shows its output (atest's per-test results and summary) in the run console; the start is
 * logged as a test event.
 */
class SoongTestRunState(
  environment: ExecutionEnvironment,
  private val lunchTarget: String,
  private val runTarget: String,
  private val commandArgs: List<String>,
  private val serialNumber: String?,
  private val workingDir: String,
  private val env: Map<String, String>,
  private val project: Project,
) : CommandLineState(environment) {

  override fun startProcess(): ProcessHandler {
    SoongTestRunConfiguration.logTestEvent(project, lunchTarget, runTarget, serialNumber)
    val commandLine = GeneralCommandLine(
      SoongTestRunConfiguration.getAtestCommand(lunchTarget, runTarget, commandArgs, serialNumber))
      .withWorkDirectory(workingDir)
      .withEnvironment(env)
    return ProcessHandlerFactory.getInstance().createColoredProcessHandler(commandLine).also {
      ProcessTerminatedListener.attach(it)
    }
  }
}
