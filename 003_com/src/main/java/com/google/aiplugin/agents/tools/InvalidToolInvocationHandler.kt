package com.google.aiplugin.agents.tools

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler

/**
 * The handler of a call whose arguments could not be read: it answers with the error and the
 * tool's description, so the model can correct its call.
 */
class InvalidToolInvocationHandler(private val tool: Tool<*>, private val e: Exception) : ToolHandler {
  override suspend fun handle(): Response =
    Response.error(
      "Could not invoke ${tool.name}: ${e.message}\n\n${tool.name}'s description is as follows:\n${tool.description}",
      Response.ToolExecutionStatus.MALFORMATTED_TOOL_CALL,
    )
}
