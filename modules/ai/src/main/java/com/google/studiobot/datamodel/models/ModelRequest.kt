package com.google.studiobot.datamodel.models

/** A request to a model: the system prompt, the functions it may call and the conversation so far. */
data class ModelRequest(
  val systemPrompt: String,
  val toolFunctions: List<ToolFunction>,
  val chatMessages: List<ChatMessage>,
  val generationConfig: GenerationConfig,
)
