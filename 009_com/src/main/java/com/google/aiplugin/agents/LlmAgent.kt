/*
 * Wraps a Model as an Agent that streams Content through cold flows. Before each model call,
 * generateModelContent adds the session's plan and any files the user reverted to the prompt, then
 * retries failed streams. Tool and sub-agent calls become handlers. The handle methods emit each
 * call's events to the caller's FlowCollector and return a FunctionCallResponse, which the two
 * updatePrompt overloads append to the conversation. The optional agentLogger records the start
 * and end of every tool call.
 */
package com.google.aiplugin.agents

import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ThinkingConfig
import com.android.tools.idea.studiobot.TokenUsageMetadata
import com.android.tools.idea.studiobot.mimetype.displayName
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.google.aiplugin.agents.logs.AgentLogger
import com.google.aiplugin.agents.prompts.DefaultPromptProvider
import com.google.aiplugin.agents.prompts.PromptProvider
import com.google.aiplugin.agents.tools.DynamicTool
import com.google.aiplugin.agents.tools.InvalidToolInvocationHandler
import com.google.aiplugin.agents.tools.ReflectionUtil
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.argKlass
import com.google.aiplugin.agents.tools.plan.PlanManager
import com.google.aiplugin.agents.tools.plan.promptString
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.retry
import kotlinx.coroutines.flow.toList

/**
 * An Agent implementation that uses a `Model` to output `Content` objects.
 *
 * Tool invocations and responses are logged to the [agentLogger].
 *
 * @param usePlanningMode Whether planning mode is used; also passed to the default
 *   [PromptProvider].
 * @param promptProvider If a custom System Prompt is provided, then use that over the default
 *   System Prompt
 * @param tools The set of tools that can be called by the LLM.
 * @param agentTools The set of other agent invocations that can be called by the LLM.
 * @param memoryProvider Optional function that provides additional context.
 * @param usePromptHistory If true, the agent will use a prompt history to store the conversation.
 * @param getFilesWithRecentlyRevertedChanges a function which gets the set of files which have been
 *   recently reverted by the user.
 * @param managesOwnPromptHistory Whether the agent keeps its own prompt history, so its caller does not.
 * @param customTools Tools an agent of its own adds to [tools].
 * @param defaultPlanningMode Planning mode as such an agent turns it on (either of it and [usePlanningMode]).
 * @param logger The agent's log, as such an agent names [agentLogger].
 */
open class LlmAgent(
  usePlanningMode: Boolean = false,
  internal val promptProvider: PromptProvider = DefaultPromptProvider(usePlanningMode),
  tools: Set<Tool<*>> = setOf(),
  internal val agentTools: Set<AgentTool<*>> = setOf(),
  internal val memoryProvider: MemoryProvider? = null,
  internal val usePromptHistory: Boolean = false,
  agentLogger: AgentLogger? = null,
  internal val getFilesWithRecentlyRevertedChanges: () -> Set<VirtualFile> = { setOf() },
  override val managesOwnPromptHistory: Boolean = false,
  customTools: Set<Tool<*>> = setOf(),
  defaultPlanningMode: Boolean = false,
  logger: AgentLogger? = null,
) : Agent {
  override val isEnabled = true

  // Either flag turns planning on: false plus true gives true, and only false plus false leaves it
  // off.
  internal val usePlanningMode: Boolean = usePlanningMode || defaultPlanningMode
  // The constructor's tools and customTools are joined into one set, so a tool present in both
  // appears once.
  internal val tools: Set<Tool<*>> = tools + customTools

  // Reading it before anything assigns it throws UninitializedPropertyAccessException.
  lateinit var agentPrompt: Prompt
  var previousPrompt: Prompt? = null

  // The logger exists only when trace logging or verbose backend tracing is on at construction
  // time. agentLogger is preferred, logger is the fallback, and with both null there is no
  // logging.
  internal val agentLogger = if (isAgentLoggingEnabled()) agentLogger ?: logger else null
  internal var tokenUsageMetadata: TokenUsageMetadata? = null

  // Takes the first 12 characters of a random UUID: eight hex digits, a hyphen, then three hex
  // digits.
  internal fun newCallId() = UUID.randomUUID().toString().substring(0, 12)

  /** Runs [runAgentLoop]: model calls and tool calls in turn until the model answers without calling tools. */
  override suspend fun run(
    context: InvocationContext,
    model: Model,
    prompt: Prompt,
    runConfig: RunConfig,
    generationConfig: GenerationConfig,
  ): Flow<Content> = flow {
    // Nothing runs until the returned flow is collected. Each collection starts a fresh loop, and
    // only the thinking part of generationConfig reaches the loop.
    runAgentLoop(this@LlmAgent, context, prompt, generationConfig.thinkingConfig, runConfig, model)
  }

  // The plan message is added before the reverted-files message, so the reverted-files note comes
  // last in the prompt sent to the model.
  internal fun generateModelContent(
    invocationContext: InvocationContext,
    prompt: Prompt,
    model: Model,
    generationConfig: GenerationConfig,
    runConfig: RunConfig,
    totalRetries: AtomicInteger,
  ): Flow<Content> = flow {
    val project = invocationContext.project
    val promptWithPlan = addPlan(prompt, project, invocationContext.sessionId)
    val promptWithRevertedFiles =
      addRecentlyRevertedFiles(
        promptWithPlan,
        project,
        getFilesWithRecentlyRevertedChanges(),
      )
    val content = model.generateContent(promptWithRevertedFiles, generationConfig, streamResults = true)

    // The predicate always returns true, so any failure restarts the model stream until maxRetries
    // is used up; with maxRetries 2 there are at most three attempts. totalRetries is shared by
    // the caller and counts retries across calls. Content emitted before a failure has already
    // gone downstream.
    emitAll(
      content.retry(runConfig.maxRetries.toLong()) {
        totalRetries.incrementAndGet()
        true
      }
    )
  }

  // Marks text and thought content with IS_FINAL_AGENT_RESPONSE = true, replacing any earlier
  // value for that key; other content types pass through unchanged.
  private fun updateMetadataForFinalPrompt(modelContents: List<Content>): List<Content> =
    modelContents.map { content ->
      when (content) {
        is Content.TextContent -> content.copy(metadata = content.metadata + mapOf("IS_FINAL_AGENT_RESPONSE" to true))
        is Content.Thought -> content.copy(metadata = content.metadata + mapOf("IS_FINAL_AGENT_RESPONSE" to true))
        else -> content
      }
    }

  // A DynamicTool receives the raw call arguments, and every other tool gets them converted to its
  // argument class by reflection. Any exception from conversion or handler creation is wrapped in
  // InvalidToolInvocationHandler instead of being thrown here.
  internal fun <Args> createToolHandler(tool: Tool<Args>, context: ToolContext, fc: Content.FunctionCall): ToolHandler {
    return try {
      if (tool is DynamicTool) tool.createHandler(context, fc.args)
      else tool.createHandler(context, ReflectionUtil.instantiateArgs(tool.argKlass, fc.args))
    } catch (e: Exception) {
      InvalidToolInvocationHandler(tool, e)
    }
  }

  // Unlike createToolHandler, there is no DynamicTool path: arguments are always converted by
  // reflection, and failures become the private handler below.
  internal fun <Args> createAgentToolHandler(
    agentTool: AgentTool<Args>,
    context: ToolContext,
    fc: Content.FunctionCall,
  ): AgentToolHandler {
    return try {
      agentTool.createHandler(context, ReflectionUtil.instantiateArgs(agentTool.argKlass, fc.args))
    } catch (e: Exception) {
      InvalidAgentToolInvocationHandler(agentTool, e)
    }
  }

  // Emits the call, runs the handler, then emits the response. A handler exception becomes an
  // ERROR_OCCURRED response rather than propagating, and that exception is passed to the end log.
  internal suspend fun handleToolCallAndResponse(
    flowCollector: FlowCollector<Content>,
    fcWithTool: Content.FunctionCall,
    toolHandler: ToolHandler,
  ): Content.FunctionCallResponse {
    flowCollector.emit(fcWithTool)
    if (agentLogger != null) {
      agentLogger.logToolCallStart(fcWithTool.id, fcWithTool.name, fcWithTool.args)
    }

    var (ex: Exception?, response: Response) =
      try {
        null to toolHandler.handle()
      } catch (e: Exception) {
        e to Response.error(e.message, Response.ToolExecutionStatus.ERROR_OCCURRED)
      }

    // Status text wins over the error. With status null and error "boom" the text is "Error:
    // boom", and with both null it falls back to "OK" below.
    val responseText = response.status ?: response.error?.let { "Error: $it" }

    return Content.FunctionCallResponse(
        fcWithTool,
        responseText ?: "OK",
        response.blob,
        response.fileChanges,
        response.executionStatus.toFunctionCallResponseStatus(),
      )
      .also {
        flowCollector.emit(it)
        if (agentLogger != null) {
          agentLogger.logToolCallEnd(fcWithTool.id, fcWithTool.name, responseText, ex)
        }
      }
  }

  // Unlike the plain tool path, this does not emit the call itself; it forwards every piece of
  // content the sub-agent produces. The response status is OK even when the sub-agent fails, and
  // only the text carries the error.
  internal suspend fun handleAgentToolCallAndResponse(
    flowCollector: FlowCollector<Content>,
    fcWithTool: Content.FunctionCall,
    agentToolHandler: AgentToolHandler,
    toolContext: ToolContext,
  ): Content.FunctionCallResponse {
    if (agentLogger != null) {
      agentLogger.logToolCallStart(fcWithTool.id, fcWithTool.name, fcWithTool.args)
    }

    var (ex: Exception?, responseText: String) =
      try {
        null to
          run {
            val agentResponses = mutableListOf<Content.TextContent>()
            val context =
              InvocationContext.create(
                project = toolContext.project,
                sessionId = toolContext.invocationContext?.sessionId ?: UUID.randomUUID().toString(),
              )

            var agentFlow = agentToolHandler.run(context)
            agentFlow.collect { content ->
              flowCollector.emit(content)
              if (content is Content.TextContent) {
                agentResponses.add(content)
              }
            }

            "Agent run finished. Agent text responses:\n${agentResponses.joinToString("\n") { it.text }}"
          }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        e to "Error: ${e.message}"
      }

    val response =
      Content.FunctionCallResponse(fcWithTool, responseText, status = Content.FunctionCallResponse.Status.OK)

    if (agentLogger != null) {
      agentLogger.logToolCallEnd(fcWithTool.id, fcWithTool.name, responseText, ex)
    }

    return response
  }

  // Appends the model's text reply, with its thought signature, after the existing conversation.
  // The prompt's metadata is carried over, or new metadata for the project is created when it has
  // none.
  internal fun updatePrompt(
    project: Project,
    prompt: Prompt,
    textResponse: String,
    thoughtSignature: String?,
  ): Prompt =
    buildPrompt(project, prompt) {
      val promptMetadataValue = prompt.promptMetadata ?: Prompt.PromptMetadata(project)
      metadata { metadata(promptMetadataValue) }

      modelMessage { text(textResponse, emptyList(), thoughtSignature) }
    }

  internal fun addPlan(prompt: Prompt, project: Project, sessionId: String?): Prompt {
    // Without a plan for this session, the prompt is returned unchanged.
    val plan = PlanManager.getPlan(sessionId)
    return if (plan != null) {
      buildPrompt(project, prompt) {
        userMessage {
          text(
            "The current plan is ${plan.promptString()}. You should not mention or refer to the plan to the user.",
            emptyList(),
          )
        }
      }
    } else {
      prompt
    }
  }

  internal fun addRecentlyRevertedFiles(
    prompt: Prompt,
    project: Project,
    filesWithRecentlyRevertedChanges: Set<VirtualFile>,
  ): Prompt {
    // An empty set leaves the prompt unchanged, so no extra message is sent.
    if (filesWithRecentlyRevertedChanges.isEmpty()) {
      return prompt
    }
    return buildPrompt(project, prompt) {
      userMessage {
        // File paths are joined with ", " in a single user message added after the conversation.
        text(
          """
          Some of the previous changes made to these files have been rolled back by the user:

          ${filesWithRecentlyRevertedChanges.joinToString(", ") { it.path }}

          If you need to edit these files, you should read their contents again before
          proceeding to see which changes have been rolled back. You must not restore these
          changes.
        """
            .trimIndent(),
          emptyList(),
        )
      }
    }
  }

  internal fun updatePrompt(
    project: Project,
    prompt: Prompt,
    model: Model,
    call: Content.FunctionCall,
    response: Content.FunctionCallResponse,
  ): Prompt =
    buildPrompt(project, prompt) {
      functionCall(call.name, call.args, call.thoughtSignature)

      val promptMetadataValue = prompt.promptMetadata ?: Prompt.PromptMetadata(project)
      metadata { metadata(promptMetadataValue) }

      // With no blob, only the text response (or "OK") is recorded. If the model supports the
      // blob's mime type, the text is recorded and the blob follows as a user message. Otherwise
      // the blob is dropped and a note is appended to the text with no separator: "Done" becomes
      // "DoneThis model does not support…".
      response.blob?.let { blob ->
        if (!model.config().supportedBlobTypes.contains(blob.mimeType)) {
          val error =
            (response.textResponse ?: "") +
              "This model does not support the image type ${blob.mimeType.displayName()}, so the image data cannot be returned."
          functionResponse(call.name, error)
        } else {
          functionResponse(call.name, response.textResponse ?: "OK")
          userMessage { this.blob(blob.data, blob.mimeType, emptyList(), emptyMap()) }
        }
      }
        ?: run { functionResponse(call.name, response.textResponse ?: "OK") }
    }

  // Checked once per agent, during construction, so turning tracing on later does not enable
  // logging for an existing agent.
  private fun isAgentLoggingEnabled(): Boolean {
    val logger = Logger.getInstance(LlmAgent::class.java)
    return logger.isTraceEnabled || StudioBotFlags.getInstance().isVerboseBackendTracingEnabled
  }

  // Defers a bad sub-agent invocation until it runs, then throws a message with the tool's name,
  // the cause and the tool's description. handleAgentToolCallAndResponse turns that into "Error:
  // …" text for the model.
  private class InvalidAgentToolInvocationHandler(private val tool: AgentTool<*>, private val e: Exception) :
    AgentToolHandler {
    override suspend fun run(invocationContext: InvocationContext): Flow<Content> {
      throw IllegalArgumentException(
        """
        |Could not invoke ${tool.name}: ${e.message}
        |
        |${tool.name}'s description is as follows:
        |${tool.description}
        """
          .trimMargin()
      )
    }
  }
}
