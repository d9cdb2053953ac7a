/*
 * Forwards IDE run events for the run configuration of one journey file and module to the view
 * model. Each callback asks the token whether the run's configuration belongs to this file and
 * module, and ignores any other run. A scheduled start launches the model's start on the worker
 * scope and keeps its Job. A run that fails to start or terminates launches the model's finish
 * after joining that Job.
 */
package com.android.studio.ml.journeys

import com.android.studio.ml.journeys.run.JourneysRunToken
import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.intellij.execution.ExecutionListener
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class JourneysExecutionListener(
  private val file: VirtualFile,
  private val module: Module,
  private val model: JourneysEditorViewModel,
  private val workerScope: CoroutineScope,
  private val token: JourneysRunToken<AndroidProjectSystem>,
) : ExecutionListener {
  /** The model's start of the latest run; its end waits for it, so that a run ending early is not left running. */
  private var runStarted: Job? = null

  override fun processStartScheduled(executorId: String, env: ExecutionEnvironment) {
    // Runs without runner settings have no configuration to match, so they are ignored.
    val runConfiguration = env.runnerAndConfigurationSettings?.configuration ?: return
    if (token.isRunConfigurationForJourneyFile(runConfiguration, file, module)) {
      runStarted = workerScope.launch { model.onRunStarted() }
    }
  }

  override fun processNotStarted(executorId: String, env: ExecutionEnvironment) {
    val runConfiguration = env.runnerAndConfigurationSettings?.configuration ?: return
    if (token.isRunConfigurationForJourneyFile(runConfiguration, file, module)) {
      // Copying the field here means a later run, which overwrites runStarted, cannot change which
      // start this finish waits for.
      val started = runStarted
      workerScope.launch { started?.join(); model.onRunFinished() }
    }
  }

  override fun processTerminated(
    executorId: String,
    env: ExecutionEnvironment,
    handler: ProcessHandler,
    exitCode: Int,
  ) {
    val runConfiguration = env.runnerAndConfigurationSettings?.configuration ?: return
    if (token.isRunConfigurationForJourneyFile(runConfiguration, file, module)) {
      val started = runStarted
      workerScope.launch { started?.join(); model.onRunFinished() }
    }
  }
}
