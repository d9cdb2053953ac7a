/*
 * Runs a list of shell commands as one chained command inside the lunch environment that a run
 * configuration describes. The command text is echoed to the console, and output streams there
 * while it is also captured. A cancelled run or a nonzero exit code becomes an ExecutionException;
 * for a failure, the message carries a short tail of the output.
 */
package com.android.tools.asfp.run.app

import com.android.tools.asfp.run.configs.SoongDeployRunConfiguration
import com.android.tools.asfp.run.configs.SoongRunConfigurationBase
import com.android.tools.idea.run.configuration.execution.ExecutionUtils
import com.intellij.execution.ExecutionException
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.Key

fun interface LunchCommandRunner {
  @Throws(ExecutionException::class)
  fun run(commands: List<String>, console: ConsoleView, indicator: ProgressIndicator)

  companion object {
    // The lunch target and working directory are read each time the returned runner runs, so a
    // missing one fails that run rather than construction.
    fun of(configuration: SoongRunConfigurationBase): LunchCommandRunner =
      LunchCommandRunner { commands, console, indicator ->
        val lunchTarget = configuration.projectLunchTarget
                          ?: throw ExecutionException("Lunch target not found.")
        // Joining with && stops the chain at the first failing command.
        val commandText = commands.joinToString(" && ")
        val commandLine = SoongDeployRunConfiguration.createCommandLineForText(
          configuration.workingDirectory ?: throw ExecutionException("Working directory not found."),
          lunchTarget,
          configuration.commandEnvironment,
          commandText,
          args = emptyList(),
        )
        ExecutionUtils.println(console, "$ $commandText")
        val output = CapturingProcessHandler(commandLine)
          .apply {
            // The listener streams output live; CapturingProcessHandler still keeps the full text
            // for the failure message.
            addProcessListener(object : ProcessListener {
              override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
                console.print(event.text, ConsoleViewContentType.getConsoleViewType(outputType))
              }
            })
          }
          .runProcessWithProgressIndicator(indicator)
        when {
          output.isCancelled -> throw ExecutionException("'$commandText' was cancelled.")
          output.exitCode != 0 -> {
            // stderr comes first, so with 2 stderr and 10 stdout non-blank lines, only the last 5
            // stdout lines remain.
            val tail = (output.stderr.lines() + output.stdout.lines())
              .map { it.trim() }
              .filter { it.isNotEmpty() }
              .takeLast(5)
              .joinToString("\n")
            throw ExecutionException(
              "'$commandText' failed with exit code ${output.exitCode}" +
              if (tail.isNotEmpty()) ":\n$tail" else ".",
            )
          }
        }
      }
  }
}
