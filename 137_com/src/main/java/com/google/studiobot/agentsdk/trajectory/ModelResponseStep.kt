package com.google.studiobot.agentsdk.trajectory

import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.models.ToolCall

/**
 * A step that represents a response from the language model.
 *
 * This step is added to the trajectory when the model returns a response. It can contain several
 * types of data, including thinking messages, a direct text response, or a request to call
 * tools.
 */
interface ModelResponseStep : Step {
  /** The model's internal thinking process, if available. Otherwise, null. */
  val thought: String?

  /** The textual output from the model. */
  val text: String?

  /** Returns image data for multimodal responses, or null if the response is text-only. */
  val image: Blob?

  val thoughtSignature: String?

  /** The tools the model called in this response. */
  val toolCalls: List<ToolCall>
}
