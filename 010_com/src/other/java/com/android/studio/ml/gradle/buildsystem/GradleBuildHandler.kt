/*
 * Runs a Gradle command line for an agent tool call and turns the streamed build events into a
 * tool Response. GradleBuildHandler parses the command, resolves a Gradle path, and collects
 * events from GradleTaskExecutor. While it collects, it publishes console text, a status and
 * LLM-facing error strings through three state flows. After the stream ends, constructResponse
 * builds the reply from the success flag, test results, collected errors, stderr or the console
 * tail, and maps the final status to a ToolExecutionStatus. The code only ever appends to _errors,
 * so calling handle again on the same instance keeps the earlier entries.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.bot.agents.tools.build.BuildStateProvider
import com.android.studio.ml.bot.agents.tools.build.Status
import com.android.studio.ml.buildsystem.BuildEvent
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Response.ToolExecutionStatus
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.gson.GsonBuilder
import com.intellij.build.events.MessageEvent
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.util.text.StringUtilRt
import fleet.util.enumSetOf
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.update

/**
 * taskExecutor defaults to the shared GradleTaskExecutor instance, and a different executor can be
 * passed in its place.
 */
internal class GradleBuildHandler(val context: ToolContext, val cli: String, val taskExecutor: GradleTaskExecutor = GradleTaskExecutor.getInstance()) : ToolHandler, BuildStateProvider.Active {
    private val _consoleState = MutableStateFlow("")
    override val consoleState: StateFlow<String> = _consoleState.asStateFlow()

    private val _status = MutableStateFlow(Status.Unknown)
    override val status: StateFlow<Status> = _status.asStateFlow()

    private val _errors = MutableStateFlow<List<String>>(emptyList())
    val errors: StateFlow<List<String>> = _errors.asStateFlow()

    /**
     * Error events with these severities still reach the console but are left out of the errors
     * list that goes back in the response.
     */
    private val ignoredEventKinds = enumSetOf(MessageEvent.Kind.STATISTICS, MessageEvent.Kind.SIMPLE)


    override suspend fun handle(): Response {
        // A blank command such as "  " is rejected as a malformed call before any Gradle lookup
        // happens.
        if (cli.isBlank()) {
            val errorMessage = "Error: \"commandLine\" parameter cannot be empty"
            return Response(errorMessage, errorMessage, ToolExecutionStatus.MALFORMATTED_TOOL_CALL)
        }
        val path = try {
            GradlePathFinder.suggestGradlePathForAgent(context.project)
        } catch (e: IllegalStateException) {
            // Only IllegalStateException from the path lookup becomes an ERROR_OCCURRED response
            // carrying the exception message; other exceptions propagate.
            return Response("Error", e.message, ToolExecutionStatus.ERROR_OCCURRED)
        }
        thisLogger().info("Building: $cli")
        val cmd = GradleCliParser().parse(cli)

        val console = StringBuilder()
        var stdErr = StringBuilder()
        val testResults = mutableListOf<BuildEvent.TestResult>()
        var buildFinishedMessage: String? = null
        var buildSuccessful = true
        try {
            // onStart sets Waiting before the first event, and flowOn moves the executor and
            // onStart onto Dispatchers.IO. onCompletion changes status only on abnormal end:
            // cancellation gives Interrupted and any other throwable gives Unknown.
            taskExecutor.execute(context.project, path, cmd.tasks, cmd.cliOptions)
                .onStart { _status.value = Status.Waiting }
                .flowOn(Dispatchers.IO)
                .onCompletion { t -> if(t != null) _status.value = (if (t is CancellationException) Status.Interrupted else Status.Unknown) }
                .collect { event ->
                    when (event) {
                        is BuildEvent.Error -> {
                            if (!ignoredEventKinds.contains(event.severity)) {
                                _errors.update { it + formatErrorForLlm(event) }
                            }
                            console.append(formatErrorForConsole(event))
                        }

                        is BuildEvent.Output -> {
                            // A leading carriage return overwrites the last console line (progress output).
                            if (event.text.startsWith("\r")) {
                                // For "\rProgress 50%", the text "Progress 50%" is passed on to
                                // take the place of the last console line.
                                val textToReplace = event.text.substring(1)
                                replaceLastLineWith(console, textToReplace)
                            } else {
                                console.append(event.text)
                            }
                            // Stderr is kept apart so a failed build with no collected errors can
                            // still report it.
                            if (!event.isStdOut) {
                                stdErr.append(event.text)
                            }
                        }

                        is BuildEvent.TestResult -> testResults.add(event)
                        is BuildEvent.Failed -> {
                            // Failed leaves buildFinishedMessage null, so the failure reply falls
                            // back to "Build Failed".
                            console.append("Build Failed: ${event.e}")
                            buildSuccessful = false

                            _status.value = Status.Failed
                        }

                        is BuildEvent.Finished -> {
                            // Each Finished event sets the status anew, so the last one received
                            // decides the final status.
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
                    }
                    // The console snapshot is published after every event so observers see output
                    // as it arrives.
                    _consoleState.value = console.toString()
                }
        } catch (e: java.util.concurrent.CancellationException) {
            // Cancellation is rethrown instead of being reported as a build failure; onCompletion
            // has already set Interrupted.
            throw e
        } catch (e: Exception) {
            // Any other exception, including one thrown while collecting, is reported as a failed
            // build.
            console.append("Build Failed: ${e.message}")
            buildSuccessful = false
            _status.value = Status.Failed
            _consoleState.value = console.toString()
        }

        // Keep only the tail of the console output.
        _consoleState.value = console.lines().takeLast(1000).joinToString("\n")

        return constructResponse(buildSuccessful, buildFinishedMessage, stdErr.toString(), testResults)
    }

    private fun constructResponse(
        successful: Boolean,
        message: String?,
        stdErr: String,
        testResults: List<BuildEvent.TestResult>
    ): Response {
        // On success the reply uses fixed text, not buildFinishedMessage. If the stream ended with
        // no Finished event, the status is still Waiting, which maps to BUILD_INTERRUPTED.
        if (successful) {
            val statusMessage = buildString {
                append("Build finished successfully.")
                if (testResults.isNotEmpty()) {
                    append('\n')
                    append(constructTestResultsMessage(testResults))
                }
            }
            return Response(statusMessage, null, status.value.toExecutionStatus())
        }

        // A failed build that produced test results returns only the test summary, and the
        // collected errors and stderr are dropped.
        if (testResults.isNotEmpty()) {
            return Response(constructTestResultsMessage(testResults), null, status.value.toExecutionStatus())
        }
        val errorMessage = message ?: "Build Failed"
        val detectedErrors = _errors.value
        return if (detectedErrors.isEmpty()) {
            // When stderr is empty, the trimmed console tail is used as the error content.
            val errorContent = stdErr.ifEmpty {
                consoleState.value
            }
            Response(null, "$errorContent\n$errorMessage", status.value.toExecutionStatus())
        } else {
            Response(null, "${detectedErrors.joinToString("\n")}\n${errorMessage}", status.value.toExecutionStatus())
        }
    }

    private fun constructTestResultsMessage(testResults: List<BuildEvent.TestResult>): String = buildString {
        // For 3 passed and 1 failed result, the summary reads "Test Results: 3 passed, 0 skipped,
        // 1 failed."
        val groupedTests = testResults.groupBy { it.status }
        val passedCount = groupedTests[BuildEvent.TestStatus.PASSED]?.size ?: 0
        val skippedCount = groupedTests[BuildEvent.TestStatus.SKIPPED]?.size ?: 0
        val failed = groupedTests[BuildEvent.TestStatus.FAILED] ?: emptyList()
        append("Test Results: $passedCount passed, $skippedCount skipped, ${failed.size} failed.")
        if (failed.isNotEmpty()) {
            append("\nFailed tests details:").append('\n')
            // Failed tests are sorted by name for a stable order. Their output is split into
            // stdout and stderr by isStdOut, and line separators are normalized.
            val testsDetails = failed.sortedBy { it.testName }.map { test ->
                mapOf("testName" to test.testName,
                    "stacktrace" to StringUtilRt.convertLineSeparators(test.error),
                    "stdout" to StringUtilRt.convertLineSeparators(test.output.filter { it.isStdOut }.joinToString("") { it.text }),
                    "stderr" to StringUtilRt.convertLineSeparators(test.output.filter { !it.isStdOut }.joinToString("") { it.text }))
            }
            // HTML escaping is disabled so characters such as < and > in stack traces appear as
            // written in the JSON.
            append(GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(testsDetails))

        }
    }

    private fun Status.toExecutionStatus(): ToolExecutionStatus {
        return when (this) {
            // Waiting at this point means no event set a final status, so it is treated the same
            // as an interruption.
            Status.Waiting -> ToolExecutionStatus.BUILD_INTERRUPTED
            Status.Interrupted -> ToolExecutionStatus.BUILD_INTERRUPTED
            Status.FinishedSuccessfully -> ToolExecutionStatus.BUILD_FINISHED_SUCCESSFULLY
            Status.FinishedWithErrors -> ToolExecutionStatus.BUILD_FINISHED_WITH_ERRORS
            Status.Failed -> ToolExecutionStatus.BUILD_FAILED
            Status.Unknown -> ToolExecutionStatus.ERROR_OCCURRED
        }
    }
}
