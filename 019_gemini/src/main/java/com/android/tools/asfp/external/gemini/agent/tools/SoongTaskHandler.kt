/*
 * Runs one Soong build task for an agent tool call and mirrors its progress into the step's
 * payload. run builds the task through the subclass hook, publishes the initial payload and hands
 * off to execute. execute marks the payload Waiting, attaches a listener that appends process
 * output to consoleState, awaits the execution manager's result and maps its status to a final
 * Status and Response. Every change rebuilds payload through updatePayload and is pushed at once
 * with step.updatePayload. Subclasses supply the task, the initial payload and how to copy it with
 * a new status or console text.
 */
package com.android.tools.asfp.external.gemini.agent.tools

import com.android.studio.ml.bot.agents.tools.build.Status
import com.android.tools.asfp.soong.build.AbstractSoongTask
import com.android.tools.asfp.soong.build.SoongExecutionManager
import com.android.tools.asfp.soong.build.SoongTaskResult
import com.android.tools.asfp.soong.build.TaskStatus
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.util.Key

import java.util.concurrent.CancellationException

/** Abstract handler for Soong task execution via ToolHandler interface. */
abstract class SoongTaskHandler<ArgsT : SoongTaskArgs, PayloadT : SoongTaskPayload<ArgsT>>(
  val context: ToolContext,
  val args: ArgsT,
) : ToolHandler {

  private val project = context.project
  /**
   * Replaced rather than changed in place: each transition stores a new value built by
   * updatePayload.
   */
  private var payload: PayloadT = createPayload(args)

  abstract fun createTask(args: ArgsT): AbstractSoongTask

  abstract fun createPayload(args: ArgsT): PayloadT

  /**
   * The defaults keep the current status and console text, so callers pass only the part that
   * changes.
   */
  abstract fun updatePayload(
    payload: PayloadT,
    status: Status = payload.status,
    consoleState: String = payload.consoleState,
  ): PayloadT

  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    val task = createTask(args)
    val taskName = payload.taskName

    step.updatePayload(payload)

    val response =
      try {
        execute(step, task, taskName)
      } catch (e: CancellationException) {
        // Stops the project's shared Soong execution before recording Interrupted. Rethrowing lets
        // the cancellation propagate, so no response is set.
        SoongExecutionManager.getInstance(project).stop()
        payload =
          updatePayload(
            payload,
            status = Status.Interrupted,
            consoleState = payload.consoleState + taskName + " interrupted!",
          )
        step.updatePayload(payload)
        throw e
      } catch (e: Exception) {
        payload =
          updatePayload(
            payload,
            status = Status.Failed,
            consoleState =
              payload.consoleState + e.stackTraceToString() + "\n" + taskName + " failed!",
          )
        step.updatePayload(payload)
        val soongResult = SoongTaskResult(task.taskType, TaskStatus.FAILED, e.message)
        Response.error(soongResult.toJson(), ToolExecutionStatus.BUILD_FAILED)
      }

    // Reached only when the task was not cancelled.
    step.response = response
  }

  suspend fun execute(
    step: MutableToolCallStep,
    task: AbstractSoongTask,
    taskName: String,
  ): Response {
    payload = updatePayload(payload, status = Status.Waiting)
    step.updatePayload(payload)

    val listener =
      object : ProcessListener {
        override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
          val text = event.text
          // Locks the listener object so overlapping output callbacks cannot lose text in the
          // read-append-write of payload.
          synchronized(this) {
            payload = updatePayload(payload, consoleState = payload.consoleState + text)
            step.updatePayload(payload)
          }
        }
      }

    val deferred =
      SoongExecutionManager.getInstance(project).executeWithoutUI(task, listOf(listener))
    // Suspends until the task ends, and coroutine cancellation surfaces here as the
    // CancellationException handled in run.
    val soongResult = deferred.await()

    // SUCCESS and FINISHED_WITH_ERRORS yield success responses because the build ran, while every
    // other status yields an error response.
    return when (soongResult.status) {
      TaskStatus.SUCCESS -> {
        payload =
          updatePayload(
            payload,
            status = Status.FinishedSuccessfully,
            consoleState = payload.consoleState + taskName + " successful!",
          )
        step.updatePayload(payload)
        Response.success(soongResult.toJson(), status = ToolExecutionStatus.BUILD_FINISHED_SUCCESSFULLY)
      }
      TaskStatus.FINISHED_WITH_ERRORS -> {
        payload =
          updatePayload(
            payload,
            status = Status.FinishedWithErrors,
            consoleState = payload.consoleState + taskName + " finished with errors!",
          )
        step.updatePayload(payload)
        Response.success(soongResult.toJson(), status = ToolExecutionStatus.BUILD_FINISHED_WITH_ERRORS)
      }
      // BUSY means another Soong task holds the manager, so the message names no task.
      TaskStatus.BUSY -> {
        payload =
          updatePayload(
            payload,
            status = Status.Failed,
            consoleState =
              payload.consoleState +
                "Another Soong task is still running. Wait for it to finish or cancel it!",
          )
        step.updatePayload(payload)
        Response.error(soongResult.toJson(), status = ToolExecutionStatus.ERROR_OCCURRED)
      }
      TaskStatus.FAILED -> {
        payload =
          updatePayload(
            payload,
            status = Status.Failed,
            consoleState =
              payload.consoleState + (soongResult.error ?: "Unknown error") + "\n" + taskName + " failed!",
          )
        step.updatePayload(payload)
        Response.error(soongResult.toJson(), status = ToolExecutionStatus.BUILD_FAILED)
      }
      else -> {
        payload =
          updatePayload(
            payload,
            status = Status.Unknown,
            consoleState = payload.consoleState + taskName + " status unknown!",
          )
        step.updatePayload(payload)
        Response.error(soongResult.toJson(), status = ToolExecutionStatus.ERROR_OCCURRED)
      }
    }
  }
}
