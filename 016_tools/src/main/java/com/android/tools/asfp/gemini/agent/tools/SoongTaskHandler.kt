/*
 * Runs a Soong task for an agent tool call and mirrors its progress into two observable flows:
 * accumulated console text and a coarse build status. handle() gets a task from the subclass
 * through createTask, then execute() submits it to the project's SoongExecutionManager, streams
 * process output into the console flow as it arrives, and maps the final TaskStatus to a Response.
 * Cancellation and other exceptions are caught in handle(), which returns an error Response
 * carrying a serialized SoongTaskResult. Both flows belong to the handler instance, so its console
 * text accumulates across everything that instance runs.
 */
package com.android.tools.asfp.gemini.agent.tools

import com.android.studio.ml.bot.agents.tools.build.BuildStateProvider
import com.android.studio.ml.bot.agents.tools.build.Status
import com.android.tools.asfp.soong.build.AbstractSoongTask
import com.android.tools.asfp.soong.build.SoongExecutionManager
import com.android.tools.asfp.soong.build.SoongTaskResult
import com.android.tools.asfp.soong.build.TaskStatus
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

abstract class SoongTaskHandler<T : SoongTaskArgs>(val context: ToolContext, val args: T) :
    ToolHandler, BuildStateProvider.Active {

    private val project: Project = context.project

    /**
     * Console text only grows by appending; nothing here clears it.
     */
    private val _consoleState = MutableStateFlow("")
    override val consoleState: StateFlow<String> = _consoleState.asStateFlow()

    /**
     * Starts as Unknown, becomes Waiting when execute begins, and ends in whatever status the
     * result branch or catch block sets.
     */
    private val _status = MutableStateFlow(Status.Unknown)
    override val status: StateFlow<Status> = _status.asStateFlow()

    abstract val taskName: String

    abstract fun createTask(args: T): AbstractSoongTask

    override suspend fun handle(): Response {
        // The task is created outside the try block, so an exception from createTask is not caught
        // here and reaches the caller.
        val task = createTask(args)

        try {
            return execute(task)
        } catch (e: CancellationException) {
            SoongExecutionManager.getInstance(project).stop()
            _consoleState.value += "$taskName interrupted!"
            _status.value = Status.Interrupted
            return SoongTaskResult(
                    type = task.taskType,
                    status = TaskStatus.CANCELLED,
                    error = e.message,
                )
                .let { res -> Response.error(res.toJson(), Response.ToolExecutionStatus.BUILD_INTERRUPTED) }
        } catch (error: Exception) {
            _consoleState.value += error.stackTraceToString()
            _consoleState.value += "\n$taskName failed!"
            _status.value = Status.Failed
            return SoongTaskResult(
                    type = task.taskType,
                    status = TaskStatus.FAILED,
                    error = error.message,
                )
                .let { res -> Response.error(res.toJson(), Response.ToolExecutionStatus.BUILD_FAILED) }
        }
    }

    suspend fun execute(task: AbstractSoongTask): Response {
        // Set before submission, so observers see Waiting for as long as the task is queued or
        // running.
        _status.value = Status.Waiting
        val res =
            SoongExecutionManager.getInstance(project)
                .executeWithoutUI(
                    task = task,
                    processListeners =
                        listOf(
                            object : ProcessListener {
                                override fun onTextAvailable(
                                    event: ProcessEvent,
                                    outputType: Key<*>,
                                ) {
                                    // update applies the append atomically, so output chunks from
                                    // the process listener are added in arrival order without
                                    // losing a concurrent write.
                                    _consoleState.update { it + event.text }
                                }
                            }
                        ),
                )
                .await()
        // Only SUCCESS and FINISHED_WITH_ERRORS produce Response.success; FAILED, BUSY and every
        // other status produce Response.error, each with the result serialized by toJson.
        return when (res.status) {
            TaskStatus.FAILED -> {
                _status.value = Status.Failed
                // A failed result whose error is null still appends "Unknown error" before the
                // failure line.
                _consoleState.value += res.error ?: "Unknown error"
                _consoleState.value += "\n$taskName failed!"
                Response.error(
                    res.toJson(),
                    Response.ToolExecutionStatus.BUILD_FAILED,
                )
            }

            TaskStatus.SUCCESS -> {
                _status.value = Status.FinishedSuccessfully
                _consoleState.value += "$taskName successful!"
                Response.success(
                    res.toJson(),
                    Response.ToolExecutionStatus.BUILD_FINISHED_SUCCESSFULLY,
                )
            }

            // BUSY means another Soong task is still running; the visible status is Failed, but
            // the response uses ERROR_OCCURRED rather than BUILD_FAILED.
            TaskStatus.BUSY -> {
                _status.value = Status.Failed
                _consoleState.value +=
                    "Another Soong task is still running. Wait for it to finish or cancel it!"
                Response.error(res.toJson(), Response.ToolExecutionStatus.ERROR_OCCURRED)
            }

            TaskStatus.FINISHED_WITH_ERRORS -> {
                _status.value = Status.FinishedWithErrors
                _consoleState.value += "$taskName finished with errors!"
                Response.success(
                    res.toJson(),
                    Response.ToolExecutionStatus.BUILD_FINISHED_WITH_ERRORS,
                )
            }

            else -> {
                // Any status not named above, CANCELLED among them, resets the status to Unknown
                // and returns ERROR_OCCURRED.
                _status.value = Status.Unknown
                _consoleState.value += "$taskName status unknown!"
                Response.error(res.toJson(), Response.ToolExecutionStatus.ERROR_OCCURRED)
            }
        }
    }

}
