/*
 * Runs a tool-calling agent loop against a model and streams the resulting content as a Flow. Each
 * run builds (or reuses) a base prompt carrying system content, optional memory, metadata and the
 * declared functions, then appends the user prompt. It calls the model repeatedly: text and
 * thoughts are emitted and recorded, and function calls are dispatched to local tools, agent tools
 * or MCP tools, with their results appended to the prompt. The loop ends when a model reply
 * contains no function call or the call limit is hit. The prompt field carries the conversation
 * across iterations, and across runs when usePromptHistory is set.
 */
package com.google.aiplugin.agents

import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.Status
import com.android.tools.idea.studiobot.StatusRuntimeException
import com.android.tools.idea.studiobot.ThinkingConfig
import com.android.tools.idea.studiobot.UseCase
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.appendPrompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.android.tools.idea.studiobot.prompts.updateMemoryInPrompt
import com.google.aiplugin.agents.prompts.DefaultPromptProvider
import com.google.aiplugin.agents.prompts.PromptProvider
import com.google.aiplugin.agents.tools.DynamicTool
import com.google.aiplugin.agents.tools.InvalidToolInvocationHandler
import com.google.aiplugin.agents.tools.ReflectionUtil
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.argKlass
import com.google.aiplugin.agents.tools.toPromptFunction
import com.google.aiplugin.mcp.McpHost
import com.google.aiplugin.mcp.toPromptFunction
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.Tool as McpTool
import kotlin.math.pow
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.retryWhen

/**
 * Each function call is matched by name against tools, then agentTools, then MCP tools; the first
 * match wins, so duplicate names across these sets resolve to the earlier set.
 */
open class LlmAgent(
    internal val promptProvider: PromptProvider = DefaultPromptProvider(),
    internal val tools: Set<Tool<*>> = emptySet(),
    internal val agentTools: Set<AgentTool<*>> = emptySet(),
    internal val memoryProvider: (() -> String)? = null,
    internal val usePromptHistory: Boolean = false,
) : Agent {

    override val isEnabled: Boolean = true

    /**
     * Accumulated conversation; reassigned after every model output and tool result, and read
     * again at the start of the next run when usePromptHistory is true.
     */
    private lateinit var prompt: Prompt

    override suspend fun run(
        context: InvocationContext,
        model: Model,
        userPrompt: Prompt,
        runConfig: RunConfig,
    ): Flow<Content> = flow {
        val project = context.project
        // MCP tools are only offered when the host flag is on; the map keeps each tool's client so
        // a later call can be routed to it.
        val mcpTools: Map<McpTool, Client> =
            if (StudioBotFlags.getInstance().isMcpHostEnabled) McpHost.getInstance(project).tools else emptyMap()
        // MCP tools whose toPromptFunction returns null are dropped here and so are never declared
        // to the model.
        val funcDecls = tools.map { it.toPromptFunction() } +
            agentTools.map { it.toPromptFunction() } +
            mcpTools.keys.mapNotNull { it.toPromptFunction() }
        // Without history every run starts from a fresh base prompt; with history the base is
        // built only on the first run and later runs keep the whole earlier conversation.
        if (!usePromptHistory || !::prompt.isInitialized) {
            val prompt = promptProvider.prompt(context)
            val promptToBuild = PromptBuilderImpl(project).apply {
                if (prompt != null) {
                    addAll(prompt)
                    addAllFunctions(prompt.functions)
                }
                memoryProvider?.let { memoryProvider ->
                    memoryMessage { text(memoryProvider(), emptyList()) }
                }
                metadata { metadata(Prompt.PromptMetadata(project)) }
                functions { functions(funcDecls) }
            }.build()
            // Prompts that use files as context need context sharing to be enabled.
            check(
                !promptToBuild.messages.any { message ->
                    message.chunks.any { it.filesUsed.isNotEmpty() } ||
                        (message is Prompt.ContextMessage && message.files.any { !it.attachedByUser })
                } || ContextSharingSettingsProvider.isContextSharingAllowed(project)
            ) {
                "User has not enabled context sharing. This setting must be checked before building a prompt " +
                        "that used any files as context."
            }
            // Assigned only after the context-sharing check passes, so a failing check leaves any
            // earlier prompt unchanged.
            this@LlmAgent.prompt = promptToBuild
        }
        // The user prompt is appended on every run, including runs that reuse history.
        this@LlmAgent.prompt = appendPrompt(project, this@LlmAgent.prompt, userPrompt)
        val generationConfig = GenerationConfig(
            includeCitations = false,
            thinkingConfig = ThinkingConfig(includeThoughts = true),
            useCase = UseCase.AGENT_MODE,
        )
        var llmCallCount = 0
        // Keep calling the model as long as it calls tools, up to the configured limit.
        while (llmCallCount++ < runConfig.maxLlmCalls) {
            var wasAnyToolCalled = false
            // Memory is refreshed before each model call so that changes made by tools in the
            // previous iteration reach the model.
            memoryProvider?.let { memoryProvider ->
                prompt = updateMemoryInPrompt(project, prompt, memoryProvider())
            }
            // attempt counts from 0, so maxModelCallAttempts = 3 allows retries after attempts 0
            // and 1 (three tries in all). With a 2-second initial delay and factor 2 the waits are
            // 2 s and then 4 s; any other error, or quota exhaustion on the last attempt, is
            // rethrown to the collector.
            model.generateContent(prompt, generationConfig).retryWhen { cause, attempt ->
                // Retry with exponential backoff while the model quota is exhausted.
                if (attempt < runConfig.maxModelCallAttempts - 1 && cause is StatusRuntimeException
                    && cause.status == Status.RESOURCE_EXHAUSTED
                ) {
                    val delayDuration = (runConfig.modelCallInitialDelaySeconds
                            * runConfig.modelCallRetryExponentialBackoffFactor.pow(attempt.toDouble())
                            ).toDuration(DurationUnit.SECONDS)
                    thisLogger().warn(
                        "LlmAgent model.generateContent failed on attempt ${attempt + 1}, " +
                                "retrying in $delayDuration...",
                        cause
                    )
                    delay(delayDuration)
                    true
                } else false
            }.onEach { content ->
                if (content is Content.TextContent || content is Content.Thought) {
                    emit(content)
                    prompt = updatePrompt(project, prompt, content.text)
                }
                if (content !is Content.FunctionCall) return@onEach
                wasAnyToolCalled = true
                // Lookup order matters: a local tool shadows an agent tool or MCP tool of the same
                // name.
                val tool = tools.firstOrNull { it.name == content.name }
                val agentTool = agentTools.firstOrNull { it.name == content.name }
                val toolResponse = if (tool != null) {
                    val toolContext = ToolContext.create(project, context)
                    val toolHandler = createToolHandler(tool, toolContext, content)
                    // Copy the function call with the tool and its handler attached.
                    val fcWithTool = content.copy(tool = tool, toolHandler = toolHandler)
                    handleToolCallAndResponse(fcWithTool, toolHandler)
                } else if (agentTool != null) {
                    val toolContext = ToolContext.create(project, context)
                    val agentToolHandler = createAgentToolHandler(agentTool, toolContext, content)
                    // The sub-agent's whole output is streamed to this flow's collector while its
                    // text is gathered into the string returned for the prompt.
                    handleAgentToolCallAndResponse(agentToolHandler)
                } else {
                    // An unknown name still yields a textual result, which is written back as the
                    // function response so the model sees the error on its next call.
                    val mcpTool = mcpTools.keys.firstOrNull { it.name == content.name }
                    if (mcpTool != null) {
                        val toolContext = ToolContext.create(project, context)
                        // The non-null assertion holds because mcpTool was taken from this map's
                        // own keys.
                        val client = mcpTools[mcpTool]!!
                        // The MCP wrapper receives the raw call arguments in its constructor, so
                        // its handler is created with NoArgs.
                        val mcpToolWrapper = McpToolWrapper(client, mcpTool, content.args)
                        val toolHandler = mcpToolWrapper.createHandler(toolContext, NoArgs)
                        val fcWithTool = content.copy(tool = mcpToolWrapper, toolHandler = toolHandler)
                        handleToolCallAndResponse(fcWithTool, toolHandler)
                    } else {
                        "name ${content.name} is not defined"
                    }
                }
                // The call and its result are appended as a pair, giving the next model call the
                // full tool exchange.
                prompt = updatePrompt(project, prompt, content, toolResponse)
            }.collect {}
            // A reply without any function call is treated as the final answer and ends the loop
            // before the limit.
            if (!wasAnyToolCalled) break
        }
        // True only when the last allowed call still requested tools, per the count trace above.
        if (llmCallCount > runConfig.maxLlmCalls) {
            thisLogger().warn("Exceeded max LLM calls: $llmCallCount")
            emit(Content.TextContent("Exceeded maximum number of agent calls (${runConfig.maxLlmCalls})"))
        }
    }

    /**
     * DynamicTool receives the raw argument map; other tools get arguments built by reflection
     * into their argKlass. Any exception from conversion or handler creation is turned into an
     * InvalidToolInvocationHandler instead of escaping the flow.
     */
    private fun <Args : Any> createToolHandler(
        tool: Tool<Args>,
        context: ToolContext,
        fc: Content.FunctionCall,
    ): ToolHandler {
        return try {
            if (tool is DynamicTool) {
                tool.createHandler(context, fc.args)
            } else {
                val args = ReflectionUtil.instantiateArgs(tool.argKlass, fc.args)
                tool.createHandler(context, args)
            }
        } catch (e: Exception) {
            InvalidToolInvocationHandler(tool, e)
        }
    }

    /**
     * Unlike createToolHandler there is no catch here, so bad arguments for an agent tool end the
     * whole run with an exception.
     */
    private fun <Args : Any> createAgentToolHandler(
        agentTool: AgentTool<Args>,
        context: ToolContext,
        fc: Content.FunctionCall,
    ): AgentToolHandler {
        val args = ReflectionUtil.instantiateArgs(agentTool.argKlass, fc.args)
        return agentTool.createHandler(context, args)
    }

    /**
     * Emits the call before running it and then the response, so collectors see them in that
     * order; the returned string is what gets stored in the prompt.
     */
    private suspend fun FlowCollector<Content>.handleToolCallAndResponse(
        fcWithTool: Content.FunctionCall,
        toolHandler: ToolHandler,
    ): String {
        this.emit(fcWithTool)
        val response = try {
            toolHandler.handle()
        } catch (e: Exception) {
            // A thrown exception becomes an error response; a null message leaves both status and
            // error null.
            Response(error = e.message)
        }
        // Status wins over error: status null with error "timeout" gives "Error: timeout", and
        // both null give an empty string.
        val functionResponse = response.status ?: response.error?.let { "Error: $it" } ?: ""
        this.emit(
            Content.FunctionCallResponse(
                fcWithTool,
                functionResponse,
                response.executionStatus.toFunctionCallResponseStatus()
            )
        )
        return functionResponse
    }

    private suspend fun FlowCollector<Content>.handleAgentToolCallAndResponse(
        agentToolHandler: AgentToolHandler,
    ): String {
        val textResponses = mutableListOf<String>()
        agentToolHandler.run().collect { content ->
            if (content is Content.TextContent) {
                textResponses.add(content.text)
            }
            emit(content)
        }
        // For sub-agent texts "a" and "b" this yields the header line followed by "a\nb"; with no
        // text content only the header remains.
        return "Agent run finished. Agent text responses:\n" + textResponses.joinToString("\n")
    }

    /**
     * Rebuilds the prompt from a fresh builder by copying every message and function and then
     * adding the model text, so the context-sharing check must be repeated on the new prompt.
     */
    private fun updatePrompt(project: Project, prompt: Prompt, textResponse: String): Prompt {
        val updatedPrompt = PromptBuilderImpl(project).apply {
            addAll(prompt)
            addAllFunctions(prompt.functions)
            modelMessage { text(textResponse, emptyList()) }
        }.build()
        check(
            !updatedPrompt.messages.any { message ->
                message.chunks.any { it.filesUsed.isNotEmpty() } ||
                    (message is Prompt.ContextMessage && message.files.any { !it.attachedByUser })
            } || ContextSharingSettingsProvider.isContextSharingAllowed(project)
        ) {
            "User has not enabled context sharing. This setting must be checked before building a prompt " +
                    "that used any files as context."
        }
        return updatedPrompt
    }

    /**
     * Records a tool exchange as a function call followed by its response under the same name,
     * using the call's original arguments.
     */
    private fun updatePrompt(
        project: Project,
        prompt: Prompt,
        fc: Content.FunctionCall,
        toolResult: String,
    ): Prompt {
        val updatedPrompt = PromptBuilderImpl(project).apply {
            addAll(prompt)
            addAllFunctions(prompt.functions)
            functionCall(fc.name, fc.args)
            functionResponse(fc.name, toolResult)
        }.build()
        // Same context-sharing rule as at the start of a run: any file-backed chunk, or a context
        // file the user did not attach, requires sharing to be allowed.
        check(
            !updatedPrompt.messages.any { message ->
                message.chunks.any { it.filesUsed.isNotEmpty() } ||
                    (message is Prompt.ContextMessage && message.files.any { !it.attachedByUser })
            } || ContextSharingSettingsProvider.isContextSharingAllowed(project)
        ) {
            "User has not enabled context sharing. This setting must be checked before building a prompt " +
                    "that used any files as context."
        }
        return updatedPrompt
    }
}
