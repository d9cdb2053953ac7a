package com.google.aiplugin.agents

import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ThinkingConfig
import com.android.tools.idea.studiobot.UseCase
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.appendPrompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.prompts.DefaultPromptProvider
import com.google.aiplugin.agents.prompts.PromptProvider
import com.google.aiplugin.agents.tools.InvalidToolInvocationHandler
import com.google.aiplugin.agents.tools.ReflectionUtil
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.getArgKlass
import com.google.aiplugin.agents.tools.toPromptFunction
import com.google.aiplugin.mcp.McpHost
import com.google.aiplugin.mcp.toPromptFunction as toMcpPromptFunction
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach

/**
 * A basic agent running an LLM call and tool-calling loop.
 */
class LlmAgent(private val promptProvider: PromptProvider = DefaultPromptProvider()) : Agent {
  override fun isEnabled(): Boolean = true

  override suspend fun run(
    context: InvocationContext,
    model: Model,
    userPrompt: Prompt,
    tools: Set<Tool<*>>,
    runConfig: RunConfig,
  ): Flow<Content> = flow {
    val project = context.project

    // Collect MCP tools
    val mcpToolsMap = if (StudioBotFlags.getInstance().isMcpHostEnabled) {
      McpHost.getInstance(project).tools
    } else {
      emptyMap()
    }
    // Tools that cannot be converted get no declaration, but they stay in mcpToolsMap and can
    // still be matched by name below.
    val mcpFunctions = mcpToolsMap.keys.mapNotNull { toMcpPromptFunction(it) }

    // Bring tools into scope.
    val funcDeclarations = tools.map { it.toPromptFunction() } + mcpFunctions

    // Build the "base" prompt, the one we send alongside any new information we get in each round trip with the LLM.
    // It has two roles: First, create the template for all subsequent prompts (adding in the tools we have available).
    // Second, capture any initial instructions we may have provided (via the promptProvider).

    // Start with initial history (if any exists).
    val initialPrompt = promptProvider.prompt(context)
    val basePromptBuilder = PromptBuilderImpl(project).run {
      if (initialPrompt != null) {
        addAll(initialPrompt)
        addAllFunctions(initialPrompt.functions)
      }
      metadata {
        metadata(Prompt.PromptMetadata(project))
      }
      functions {
        functions(funcDeclarations)
      }
      build()
    }

    // Check context sharing setting based on the base prompt (which includes initial history).
    if (basePromptBuilder.messages.any {
        it.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() } ||
        (it is Prompt.ContextMessage && it.files.any { f -> f.attachedByUser })
      } &&
      !ContextSharingSettingsProvider.isContextSharingAllowed(project)
    ) {
      // error() throws IllegalStateException, which ends the flow before any model call.
      error("User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context.")
    }

    // Add the user request to the base prompt to get the prompt we send to the model.
    var prompt: Prompt = appendPrompt(project, basePromptBuilder, userPrompt)

    // Run the LLM-tool loop until the LLM declares itself done or we hit the max number of allowed calls.
    var llmCalls = 0
    var shouldContinueLoop = true
    val generationConfig = GenerationConfig(
      cacheable = false,
      thinkingConfig = ThinkingConfig(includeThoughts = true),
      usecase = UseCase.AGENT_MODE)
    // && short-circuits, so llmCalls advances only while shouldContinueLoop is true. With
    // maxLlmCalls = 3, a fourth round that still wants tools bumps the count to 4 and ends the
    // loop.
    while (shouldContinueLoop && llmCalls++ < runConfig.maxLlmCalls) {
      // Only a FunctionCall sets this back to true, so a reply that is only text ends the loop
      // after this round.
      shouldContinueLoop = false
      model.generateContent(prompt, generationConfig)
        .onEach {
          if (it is Content.TextContent || it is Content.Thought) {
            emit(it)
            // Each streamed text or thought chunk becomes its own model message in the prompt, in
            // arrival order.
            prompt = updatePrompt(project, prompt, it.text)
          }
          // Content that is neither text, thought nor a function call is dropped and never reaches
          // the prompt.
          if (it !is Content.FunctionCall) return@onEach
          shouldContinueLoop = true
          // Handle built-in tools first
          val tool = tools.find { tool -> tool.name == it.name }
          if (tool != null) {
            val toolContext = ToolContext.create(project, context)
            // Build an invocation from the request.
            val handler = createHandler(tool, toolContext, it)
            val aiFC = it.copy(tool = tool, handler = handler)
            val result = handleToolCallAndResponse(aiFC, handler)
            prompt = updatePrompt(project, prompt, it, result)
            return@onEach
          }
          // Handle MCP tools if no built-in tool matched
          val mcpTool = mcpToolsMap.keys.find { mcpTool -> mcpTool.name == it.name }
          if (mcpTool != null) {
            val toolContext = ToolContext.create(project, context)
            // Build an invocation from the request.
            val client = mcpToolsMap[mcpTool]!!
            // MCP arguments go to the wrapper here, which is why the handler receives NoArgs
            // instead of reflected arguments.
            val mcpToolWrapper = McpToolWrapper(client, mcpTool, it.args)
            val handler = mcpToolWrapper.createHandler(toolContext, NoArgs)
            val aiFC = it.copy(tool = mcpToolWrapper, handler = handler)
            val result = handleToolCallAndResponse(aiFC, handler)
            prompt = updatePrompt(project, prompt, it, result)
            return@onEach
          }
          // If all else fails, report the error to the AI.
          val result = "name ${it.name} is not defined"
          prompt = updatePrompt(project, prompt, it, result)
        }
        .collect {}
    }
    if (llmCalls > runConfig.maxLlmCalls) {
      thisLogger().warn("Exceeded max LLM calls: $llmCalls")
      emit(Content.TextContent("Exceeded maximum number of agent calls (${runConfig.maxLlmCalls})"))
    }
  }

  /**
   * Argument conversion failures become an InvalidToolInvocationHandler, so a bad call is reported
   * through its handler instead of ending the flow.
   */
  private fun <Args> createHandler(tool: Tool<Args>, toolContext: ToolContext, functionCall: Content.FunctionCall): ToolHandler {
    return try {
      val args = ReflectionUtil.instantiateArgs(tool.getArgKlass(), functionCall.args)
      tool.createHandler(toolContext, args)
    } catch (e: Exception) {
      InvalidToolInvocationHandler(tool, e)
    }
  }

  /**
   * Emits the call before running it and the response after. Status wins over error: status null
   * and error "timeout" gives "Error: timeout".
   */
  private suspend fun FlowCollector<Content>.handleToolCallAndResponse(fcWithTool: Content.FunctionCall, handler: ToolHandler): String {
    emit(fcWithTool)
    val result = try {
      handler.handle()
    } catch (e: Exception) {
      // If the tool fails, record the error.
      Response(error = e.message)
    }
    val resultString =
      result.status ?: result.error?.let { "Error: $it" } ?:
      "" // Default when status and error are null.
    emit(Content.FunctionCallResponse(fcWithTool, resultString, result.executionStatus.toFunctionCallResponseStatus()))
    return resultString
  }

  /**
   * Rebuilds the whole prompt on every update, copying messages and functions. The context sharing
   * check runs again because the new message may carry files.
   */
  private fun updatePrompt(project: Project, prompt: Prompt?, textResponse: String): Prompt {
    val result = PromptBuilderImpl(project).apply {
      if (prompt != null) {
        addAll(prompt)
        addAllFunctions(prompt.functions)
      }
      modelMessage {
        text(textResponse, emptyList())
      }
    }.build()
    if (result.messages.any {
        it.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() } ||
        (it is Prompt.ContextMessage && it.files.any { f -> f.attachedByUser })
      } &&
      !ContextSharingSettingsProvider.isContextSharingAllowed(project)
    ) {
      error("User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context.")
    }
    return result
  }

  /**
   * Records the call and its response as a pair, so the model sees which result belongs to which
   * call.
   */
  private fun updatePrompt(project: Project, prompt: Prompt?, functionCall: Content.FunctionCall, textResponse: String): Prompt {
    val result = PromptBuilderImpl(project).apply {
      if (prompt != null) {
        addAll(prompt)
        addAllFunctions(prompt.functions)
      }
      functionCall(functionCall.name, functionCall.args)
      functionResponse(functionCall.name, textResponse)
    }.build()
    if (result.messages.any {
        it.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() } ||
        (it is Prompt.ContextMessage && it.files.any { f -> f.attachedByUser })
      } &&
      !ContextSharingSettingsProvider.isContextSharingAllowed(project)
    ) {
      error("User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context.")
    }
    return result
  }
}
