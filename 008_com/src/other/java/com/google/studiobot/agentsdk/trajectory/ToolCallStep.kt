package com.google.studiobot.agentsdk.trajectory

import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.datamodel.tools.Response

/**
 * A [Step] representing a call to a tool.
 */
interface ToolCallStep : Step {
  /**
   * Used as the key to find the tool's payload serializer when persisting.
   */
  val toolName: String
  val args: Map<String, String>
  override val status: StepStatus
  val payload: ToolCallPayload<out Any>?
  /** Returns [Response] that stores the result or the error of the tool call */
  val response: Response
}
