/*
 * Runs one agent invocation: it collects the tool declarations (local, planning when enabled,
 * agent and MCP), builds or reuses the agent prompt, appends the incoming prompt, then calls the
 * model repeatedly. Each streamed content goes to handleContent, which sets per-call flags for
 * tool calls and emitted text. The flags, agentPrompt, previousPrompt, callId and exceptionThrown
 * carry over between loop passes. After each call, the next pass first runs afterLlmCall and then
 * picks a route: call the model again after a tool call, retry an empty reply, or stop.
 */
package com.google.aiplugin.agents

import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.adjustTokenEstimate
import com.android.tools.idea.studiobot.prompts.appendPrompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.android.tools.idea.studiobot.prompts.updateMemoryInPrompt
import com.google.aiplugin.agents.tools.plan.CompleteStepTool
import com.google.aiplugin.agents.tools.plan.WriteInitialPlanTool
import com.google.aiplugin.agents.tools.toPromptFunction
import com.google.aiplugin.mcp.McpHost
import com.google.aiplugin.mcp.tools.toPromptFunction
import com.intellij.openapi.diagnostic.thisLogger
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach

/** Runs the agent loop, emitting content to [flowCollector]. */
private suspend fun LlmAgent.runFlow(
  flowCollector: FlowCollector<Content>,
  context: InvocationContext,
  prompt: Prompt,
  runConfig: RunConfig,
  targetModel: Model,
  generationConfig: GenerationConfig,
) {
  val project = context.project
  // Created once per invocation and passed to every generateModelContent call, so its count is not
  // reset between model calls.
  val fixAttempts = AtomicInteger(0)

  // Tools for current invocation
  val mcpToolsMap =
    if (StudioBotFlags.getInstance().isMcpHostEnabled) {
      McpHost.getInstance(project).tools
    } else {
      emptyMap()
    }
  // Planning tools are added for a single invocation.
  val planningToolsSet =
    if (usePlanningMode && StudioBotFlags.getInstance().isPlanToolEnabled) {
      listOf<Tool>(
        WriteInitialPlanTool(),
        CompleteStepTool(),
      )
    } else {
      emptyList()
    }
  // Local tools are the agent's own tools plus the planning tools.
  val localTools = tools + planningToolsSet
  // Declarations are ordered local, agent, then MCP; mapNotNull drops any MCP tool whose
  // conversion returns null.
  val functionDeclarations =
    localTools.map { it.toPromptFunction() } +
      agentTools.map { it.toPromptFunction() } +
      mcpToolsMap.entries.mapNotNull {
        val (tool, mcpClient) = it
        tool.toPromptFunction(mcpClient)
      }

  // The task id, or a fresh random UUID, becomes the prompt metadata id.
  val id = context.agentTaskId ?: UUID.randomUUID().toString()
  val metadataId = id

  // The isInitialized check is needed because reading an unset lateinit property throws; without
  // history or a stored prompt, the prompt is rebuilt from the provider.
  if (usePromptHistory && this::agentPrompt.isInitialized) {
    agentPrompt = agentPrompt
  } else {
    val originalPrompt = promptProvider.prompt(context)
    val promptBuilder = PromptBuilderImpl(project)
    originalPrompt?.let {
      promptBuilder.addAll(it)
      promptBuilder.addAllFunctions(it.functions)
    }
    // appending memory after conversation history
    memoryProvider?.let {
      promptBuilder.memoryMessage { text(it.getMemoryPrompt(context), emptyList()) }
    }
    // Adding metadata
    val newMetadata = Prompt.PromptMetadata(project, metadataId)
    promptBuilder.metadata { metadata(newMetadata) }
    // Adding function declarations
    promptBuilder.functions { functions(functionDeclarations) }
    val builtPrompt = promptBuilder.build()

    // True when any chunk lists used files, or any context message holds a file the user did not
    // attach.
    val hasUsedFiles =
      builtPrompt.messages.any {
        it.chunks.any { it.filesUsed.isNotEmpty() } ||
          (it is Prompt.ContextMessage && it.files.any { !it.attachedByUser })
      }
    // Throws IllegalStateException before agentPrompt is assigned. A prompt whose only files were
    // attached by the user, with no chunk filesUsed, passes even when sharing is off.
    check(
      !hasUsedFiles ||
        ContextSharingSettingsProvider.isContextSharingAllowed(project),
    ) {
      "User has not enabled context sharing. This setting must be checked before building" +
        " a prompt that used any files as context."
    }

    originalPrompt?.let {
      builtPrompt.adjustTokenEstimate(it)
    }
    agentPrompt = builtPrompt
  }

  // Tracking model and context state
  previousPrompt = agentPrompt
  // previousPrompt keeps the prompt from before this request, so the first logModelCallStart can
  // compare against it.
  agentPrompt = appendPrompt(project, agentPrompt, prompt)

  var llmCallNumber = 0
  // Number of LLM calls without a function call or text output.
  var emptyCallNumber = 0

  var afterLlmCall = false
  var wasAnyToolCalled = Ref.BooleanRef()
  var wasAnyTextEmitted = Ref.BooleanRef()
  var callId: String? = null
  var exceptionThrown: Exception? = null

  // Records token usage and logs the end of the last model call.
  suspend fun afterLlmCall() {
    // Usage is updated on every call, but the end log gets the metadata only when isValid() holds.
    updateUsage(context, tokenUsageMetadata)
    (agentLogger)?.logModelCallEnd(
      project,
      callId,
      agentPrompt,
      previousPrompt,
      exceptionThrown,
      tokenUsageMetadata?.takeIf { it.isValid() },
    )
    // Cleared so the bookkeeping runs once per model call.
    afterLlmCall = false
  }

  // Calls the model until a call makes no tool call, the retries for empty output run out or the
  // call limit is reached.
  while (true) {
    if (afterLlmCall) {
      afterLlmCall()
      if (wasAnyToolCalled.element) {
        // Going back to beginning of the loop to call LLM again
        continue
      } else if (!wasAnyTextEmitted.element) {
        // Model emitted no text and no tool calls, retry.
        val retryLimit = 3
        emptyCallNumber += 1
        // emptyCallNumber is never reset within a run, so empty calls need not be consecutive.
        // With retryLimit 3, counts 1 to 3 retry and the fourth gives up, falling through to the
        // limit check and return.
        if (emptyCallNumber == retryLimit + 1) {
          flowCollector.thisLogger()
            .warn("Model emitted no text output or tool calls from $emptyCallNumber attempts," +
                  " giving up..")
        } else {
          flowCollector.thisLogger().warn("Model emitted no text output or tool calls, retrying..")
          continue
        }
      }
    } else if (llmCallNumber++ < runConfig.maxLlmCalls) {
      // Fresh refs for each call, since handleContent sets them while the content streams.
      wasAnyToolCalled = Ref.BooleanRef()
      wasAnyTextEmitted = Ref.BooleanRef()
      memoryProvider?.let {
        // Update memory in the prompt
        agentPrompt = updateMemoryInPrompt(
          project,
          agentPrompt,
          it.getMemoryPrompt(context),
        )
      }
      // The same callId ties this start log to the end log in afterLlmCall.
      callId = newCallId()
      (agentLogger)?.logModelCallStart(project, callId, agentPrompt, previousPrompt)
      previousPrompt = agentPrompt
      exceptionThrown = null

      // Add plan if planning mode is enabled.
      if (usePlanningMode && StudioBotFlags.getInstance().isPlanToolEnabled) {
        // The plan is added on every call, after the memory update.
        agentPrompt = agentPrompt.addPlan(project, context.sessionId)
      }

      // Handle any recently reverted files
      val recentlyReverted = getFilesWithRecentlyRevertedChanges()
      if (recentlyReverted.isNotEmpty()) {
        agentPrompt = agentPrompt.addRecentlyRevertedFiles(project, recentlyReverted)
      }
      try {
        generateModelContent(context, agentPrompt, targetModel, generationConfig, runConfig, fixAttempts)
          .onEach {
            // Handle model response
            handleContent(
              it,
              wasAnyToolCalled,
              wasAnyTextEmitted,
              this,
              context,
              project,
              targetModel,
              flowCollector,
              localTools,
              runConfig,
              mcpToolsMap,
            )
          }
          .collect()
      } catch (e: Throwable) {
        // Only Exception values are recorded, so an Error is logged with a null exception.
        // afterLlmCall runs here so usage and the end log are written before the rethrow.
        exceptionThrown = e as? Exception
        afterLlmCall()
        throw e
      }
      // Makes the next pass run afterLlmCall first and choose from the flags.
      afterLlmCall = true
      continue
    }
    // The postfix increment means that with maxLlmCalls 2, checks at 0 and 1 allow calls, and the
    // third check raises the count to 3. Since 3 > 2, the message is emitted. A normal stop leaves
    // the count at or below the limit.
    if (llmCallNumber > runConfig.maxLlmCalls) {
      // Emit error
      flowCollector.thisLogger().warn("Exceeded max LLM calls: $llmCallNumber")
      flowCollector.emit(
        Content.TextContent(
          "Exceeded maximum number of agent calls (${runConfig.maxLlmCalls})"
        )
      )
    }
    // Reached on a text-only reply, after the empty retries run out, or after the call limit.
    return
  }
}
