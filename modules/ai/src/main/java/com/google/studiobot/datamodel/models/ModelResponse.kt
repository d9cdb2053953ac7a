package com.google.studiobot.datamodel.models

/** A piece of a model's streamed answer: more text, a new thought signature, tool calls. */
data class ModelResponse(
  val deltaText: String? = null,
  val deltaSignature: String? = null,
  val deltaToolCalls: List<ToolCall> = emptyList(),
)
