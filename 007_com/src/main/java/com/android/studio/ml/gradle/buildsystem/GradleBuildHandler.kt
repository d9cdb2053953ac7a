/*
 * Runs a list of Gradle tasks for an agent tool call and turns the streamed build events into a
 * Response. handle() resolves a build path, then collects the executor's event flow. As events
 * arrive, it updates three state flows (console text, status and extracted errors), which
 * observers can read while the build runs. Once collection ends, the console is cut down to its
 * last lines, and constructResponse builds the reply from the success flag, the finish message and
 * the captured stderr.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.bot.agents.tools.build.BuildStateProvider
import com.android.studio.ml.bot.agents.tools.build.Status
import com.android.studio.ml.buildsystem.BuildEvent
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Response.ToolExecutionStatus
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.build.events.MessageEvent
import com.intellij.openapi.diagnostic.Logger
import fleet.util.enumSetOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.update
import java.util.concurrent.CancellationException

/**
 * Handler for tools responsible for gradle builds.
 */
class GradleBuildHandler(
  val context: ToolContext,
  val tasks: List<String>,
  val taskExecutor: GradleTaskExecutor = GradleTaskExecutor.getInstance(),
) : ToolHandler, BuildStateProvider.Active {
  /** [tasks] joined with spaces, as the agent SDK's build tools hand them on. */
  constructor(context: ToolContext, tasks: String) : this(context, tasks.split(' ').filter { it.isNotBlank() })

  /**
   * Holds the whole accumulated console text, replaced after every event rather than appended to.
   */
  private val _consoleState = MutableStateFlow("")
  override val consoleState = _consoleState.asStateFlow()
  /**
   * Starts as Unknown; onStart moves it to Waiting, and only Failed or Finished events, exceptions
   * or cancellation move it on from there.
   */
  private val _status = MutableStateFlow<Status>(Status.Unknown)
  override val status = _status.asStateFlow()
  /**
   * handle() never clears this, so errors from an earlier call on the same instance stay in the
   * list.
   */
  private val _errors = MutableStateFlow<List<String>>(emptyList())
  val errors = _errors.asStateFlow()

  /**
   * Do not include Info (`STATISTICS`, `SIMPLE`) in errors.
   * See [MessageEvent.Kind].
   */
  private val ignoredEventKinds = enumSetOf(MessageEvent.Kind.STATISTICS, MessageEvent.Kind.SIMPLE)

  override suspend fun handle(): Response {
    val path =
      try {
        // If no path is found, the IllegalStateException becomes an ERROR_OCCURRED response before
        // any state flow is touched.
        GradlePathFinder.suggestGradlePathForAgent(context.project)
      } catch (e: IllegalStateException) {
        return Response("Error", e.message, ToolExecutionStatus.ERROR_OCCURRED)
      }

    val logger = Logger.getInstance(GradleBuildHandler::class.java)
    logger.info("Building: ${tasks.joinToString(" ")}")

    val console = StringBuilder()
    val stdErr = StringBuilder()
    var buildFinishedMessage: String? = null
    var buildSuccessful = true

    try {
      // flowOn moves only the upstream part (execute and onStart) onto Dispatchers.IO;
      // onCompletion and collect run in the caller's context.
      taskExecutor.execute(context.project, tasks, path)
        .onStart { _status.value = Status.Waiting }
        .flowOn(Dispatchers.IO)
        .onCompletion {
          // A null cause means normal completion, which leaves the status as the Finished or
          // Failed event set it.
          if (it != null) {
            if (it is CancellationException) {
              _status.value = Status.Interrupted
            } else {
              // Completed with a non-cancellation exception: the outcome is unknown.
              _status.value = Status.Unknown
            }
          }
        }
        .collect { event ->
          when (event) {
            is BuildEvent.Error -> {
              // Every error event reaches the console, but only kinds other than STATISTICS and
              // SIMPLE are kept for the response.
              if (event.severity !in ignoredEventKinds) {
                _errors.update { errors -> errors + formatErrorForLlm(event) }
              }
              console.append(formatErrorForConsole(event))
            }
            is BuildEvent.Output -> {
              // A leading "\r" means the text replaces the last console line.
              if (event.text.startsWith("\r")) {
                // Drops only the leading "\r", so "\r50%" replaces the last console line with
                // "50%".
                val textToDisplay = event.text.substring(1)
                console.replaceLastLineWith(textToDisplay)
              } else {
                console.append(event.text)
              }
              if (!event.isStdOut) {
                // Capture stderr for errors.
                stdErr.append(event.text)
              }
            }
            is BuildEvent.Failed -> {
              console.append("Build Failed: ${event.e}")
              // Sends constructResponse down its error branch.
              buildSuccessful = false
              _status.value = Status.Failed
            }
            is BuildEvent.Finished -> {
              // Kept for the response, either as its output or as the last line of its error
              // message.
              buildFinishedMessage = buildString {
                append("Build finished ")
                if (event.isSuccessful) {
                  append("successfully.")
                  _status.value = Status.FinishedSuccessfully
                } else {
                  append("with errors.")
                  buildSuccessful = false
                  _status.value = Status.FinishedWithErrors
                }
              }
              console.append(buildFinishedMessage)
            }
            is BuildEvent.TestResult -> {}
          }
          _consoleState.value = console.toString()
        }
    } catch (e: CancellationException) {
      // Rethrown so that cancellation propagates; the status stays as onCompletion left it.
      throw e
    } catch (e: Exception) {
      // Any other exception, from the executor or from collection, is reported as Failed,
      // overriding the Unknown set by onCompletion.
      console.append("Build Failed: ${e.message}")
      buildSuccessful = false
      _status.value = Status.Failed
      _consoleState.value = console.toString()
    }

    // Trimming happens only here; during the build, the full text is published.
    _consoleState.value = console.lines().takeLast(MAX_CONSOLE_LINES).joinToString("\n")
    return constructResponse(buildSuccessful, buildFinishedMessage, stdErr.toString())
  }

  /**
   * Construct the [Response] from all related output.
   *
   * If the build was successful, give summary as [Response.output].
   *
   * If the build failed with detected errors, give those errors as the error details.
   *
   * Otherwise give the stderr output, or the console output if stderr is empty, as the error details.
   */
  private fun constructResponse(successful: Boolean, message: String?, stdErr: String): Response {
    if (successful) {
      return Response(
        output = message ?: "Build finished successfully.",
        status = status.value.toExecutionStatus(),
      )
    } else {
      val errorMessage = message ?: "Build Failed"
      return _errors.value.let {
        // With no extracted errors, stderr is used, or the already trimmed console if stderr is
        // empty: an empty stderr and a null message give "<console tail>\nBuild Failed".
        if (it.isEmpty()) {
          Response(
            errorMessage = "${stdErr.ifEmpty { consoleState.value }}\n$errorMessage",
            status = status.value.toExecutionStatus(),
          )
        } else {
          Response(
            errorMessage = "${it.joinToString("\n")}\n$errorMessage",
            status = status.value.toExecutionStatus(),
          )
        }
      }
    }
  }

  private fun Status.toExecutionStatus() =
    when (this) {
      // A flow that ends without an exception and without a Failed or Finished event is still
      // Waiting here, and is reported as interrupted.
      Status.Waiting -> ToolExecutionStatus.BUILD_INTERRUPTED
      Status.Interrupted -> ToolExecutionStatus.BUILD_INTERRUPTED
      Status.FinishedSuccessfully -> ToolExecutionStatus.BUILD_FINISHED_SUCCESSFULLY
      Status.FinishedWithErrors -> ToolExecutionStatus.BUILD_FINISHED_WITH_ERRORS
      Status.Failed -> ToolExecutionStatus.BUILD_FAILED
      Status.Unknown -> ToolExecutionStatus.ERROR_OCCURRED
    }
}
