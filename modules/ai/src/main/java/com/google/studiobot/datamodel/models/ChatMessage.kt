package com.google.studiobot.datamodel.models

import com.google.studiobot.datamodel.data.Blob

/** A turn of the conversation sent to a model. */
sealed interface ChatMessage

/** What the user said, with attached data. */
data class UserChatMessage(val text: String, val blobs: List<Blob> = emptyList()) : ChatMessage

/** What the model answered: its text, the tools it called and its thoughts. */
data class ModelChatMessage(
  val text: String,
  val toolCalls: List<ToolCall>,
  val thought: String?,
  val thoughtSignature: String?,
) : ChatMessage

/** A tool's result for the model's call [id] of [toolName]. */
data class ToolResponse(
  val toolName: String,
  val id: String,
  val message: String,
  val blobs: List<Blob>,
  val isError: Boolean,
) : ChatMessage
