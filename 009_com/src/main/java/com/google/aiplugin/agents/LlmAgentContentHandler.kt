package com.google.aiplugin.agents

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.Model
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.mcp.tools.qualifiedName
import com.intellij.openapi.project.Project
import io.modelcontextprotocol.kotlin.sdk.Tool as McpTool
import io.modelcontextprotocol.kotlin.sdk.client.Client
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Handles each piece of one model response in [runAgentLoop]. A function call runs its tool (a
 * regular tool first, then an agent tool, then an MCP tool by its qualified name), and the call
 * and its response join the agent's prompt for the next turn; [wasAnyToolCalled] is then set. A
 * call of an unknown tool gets no response. Text is emitted, joins the prompt as the model's
 * message and sets [wasAnyTextEmitted]; other content is emitted as it is.
 */
internal fun agentContentHandler(
  wasAnyToolCalled: Ref.BooleanRef,
  wasAnyTextEmitted: Ref.BooleanRef,
  collector: FlowCollector<Content>,
  agent: LlmAgent,
  project: Project,
  tools: Collection<Tool<*>>,
  context: InvocationContext,
  model: Model,
  runConfig: RunConfig,
  mcpTools: Map<McpTool, Client>,
): suspend (Content) -> Unit = { content ->
  content.tokenUsageMetadata?.let { agent.tokenUsageMetadata = it }
  when (content) {
    is Content.FunctionCall -> {
      // Each call gets its own approval, which the chat sets when the call asks the user.
      val toolContext = ToolContext.create(project, context, SettableApprovalProvider(), model = model, runConfig = runConfig)
      val tool =
        tools.firstOrNull { it.name == content.name }
          ?: mcpTools.entries.firstOrNull { (mcpTool, client) -> qualifiedName(mcpTool, client) == content.name }
            ?.let { (mcpTool, client) -> McpToolWrapper(client, mcpTool, content.args) }
      val agentTool = agent.agentTools.firstOrNull { it.name == content.name }
      val response =
        when {
          tool != null -> {
            // The call is emitted with its tool and handler, so the chat can show its state and approval.
            val handler = agent.createToolHandler(tool, toolContext, content)
            val call = Content.FunctionCall(content.name, content.args, tool, handler, content.thoughtSignature, content.tokenUsageMetadata)
            agent.handleToolCallAndResponse(collector, call, handler)
          }
          agentTool != null ->
            agent.handleAgentToolCallAndResponse(collector, content, agent.createAgentToolHandler(agentTool, toolContext, content), toolContext)
          else -> null
        }
      if (response != null) {
        agent.agentPrompt = agent.updatePrompt(project, agent.agentPrompt, model, content, response)
        wasAnyToolCalled.element = true
      }
    }
    is Content.TextContent -> {
      if (content.response.isNotEmpty()) {
        collector.emit(content)
        agent.agentPrompt = agent.updatePrompt(project, agent.agentPrompt, content.response, null)
        wasAnyTextEmitted.element = true
      }
    }
    else -> collector.emit(content)
  }
}
