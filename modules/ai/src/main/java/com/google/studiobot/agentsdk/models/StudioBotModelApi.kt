/*
 * Adapts an IDE model to the agent SDK's model interface. Each request's system prompt, chat
 * messages and tool functions are rebuilt into one prompt, and the model's streamed content is
 * mapped back into response deltas. Tool-call arguments are JSON strings on the SDK side and maps
 * on the IDE side, converted with Gson in both directions.
 */
package com.google.studiobot.agentsdk.models

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.google.gson.Gson
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ModelChatMessage
import com.google.studiobot.datamodel.models.ModelConfig
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.ModelResponse
import com.google.studiobot.datamodel.models.ToolCall
import com.google.studiobot.datamodel.models.ToolResponse
import com.google.studiobot.datamodel.models.UserChatMessage
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull

/**
 * An IDE model (a model provider's) as the agent SDK talks to it: each request becomes a prompt of its messages. A model
 * whose config has no display name is shown as [displayName].
 */
class StudioBotModelApi(private val model: Model, private val displayName: String? = null) : ModelApi {
  private val gson = Gson()

  /**
   * The passed name is used only when the config has no display name of its own; otherwise the
   * config is returned as is.
   */
  override fun config(): ModelConfig = model.config().let { if (it.displayName == null && displayName != null) it.copy(displayName = displayName) else it }

  override fun streamGenerateContent(request: ModelRequest): Flow<ModelResponse> {
    val prompt = buildPrompt(null) {
      // An empty system prompt adds no system message.
      if (request.systemPrompt.isNotEmpty()) systemMessage { text(request.systemPrompt) }
      for (message in request.chatMessages) {
        when (message) {
          is UserChatMessage -> userMessage {
            text(message.text)
            message.blobs.forEach { blob(it.data, it.mimeType) }
          }
          is ModelChatMessage -> {
            // A model turn with only tool calls adds no text message, just its function calls.
            if (message.text.isNotEmpty()) modelMessage { text(message.text, thoughtSignature = message.thoughtSignature) }
            @Suppress("UNCHECKED_CAST")
            message.toolCalls.forEach { functionCall(it.name, gson.fromJson(it.args, Map::class.java) as Map<String, Any>? ?: emptyMap()) }
          }
          is ToolResponse -> functionResponse(message.toolName, message.message)
        }
      }
      addAllFunctions(request.toolFunctions)
    }
    // Each function call gets a fresh random id and its args as JSON text; content that is neither
    // a call nor text is dropped.
    return model.generateContent(prompt, request.generationConfig).mapNotNull { content ->
      when (content) {
        is Content.FunctionCall ->
          ModelResponse(deltaSignature = content.thoughtSignature,
                        deltaToolCalls = listOf(ToolCall(UUID.randomUUID().toString(), content.name, gson.toJson(content.args))))
        is Content.TextContent -> ModelResponse(deltaText = content.text)
        else -> null
      }
    }
  }
}
