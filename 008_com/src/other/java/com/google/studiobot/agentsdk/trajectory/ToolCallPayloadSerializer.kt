package com.google.studiobot.agentsdk.trajectory

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.collectSubAgentTools
import com.google.studiobot.agentsdk.impl.tools.McpPayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.intellij.openapi.diagnostic.Logger
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/** Handles the serialization of [ToolCallPayload] into [PersistedToolCallPayload] and vice versa. */
class ToolCallPayloadSerializer(
  allTools: List<Tool<*>>,
  agentConfiguration: AgentConfiguration? = null,
) {

  /**
   * associateBy keeps the last tool for a repeated name, so a sub-agent tool replaces a top-level
   * tool with the same name.
   */
  private val toolMap = (allTools + agentConfiguration?.collectSubAgentTools().orEmpty()).associateBy { it.name }

  fun serialize(json: Json, payload: ToolCallPayload<*>, toolName: String): PersistedToolCallPayload? {
    // Payloads that are not serializable are never persisted; the step is saved without one.
    if (!payload.isSerializable) return null

    // MCP payloads use a fixed ID, whatever the tool name; decode must match the same literal.
    val (serializationId, element) = when (payload) {
      is McpPayload -> "_McpPayload_" to json.encodeToJsonElement(McpPayload.serializer(), payload)
      else -> {
        val tool = toolMap[toolName]
        @Suppress("UNCHECKED_CAST")
        val payloadSerializer = tool?.payloadSerializer as? KSerializer<ToolCallPayload<*>>
        // An unknown tool name, or a serializer of another type, means the payload is not
        // persisted.
        if (tool == null || payloadSerializer == null) {
          return null
        }
        tool.serializationId to json.encodeToJsonElement(payloadSerializer, payload)
      }
    }
    return PersistedToolCallPayload(serializationId, element)
  }

  /**
   * Decodes the payload using the payload serializer of the tool registered for
   * the persisted payload ID. If no tool is registered with such an ID, or the serialized
   * payload cannot be read, the persisted payload is dropped from the returned step.
   */
  fun decode(json: Json, step: ImmutableToolCallStep): ImmutableToolCallStep {
    val persistedPayload = step.persistedPayload ?: return step
    val payload = decode(json, step.toolName, persistedPayload.serializationId, persistedPayload.serializedPayload)
    // If decoding fails, the step is kept but its persisted payload is cleared.
    return payload?.let { step.copy(payload = it) } ?: step.copy(persistedPayload = null)
  }

  private fun decode(
    json: Json,
    toolName: String,
    serializationId: String,
    jsonElement: JsonElement,
  ): ToolCallPayload<*>? {
    // Throwable is caught so one unreadable payload cannot stop the whole step from loading.
    return try {
      when (serializationId) {
        "_McpPayload_" -> json.decodeFromJsonElement(McpPayload.serializer(), jsonElement)
        else -> toolMap[toolName]?.takeIf { it.serializationId == serializationId }?.payloadSerializer?.let {
          json.decodeFromJsonElement(it, jsonElement)
        }
      }
    }
    catch (t: Throwable) {
      Logger.getInstance(ToolCallPayloadSerializer::class.java).warn("Error deserializing step with $serializationId", t)
      null // Errors are logged and not re-thrown.
    }
  }
}
