/*
 * Collects each piece of content streamed from a model during an agent run. It records into
 * caller-owned flags whether any tool call or non-empty text appeared, updates usage, and may
 * compress the agent prompt. Text and thoughts go on to the downstream collector. Function calls
 * are sent to a local tool, an agent tool or an MCP tool, and both the call and its response are
 * written back into the agent prompt.
 */
package com.google.aiplugin.agents

import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.Content.FunctionCall
import com.android.tools.idea.studiobot.Content.FunctionCallResponse
import com.android.tools.idea.studiobot.Model
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.mcp.tools.qualifiedName
import com.intellij.openapi.project.Project
import io.modelcontextprotocol.kotlin.sdk.Tool as McpTool
import io.modelcontextprotocol.kotlin.sdk.client.Client
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * The two Ref flags are only ever raised here, never reset, so after the run they tell the caller
 * whether anything of that kind was seen.
 */
internal class LlmAgentRunCollector(
  private val wasAnyToolCalled: Ref.BooleanRef,
  private val wasAnyTextEmitted: Ref.BooleanRef,
  private val agent: LlmAgent,
  private val context: InvocationContext,
  private val project: Project,
  private val model: Model,
  private val flow: FlowCollector<Content>,
  private val allLocalTools: Set<Tool<*>>,
  private val runConfig: RunConfig,
  private val mcpTools: Map<McpTool, Client>,
) : FlowCollector<Content> {
  override suspend fun emit(value: Content) {
    // Check if a tool was called
    wasAnyToolCalled.element = wasAnyToolCalled.element || value is FunctionCall

    // Check if text was emitted
    wasAnyTextEmitted.element = wasAnyTextEmitted.element || (value is Content.TextContent && value.text.isNotEmpty())

    // Update usage statistic
    agent.updateUsage(context, value)
    // Process the content and update state
    context.contextCompressionRecorder?.let {
        // Compress the history within this run when compression is enabled.
        if (StudioBotFlags.getInstance().isContextCompressionEnabled) {
          // Compression runs before this value is appended to the prompt, so it acts on the
          // history up to the previous item.
          agent.agentPrompt = agent.agentPrompt.compressIfNecessary(project, model, it)
        }
    }

    if (value is Content.TextContent) {
      // If Content is Text, emit it to flow
      flow.emit(value)
      agent.agentPrompt =
        agent.updatePrompt(
          project = project,
          prompt = agent.agentPrompt,
          content = value.text,
          thoughtSignature = value.thoughtSignature,
        )
    }
    // Thoughts are forwarded downstream but, unlike text, are not added to the prompt.
    if (value is Content.Thought) {
      flow.emit(value)
    }
    // If Content is Function call, call function and get function response
    if (value is FunctionCall) {
      // Lookup order is local tools, then agent tools, then MCP tools; if a name exists in several
      // places, the earlier group wins.
      val toolFromName = allLocalTools.find { tool -> tool.name == value.name }
      val agentToolFromName = agent.agentTools.find { tool -> tool.name == value.name }
      var response: FunctionCallResponse
      val toolContext = ToolContext.create(project, context, model = model, runConfig = runConfig)
      if (toolFromName != null) {
        val handler = agent.createToolHandler(toolFromName, toolContext, value)
        response =
          agent.handleToolCallAndResponse(flow, value.copy(tool = toolFromName, handler = handler), handler)
      } else if (agentToolFromName != null) {
        val handler = agent.createAgentToolHandler(agentToolFromName, toolContext, value)
        response =
          agent.handleAgentToolCallAndResponse(
            flow,
            value.copy(tool = agentToolFromName, handler = handler),
            handler,
            toolContext,
            context.contextCompressionRecorder,
          )
      } else {
        // The match uses the same client-qualified name that McpToolWrapper exposes, so a name the
        // model saw for an MCP tool resolves back to its pair.
        val mcpToolFromName = mcpTools.toList().find { mcpTool ->
          qualifiedName(mcpTool.first, mcpTool.second) == value.name
        }
        if (mcpToolFromName != null) {
          val mcpTool = mcpToolFromName.first
          val mcpClient = mcpToolFromName.second
          // The model's call arguments become the wrapper's fixed arguments, which is why the
          // handler is created with NoArgs.
          val mcpToolWrapper = McpToolWrapper(client = mcpClient, mcpTool = mcpTool, arguments = value.args)
          val handler = mcpToolWrapper.createHandler(toolContext, NoArgs)
          response =
            agent.handleToolCallAndResponse(
              collector = flow,
              call = value.copy(tool = mcpToolWrapper, handler = handler),
              handler = handler,
            )
        } else {
          // The called tool name is not defined
          response =
            FunctionCallResponse(
              fc = value,
              errorMessage = "name ${value.name} is not defined",
              status = FunctionCallResponse.Status.ERROR_OCCURRED,
            )
        }
      }
      // Every function call, including one for an unknown name, has its call and response
      // recorded, so the model can see the error on its next turn.
      agent.agentPrompt = agent.updatePrompt(project, agent.agentPrompt, model, value, response)
    }
  }
}
