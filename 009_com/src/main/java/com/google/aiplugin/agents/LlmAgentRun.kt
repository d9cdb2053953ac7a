/*
 * Runs an agent's model loop: it builds the agent's prompt once (or reuses the prompt kept from an
 * earlier run), appends the new prompt, then repeatedly streams model output through
 * agentContentHandler into this collector. Each turn refreshes the memory section, may add the
 * plan and recently reverted files, and logs start and end around the call. agent.agentPrompt and
 * agent.previousPrompt are shared state that every step reads and rewrites. A turn that called a
 * tool loops again, an empty reply is retried, and any other reply ends the run.
 */
package com.google.aiplugin.agents

import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ThinkingConfig
import com.android.tools.idea.studiobot.UseCase
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.appendPrompt
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.android.tools.idea.studiobot.prompts.updateMemoryInPrompt
import com.google.aiplugin.agents.tools.plan.CompleteStepTool
import com.google.aiplugin.agents.tools.plan.WriteInitialPlanTool
import com.google.aiplugin.agents.tools.toPromptFunction
import com.google.aiplugin.mcp.McpHost
import com.google.aiplugin.mcp.tools.toPromptFunction
import com.intellij.openapi.diagnostic.Logger
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach

/**
 * Runs an agent loop, processing the initial prompt and executing tools in a follow-up call if
 * the model returns any tool calls.
 *
 * This repeats until:
 * - the model doesn't request running more tools; or
 * - maxLlmCalls is reached.
 */
internal suspend fun FlowCollector<Content>.runAgentLoop(
  agent: LlmAgent,
  context: InvocationContext,
  prompt: Prompt,
  thinkingConfig: ThinkingConfig?,
  runConfig: RunConfig,
  model: Model
) {
  val project = context.project
  // Passed to every generateModelContent call, so its count carries across all turns of this run.
  val numRetries = AtomicInteger(0)

  // Maps each MCP tool to its client, used both for prompt functions and by the content handler.
  val mcpTools =
    if (StudioBotFlags.getInstance().isMcpHostEnabled()) {
      McpHost.getInstance(project).getTools()
    } else {
      emptyMap()
    }

  val planTools =
    if (agent.usePlanningMode && StudioBotFlags.getInstance().isPlanToolEnabled()) {
      listOf(WriteInitialPlanTool(), CompleteStepTool())
    } else {
      emptyList()
    }

  // mapNotNull drops MCP tools whose conversion yields null, so they are not offered to the model.
  val functions =
    agent.tools.plus(planTools).map { it.toPromptFunction() } +
      agent.agentTools.map { it.toPromptFunction() } +
      mcpTools.entries.mapNotNull { (tool, client) -> tool.toPromptFunction(client) }
  // Without a task id, each run gets a fresh random invocation id in its metadata.
  val invocationId = context.agentTaskId ?: UUID.randomUUID().toString()

  // agentPrompt is lateinit and only set once an earlier run has built it.
  if (agent.usePromptHistory && runCatching { agent.agentPrompt }.isSuccess) {
    // reuse the prompt of the previous run
  } else {
    val historyPrompt = agent.promptProvider.prompt(context)

    agent.agentPrompt =
      buildPrompt(project, historyPrompt) {
        agent.memoryProvider?.let { memoryProvider ->
          memoryMessage { text(memoryProvider.getMemoryPrompt(context), emptyList()) }
        }

        val newMetadata = Prompt.PromptMetadata(project, invocationId)
        metadata { metadata(newMetadata) }

        functions { functions(functions) }
      }
  }

  // Set before appending, so the first logModelCallStart can compare the prompt with and without
  // the new prompt.
  agent.previousPrompt = agent.agentPrompt

  agent.agentPrompt = appendPrompt(project, agent.agentPrompt, prompt)

  val generationConfig =
    GenerationConfig(
      thinkingConfig = thinkingConfig,
      useCase = UseCase.AGENT_MODE,
      useContextSharing = false,
    )

  // Counted over the whole run, not reset by turns that called tools.
  var emptyLlmResponseRetryCount = 0
  var turns = 0
  val logger = Logger.getInstance(FlowCollector::class.java)
  // The post-increment compares before counting. With maxLlmCalls 3, bodies run at 0, 1 and 2, and
  // the failing check leaves turns at 4. An early break leaves turns at most 3.
  while (turns++ < runConfig.maxLlmCalls) {
    // Fresh per turn; the handler sets them while output streams.
    val wasAnyToolCalled = Ref.BooleanRef()
    val wasAnyTextEmitted = Ref.BooleanRef()
    agent.memoryProvider?.let { memoryProvider ->
      agent.agentPrompt = updateMemoryInPrompt(project, agent.agentPrompt, memoryProvider.getMemoryPrompt(context))
    }

    val callId = agent.newCallId()

    agent.agentLogger?.logModelCallStart(project, callId, agent.agentPrompt, agent.previousPrompt)
    agent.previousPrompt = agent.agentPrompt
    var error: Exception? = null

    if (
      agent.usePlanningMode &&
        StudioBotFlags.getInstance().isPlanToolEnabled() &&
        context.sessionId != null
    ) {
      // The sessionId null check just above guards the !!.
      agent.agentPrompt = agent.addPlan(agent.agentPrompt, project, context.sessionId!!)
    }

    val recentlyRevertedFiles = agent.getFilesWithRecentlyRevertedChanges.invoke()
    if (recentlyRevertedFiles.isNotEmpty()) {
      agent.agentPrompt =
        agent.addRecentlyRevertedFiles(agent.agentPrompt, project, recentlyRevertedFiles)
    }

    try {
      agent
        .generateModelContent(
          context,
          agent.agentPrompt,
          model,
          generationConfig,
          runConfig,
          numRetries,
        )
        .onEach(
          agentContentHandler(
            wasAnyToolCalled,
            wasAnyTextEmitted,
            this,
            agent,
            project,
            agent.tools.plus(planTools),
            context,
            model,
            runConfig,
            mcpTools,
          )
        )
        .collect()
    } catch (e: Exception) {
      // Kept so the end log records the failure; rethrowing ends the whole run.
      error = e
      throw e
    } finally {
      // every started model call is logged as ended, also when it failed
      agent.agentLogger?.logModelCallEnd(
        project,
        callId,
        agent.agentPrompt,
        agent.previousPrompt,
        error,
        agent.tokenUsageMetadata,
      )
    }

    // A tool turn still uses up one of maxLlmCalls.
    if (wasAnyToolCalled.element) {
      // tool results have to be sent back to the model
      continue
    }

    if (!wasAnyTextEmitted.element) {
      // The fourth empty reply gives up, after three retries, and each retry also uses a turn.
      if (++emptyLlmResponseRetryCount != 4) {
        logger.warn("Model emitted no text output or tool calls, retrying..")
        continue
      }
      logger.warn(
        "Model emitted no text output or tool calls from $emptyLlmResponseRetryCount attempts, giving up.."
      )
    }

    // Reached on a reply with text and no tool call, or after giving up on empty replies.
    break
  }
  // Only true when the loop condition ran out. With maxLlmCalls 5, turns is 6 here and the warning
  // logs 6.
  if (turns > runConfig.maxLlmCalls) {
    logger.warn("Exceeded max LLM calls: $turns")
    emit(Content.TextContent("Exceeded maximum number of agent calls (${runConfig.maxLlmCalls})"))
  }
}
