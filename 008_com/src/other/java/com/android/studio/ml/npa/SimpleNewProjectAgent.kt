/*
 * Wraps a coder LlmAgent that is built on the first run and reused until close. The coder gets the
 * given tools plus web search, and also a product design tool that wraps a second LlmAgent with
 * its own designer prompt and web search. Both agents log under one session, which starts when the
 * coder is built. run streams every coder response onward and logs the last one, while close ends
 * that session and drops the coder so the next run builds a new agent in a new session.
 */
package com.android.studio.ml.npa

import com.android.studio.ml.Status
import com.android.studio.ml.npa.logs.AgentLoggerFactory
import com.android.studio.ml.npa.logs.formatAsPrettyString
import com.android.studio.ml.npa.tools.ProductDesignTool
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.logs.AgentLogger
import com.google.aiplugin.agents.tools.websearch.WebSearchToolV1
import com.google.studiobot.datamodel.agents.RetryConfig
import com.intellij.openapi.Disposable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach

/**
 * Hierarchical agent that captures product/app design via a product design sub-agent,
 * which the coder agent can call as a tool.
 */
class SimpleNewProjectAgent(
  private val appDetails: String,
  private val tools: Set<Tool<*>>,
  private val isEvalMode: Boolean = false,
) : Agent {
  override val managesOwnPromptHistory: Boolean = true

  /**
   * Null until the first run and again after close; run checks it to decide whether to build the
   * agents.
   */
  private var coderAgent: LlmAgent? = null
  private val agentLoggerFactory = AgentLoggerFactory.getInstance()
  /**
   * Both lateinit fields are assigned only in createCoderAgent, so close tests sessionId first and
   * does nothing if run was never called.
   */
  private lateinit var sessionId: String
  private lateinit var npalogger: AgentLogger

  private fun createCoderAgent(context: InvocationContext) {
    sessionId = agentLoggerFactory.startSession(context.project as Disposable, null, "npa")
    npalogger = agentLoggerFactory.getLogger("npa_coder_agent", sessionId)
    // The designer agent is reachable only through productDesignTool, which the coder receives as
    // a sub-agent tool rather than a regular tool.
    val productDesignerAgent = LlmAgent(
      promptProvider = ConfigurablePromptProvider(PromptConstants.ANDROID_PRODUCT_DESIGNER_COMMON_PROMPT),
      tools = setOf(WebSearchToolV1()),
      managesOwnPromptHistory = true,
      logger = agentLoggerFactory.getLogger("product_design_agent", sessionId)
    )

    val productDesignTool = ProductDesignTool("product_design_agent",
                                              "Create lightweight Product Requirements Document (PRD) using LLM",
                                              productDesignerAgent)
    val coderTools = tools + WebSearchToolV1()
    val promptProvider =  SimpleNewProjectAgentPromptProvider(appDetails)
    val toolsWithProductDesign = setOf(productDesignTool)
    coderAgent = LlmAgent(
      promptProvider = promptProvider,
      tools = coderTools,
      subAgentTools = toolsWithProductDesign,
      managesOwnPromptHistory = true,
      logger = npalogger,
    )
  }

  override suspend fun run(context: InvocationContext, prompt: Prompt): Flow<Content> = flow {
    val retryConfigMap = mapOf(
      Status.MALFORMED_FUNCTION_CALL to RetryConfig(2, 0.0),
      Status.RESOURCE_EXHAUSTED to RetryConfig(maxAttempts = 5),
      Status.UNAVAILABLE to RetryConfig(maxAttempts = 5),
    )
    if (coderAgent == null) createCoderAgent(context)

    npalogger.debug("calling coder agent", prompt.messages.formatAsPrettyString())
    val agentResponses = mutableListOf<String>()

    try {
      // collect drives the coder's flow inside this flow builder, so each response is emitted
      // downstream and recorded in order of arrival.
      coderAgent!!.run(context, prompt)
        .onEach { content ->
          // Forward each response downstream and keep it for the final log entry
          emit(content)
          agentResponses.add(content.toString())
        }
        .collect()
    } catch (ce: CancellationException) {
      npalogger.debug("coder agent run cancelled (catch)", ce.message ?: "")
      throw ce
    } finally {
      // The finally block runs on success, cancellation or failure; it logs the last response's
      // toString, or a placeholder when nothing arrived.
      if (agentResponses.isNotEmpty()) {
        npalogger.debug("finished coder agent run", agentResponses.last())
      } else {
        npalogger.debug("finished coder agent run", "No responses were generated.")
      }
    }
  }

  fun close() {
    if (::sessionId.isInitialized) {
      agentLoggerFactory.endSession(sessionId)
      coderAgent = null
    }
  }
}
