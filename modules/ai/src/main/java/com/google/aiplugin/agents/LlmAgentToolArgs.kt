package com.google.aiplugin.agents

import com.google.aiplugin.agents.tools.ToolArgument
import kotlinx.serialization.Serializable

/** What an agent tool's agent is asked: the request, with images by their URIs. */
@Serializable
data class LlmAgentToolArgs(
  @ToolArgument(description = "The request for the agent.")
  val prompt: String,
  @ToolArgument(description = "URIs of images to attach to the request (file: URIs), if any.")
  val imageUriList: List<String> = emptyList(),
)
