package com.google.studiobot.agentsdk.trajectory

/**
 * Represents a single step in the Agent execution trajectory.
 * The Trajectory contains a list of Steps.
 * This encompasses user inputs, model responses, tool calls, and system messages.
 */
interface Step {
    val type: StepType
    val status: StepStatus
    /**
     * Both default to true; an implementation overrides one to drop itself from executionSteps or
     * timelineSteps.
     */
    val isSentToModel: Boolean get() = true
    val isShownInTimeline: Boolean get() = true
}
