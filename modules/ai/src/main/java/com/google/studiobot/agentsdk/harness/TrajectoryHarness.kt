package com.google.studiobot.agentsdk.harness

import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.trajectory.TrajectoryImpl

/** Runs an agent over a trajectory: asks the model, adds its answers and runs the tools it calls, until it is done. */
interface TrajectoryHarness {
  /** Runs [trajectory] with [context]'s model; [toolCallProcessor] runs the tool calls; [trajectoryUpdater] is told
   *  before each model request. */
  suspend fun run(
    trajectory: TrajectoryImpl,
    context: InvocationContext,
    toolCallProcessor: ToolCallProcessor,
    trajectoryUpdater: ((Trajectory) -> Unit)? = null,
  )

  companion object {
    fun getDefaultHarness(): TrajectoryHarness = DefaultTrajectoryHarness()
  }
}
