package com.google.studiobot.agentsdk.tools

import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.trajectory.TrajectoryImpl
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import java.util.UUID
import java.util.WeakHashMap

/**
 * A tool call's handler in the agent SDK's form: it [run]s on its [step], showing its progress as the step's payload and
 * setting the step's response. As the agent framework's handler, it answers that response.
 */
interface ToolHandler : com.google.aiplugin.agents.ToolHandler {
  suspend fun run(step: MutableToolCallStep, trajectory: Trajectory)

  override suspend fun handle(): Response {
    run(step, TrajectoryImpl(UUID.randomUUID().toString()))
    return step.response ?: Response.error("The tool answered nothing.", ToolExecutionStatus.ERROR_OCCURRED)
  }
}

private val steps = WeakHashMap<ToolHandler, MutableToolCallStep>()

/** The step this handler's call runs on, made on first use (the chat shows its payload while it runs). */
val ToolHandler.step: MutableToolCallStep
  get() = synchronized(steps) { steps.getOrPut(this) { MutableToolCallStep(javaClass.simpleName, emptyMap(), UUID.randomUUID().toString()) } }
