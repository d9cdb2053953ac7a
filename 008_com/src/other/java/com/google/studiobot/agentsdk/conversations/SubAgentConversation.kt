/*
 * Runs a child agent conversation inside a parent's tool invocation, taking its project,
 * environment, clock and event dispatcher from the parent context. Its trajectory is built when
 * the object is created, linked to the parent's current trajectory, and its events go to the
 * parent's dispatcher. submitUserQuery initializes the conversation, announces the start and runs
 * an AgentExecutor with a context derived from the parent. A HarnessException becomes an error log
 * plus a finished hand_off step, so the parent gets a result rather than an exception; any other
 * throwable is rethrown.
 */
package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.harness.AgentExecutor
import com.google.studiobot.agentsdk.impl.tools.HandOffTool
import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.tools.InvocationContextImpl
import com.google.studiobot.agentsdk.tools.getAllToolSets
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStepImpl
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.SubAgentTrajectory
import com.google.studiobot.agentsdk.trajectory.ToolCallPayloadSnapshotter
import com.google.studiobot.agentsdk.trajectory.UserLogStepImpl
import com.google.studiobot.datamodel.harness.HarnessException
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.project.Project
import kotlinx.datetime.Clock

/**
 * A Conversation that is spawned by a parent agent to accomplish a specific task.
 */
class SubAgentConversation(
  agentConfiguration: AgentConfiguration,
  private val parentContext: InvocationContext,
  clock: Clock = (parentContext as? InvocationContextImpl)?.clock ?: Clock.System
) : BaseConversationImpl(
  agentConfiguration = agentConfiguration,
  agentExecutionContext = null,
  clock = clock
) {
  override val isSubAgent: Boolean get() = true

  // The trajectory of this sub-agent execution.
  override val trajectory = createTrajectory()

  override val project: Project get() = parentContext.project

  override val agentEnvironment: AgentEnvironment
    get() = (parentContext as InvocationContextImpl).agentEnvironment

  /**
   * Runs during construction, so a parentContext that is not an InvocationContextImpl, or has a
   * null currentTrajectory, makes construction throw.
   */
  private fun createTrajectory(): SubAgentTrajectory {
    val tools = getAllToolSets(agentEnvironment.toolsProviders, project)
    val snapshotter = ToolCallPayloadSnapshotter(tools)

    val parentInvocationContext = parentContext as InvocationContextImpl
    return SubAgentTrajectory(
      id = java.util.UUID.randomUUID().toString(),
      parent = parentInvocationContext.currentTrajectory!!,
      toolCallPayloadSnapshotter = snapshotter,
      clock = clock
    ).apply {
      // Events emitted by this trajectory reach the same dispatcher used by dispatch below.
      eventDispatcher = parentInvocationContext.eventDispatcher
    }
  }

  suspend fun submitUserQuery(text: String) {
    initialize()
    var err: Throwable? = null
    dispatch(ConversationEvent.UserQueryStarted(trajectory.id, parentContext.trajectoryId))
    try {
      // Set up invocation context.
      val invocationContext = (parentContext.makeSubAgentContext(
        trajectory.id,
      ) as InvocationContextImpl).copy(currentTrajectory = trajectory)

      insertCurrentTime()

      val executor = AgentExecutor(trajectory, invocationContext, toolCallProcessor = toolCallProcessor)
      executor.runSubAgent(text)
    } catch (e: HarnessException) {
      err = e
      trajectory.addStep(
        UserLogStepImpl(
          stepId = trajectory.newStepId(),
          message = "CONVERSATION ENDED DUE TO INTERNAL ERROR: ${e.message}",
          severity = Severity.ERROR
        )
      )
      // Automatically hands off to user with internal error.
      // Process hand_off tool call.
      val args = mapOf("result" to "INTERNAL ERROR: ${e.message}")
      // The step is finished by hand here: DONE, with a SUB_AGENT_RESULT response carrying the
      // error text, so the run ends the way a normal hand-off would. Its status changes are
      // reported as ToolCallStatusChanged events.
      val step = MutableToolCallStepImpl(
        name = "hand_off",
        args = args,
        id = java.util.UUID.randomUUID().toString(),
      ) { s, old, new ->
        dispatch(ConversationEvent.ToolCallStatusChanged(trajectory.id, s, old, new))
      }
      step.updatePayload(HandOffTool.createPayload(arguments = HandOffTool.Args("INTERNAL ERROR: ${e.message}")))
      step.response = Response.success("INTERNAL ERROR: ${e.message}", ToolExecutionStatus.SUB_AGENT_RESULT)
      step.status = StepStatus.DONE
      trajectory.addStep(step)
    } catch (e: Throwable) {
      // Records the failure for the finish event before the throwable propagates.
      err = err ?: e
      throw e
    } finally {
      // A handled HarnessException is still reported as err here, even though the method then
      // returns normally.
      dispatch(ConversationEvent.UserQueryFinished(trajectory.id, err))
    }
  }

  /**
   * Every event from this conversation goes straight to the parent context's dispatcher.
   */
  override fun dispatch(event: ConversationEvent) {
    parentContext.eventDispatcher.invoke(event)
  }
}
