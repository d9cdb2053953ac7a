/*
 * Runs a new-project coding agent that is built lazily on the first collected run and then reused
 * across later runs. The coder agent gets the caller's tools plus web search, and a product-design
 * sub-agent is wrapped as a tool that has its own web search. Both agents log under one logger
 * session that is opened when the coder agent is built. Calling close ends that session and drops
 * the agent, so the next run builds a fresh agent with a new session.
 */
package com.android.studio.ml.npa

import com.android.studio.ml.npa.logs.AgentLoggerFactory
import com.android.studio.ml.npa.logs.formatAsPrettyString
import com.android.studio.ml.npa.tools.ProductDesignTool
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.Status
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.RetryConfig
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.logs.AgentLogger
import com.google.aiplugin.agents.tools.read.WebSearchTool
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach

class SimpleNewProjectAgent(
    private val appDetails: String,
    private val tools: Set<Tool<*>>,
    private val isEvalMode: Boolean = false,
) : Agent {

    override val managesOwnPromptHistory: Boolean = true
    override val isEnabled: Boolean = true

    /**
     * Stays null until the first collected run. close resets it to null, which makes the next run
     * rebuild the agent and open a new logger session.
     */
    private var coderAgent: LlmAgent? = null
    private val agentLoggerFactory = AgentLoggerFactory.getInstance()
    /**
     * Both lateinit fields are set only in createCoderAgent. run reads npalogger only after making
     * sure the agent exists, and close checks sessionId before using it.
     */
    private lateinit var sessionId: String
    private lateinit var npalogger: AgentLogger

    // Define agents
    private fun createCoderAgent(
        context: InvocationContext,
        model: Model,
        runConfig: RunConfig, // Primary run config is passed here
        generationConfig: GenerationConfig
    ) {
        // Each build opens a new session, and both the product-design logger and the coder logger
        // are keyed to this id.
        sessionId = agentLoggerFactory.startSession(context.project, null, "npa")
        npalogger = agentLoggerFactory.getLogger("npa_coder_agent", sessionId)

        // --- ProductDesignTool Configuration ---
        val productDesignTools = setOf(WebSearchTool())

        // Initialize LlmAgent for ProductDesignTool
        val productDesignAgent = LlmAgent(
            promptProvider = ConfigurablePromptProvider(PromptConstants.ANDROID_PRODUCT_DESIGNER_COMMON_PROMPT),
            tools = productDesignTools,
            managesOwnPromptHistory = true,
            logger = agentLoggerFactory.getLogger("product_design_agent", sessionId),
        )

        // This sub-agent tool receives the caller's runConfig as given, whereas the coder agent
        // runs with the npaRunConfig built in run.
        val productDesignTool = ProductDesignTool(
            name = "product_design_agent",
            description = "Create lightweight Product Requirements Document (PRD) using LLM",
            agent = productDesignAgent,
            model = model,
            runConfig = runConfig,
            generationConfig = generationConfig,
        )

        // --- Coder Agent Configuration ---
        val codeGenerationTools = tools + WebSearchTool()
        val codeGenerationSubAgents = setOf(productDesignTool)

        coderAgent = LlmAgent(
            promptProvider = SimpleNewProjectAgentPromptProvider(appDetails),
            tools = codeGenerationTools,
            agentTools = codeGenerationSubAgents,
            managesOwnPromptHistory = true,
            logger = npalogger,
        )
    }

    /**
     * Runs the coder agent, creating it on first use, and emits its content.
     */
    override suspend fun run(
        context: InvocationContext,
        model: Model,
        prompt: Prompt,
        runConfig: RunConfig,
        generationConfig: GenerationConfig
    ): Flow<Content> {
        return flow<Content> {
            val retryStrategy = mapOf(
                Status.MALFORMED_FUNCTION_CALL to RetryConfig(2, 0.0),
                Status.RESOURCE_EXHAUSTED to RetryConfig(5),
                Status.UNAVAILABLE to RetryConfig(5),
            )
            // A new config is built on every collection of the flow. Eval mode sets the third
            // argument to 20; otherwise it is null.
            val npaRunConfig = RunConfig(200, retryStrategy, if (isEvalMode) 20 else null)

            // Creation happens when the returned flow is first collected, not when run is called.
            if(coderAgent == null){
                createCoderAgent(context, model, runConfig, generationConfig)
            }

            // --- Execute Coder Agent ---
            npalogger.debug("calling coder agent", prompt.messages.formatAsPrettyString())
            // The string form of each content item is kept only so that the last one can be logged
            // when the run finishes.
            val agentResponses = mutableListOf<String>()
            try {
                // collect drives the inner flow, and onEach forwards each item downstream before
                // recording it.
                coderAgent!!.run(context, model, prompt, npaRunConfig, generationConfig)
                    .onEach { content ->
                        emit(content)
                        agentResponses.add(content.toString())
                    }.collect()
            } catch (ce: CancellationException) {
                npalogger.debug("coder agent run cancelled (catch)", ce.message ?: "")
                throw ce // Rethrow cancellation explicitly
            } finally {
                // The finally block runs on success, failure and cancellation alike, and it logs
                // either the last response or a placeholder when nothing was produced.
                if (agentResponses.isNotEmpty()) {
                    npalogger.debug("finished coder agent run", agentResponses.last())
                } else {
                    npalogger.debug("finished coder agent run", "No responses were generated.")
                }

            }
        }
    }


    fun close() {
        // This check is needed because close may be called before any run has built the agent, in
        // which case there is no session to end.
        if (this::sessionId.isInitialized) {
            agentLoggerFactory.endSession(sessionId)
            coderAgent = null

        }
    }
}
