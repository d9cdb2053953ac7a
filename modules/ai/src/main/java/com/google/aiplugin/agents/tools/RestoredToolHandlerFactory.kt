package com.google.aiplugin.agents.tools

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.ToolHandler
import com.intellij.openapi.project.Project

/**
 * Handlers of tool calls restored from a conversation's history: the call ran in an earlier session, so its handler
 * gives the response that was saved and runs nothing again.
 */
object RestoredToolHandlerFactory {
  fun create(project: Project, tool: Tool<*>, args: Map<String, Any?>, response: String, toolCallMetadata: ToolCallMetadata?): ToolHandler =
    object : ToolHandler {
      override suspend fun handle(): Response = Response.success(response)
    }
}
