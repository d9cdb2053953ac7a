package com.google.studiobot.agentsdk.harness

import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.TrajectoryImpl
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStepImpl
import com.google.studiobot.agentsdk.trajectory.UserQueryType
import com.google.studiobot.datamodel.data.Blob

/**
 * Runs an agent over a trajectory.
 *
 * It takes a [TrajectoryImpl] and executes the following steps:
 * 1. Add the user query to the trajectory.
 * 2. Run a [TrajectoryHarness] on the trajectory with the provided [InvocationContext].
 * 3. Remove the ephemeral steps from the trajectory.
 *
 * @param trajectory The shared mutable trajectory.
 * @param context The invocation context passed to the harness.
 * @param toolProcessor The [ToolCallProcessorImpl] to process function calls during generation.
 */
internal class AgentExecutor(
  private val trajectory: TrajectoryImpl,
  private val context: InvocationContext,
  private val toolProcessor: ToolCallProcessorImpl,
  private val steerMessageProvider: (suspend () -> List<Step>)? = null,
) {

  suspend fun submitUserQuery(
    query: String,
    blobs: List<Blob>,
    payloads: List<UserQueryStep.UserQueryPayload>,
  ) {
    // The query step goes in before the harness runs, so the harness sees it as the newest step.
    trajectory.addStep(
      UserQueryStepImpl(trajectory.newStepId(), query, UserQueryType.DEFAULT, blobs, payloads)
    )
    run()
  }

  suspend fun runSubAgent(agentQuery: String?) {
    // A null query runs the harness on the existing trajectory without adding a step.
    if (agentQuery != null) {
      this.trajectory.addStep(
        UserQueryStepImpl(this.trajectory.newStepId(), agentQuery, UserQueryType.SUB_AGENT)
      )
    }
    run()
  }

  internal suspend fun run() {
    val harness = createHarness()
    harness.run(
      trajectory = this.trajectory,
      context = this.context,
      toolProcessor = this.toolProcessor,
      steerMessageProvider = this.steerMessageProvider,
    )
    // Only reached when the harness returns normally; if it throws, ephemeral steps stay in the
    // trajectory.
    trajectory.cleanUpEphemeralSteps()
  }

  /** Creates a TrajectoryHarness for this executor. */
  fun createHarness(): TrajectoryHarness {
    // Each run gets a fresh harness, so no harness state carries over between runs.
    return DefaultTrajectoryHarness()
  }
}
