/*
 * Runs the given commands through SoongTaskContext and builds the command line lazily, on first
 * access. Project arguments are switched off, while the project environment is used when
 * useProjectEnv is set. createProcessHandler wraps this task in its own handler.
 */
package com.android.tools.asfp.soong.build

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.project.Project
import java.util.UUID

class SoongCommandTask(
  val project: Project,
  val commands: List<String>,
  val additionalEnv: Map<String, String> = emptyMap(),
  val useProjectEnv: Boolean = true,
  override val uuid: UUID = UUID.randomUUID(),
) : AbstractSoongTask() {
  override val taskType: TaskType = TaskType.COMMAND

  /** TaskContext */
  private val taskContext: SoongTaskContext =
    SoongTaskContext.create(
      project,
      useProjectArgs = false,
      additionalEnv = additionalEnv,
      useProjectEnv = useProjectEnv,
    )

  override val commandLine: GeneralCommandLine by lazy { taskContext.buildCommandLine(commands) }

  override fun createProcessHandler(processListeners: List<ProcessListener>) =
    SoongCommandTaskProcessHandler(this, processListeners)
}
