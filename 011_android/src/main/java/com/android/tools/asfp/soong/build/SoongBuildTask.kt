/*
 * Turns a build request into one shell command that runs "m" with the context's arguments and the
 * given targets, then passes it to SoongTaskContext to build the command line. The command line is
 * built lazily, on first access. The context is created when the task is constructed.
 */
package com.android.tools.asfp.soong.build

import com.intellij.execution.CommandLineUtil
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SoongBuildTask(
  val project: Project,
  val targets: List<String> = emptyList(),
  val escapeTargets: Boolean = true,
  val additionalArgs: List<String> = emptyList(),
  val useProjectArgs: Boolean = true,
  val additionalEnv: Map<String, String> = emptyMap(),
  val useProjectEnv: Boolean = true,
  override val uuid: UUID = UUID.randomUUID(),
) : AbstractSoongTask() {
  override val taskType: TaskType = TaskType.BUILD

  /** TaskContext */
  private val taskContext: SoongTaskContext =
    SoongTaskContext.create(project, additionalArgs, useProjectArgs, additionalEnv, useProjectEnv)

  /** Final command-line. */
  override val commandLine: GeneralCommandLine by lazy {
    // Each argument is POSIX-quoted, so an argument with spaces stays a single shell word.
    val escapedArgs = taskContext.args.map(CommandLineUtil::posixQuote)
    // Targets are left raw when escapeTargets is false, so the shell can expand them.
    val processedTargets = if (escapeTargets) targets.map(CommandLineUtil::posixQuote) else targets
    // Words are joined with single spaces, for example m, then the quoted args, then the targets.
    taskContext.buildCommandLine(
      (listOf(BUILD_CMD) + escapedArgs + processedTargets).joinToString(" "),
    )
  }

  override fun createProcessHandler(processListeners: List<ProcessListener>) =
    SoongBuildTaskProcessHandler(this, processListeners)

  companion object {
    private const val BUILD_CMD = "m"

    /** Writes [goals] to a temporary file and runs [block] with a task that reads its targets from it. */
    suspend fun <T> withGoalsFile(
      project: Project,
      goals: List<String>,
      block: suspend (SoongBuildTask) -> T,
    ): T =
      withContext(Dispatchers.IO) {
        // The file exists only while block runs and is deleted in finally, even if block throws,
        // so the task must be run inside block.
        val file = Files.createTempFile("asfp-deps", ".txt")
        try {
          Files.writeString(file, goals.joinToString(" "))
          // Only the file path is quoted; the $(< file) substitution stays raw so the shell reads
          // the goals, and -k is passed as an extra argument.
          block(
            SoongBuildTask(
              project = project,
              targets = listOf("\$(< ${CommandLineUtil.posixQuote(file.toString())})"),
              escapeTargets = false,
              additionalArgs = listOf("-k"),
            ),
          )
        } finally {
          Files.deleteIfExists(file)
        }
      }
  }
}
