package com.google.studiobot.agentsdk.harness

import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep

/** Runs a tool call that the model made, filling its step's payload, response and status. */
interface ToolCallProcessor {
  suspend fun handleToolCall(step: MutableToolCallStep, context: InvocationContext)
}
