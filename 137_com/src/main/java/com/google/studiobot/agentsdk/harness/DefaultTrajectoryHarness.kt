/*
 * Runs an agent loop over a trajectory. Each round builds a model request from the trajectory,
 * streams the reply into a new response step, and, if the reply asked for tools, records each call
 * as a step and runs the handlers concurrently before asking the model again. The loop ends when a
 * reply has no tool calls, the LLM call budget is spent, or the agent is stopped. One retry
 * counter is shared by all rounds of a run.
 */
package com.google.studiobot.agentsdk.harness

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.trajectory.ErrorStepImpl
import com.google.studiobot.agentsdk.trajectory.ModelResponseStepImpl
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.trajectory.TrajectoryImpl
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.agents.shouldRetryGenerateContent
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ModelResponse
import com.google.studiobot.datamodel.models.ToolCall
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.retryWhen

class DefaultTrajectoryHarness : TrajectoryHarness {

    /**
     * Numbers in tool arguments are parsed lazily rather than as doubles, so an argument like 5 is
     * not turned into 5.0.
     */
    private val gson: Gson = GsonBuilder()
        .setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER)
        .create()

    private var tokenUsageMetadata: TokenUsageMetadata? = null

    override suspend fun run(
        trajectory: TrajectoryImpl,
        context: InvocationContext,
        toolCallProcessor: ToolCallProcessor,
        trajectoryUpdater: ((Trajectory) -> Unit)?
    ) {
        // Without a model the run returns at once and adds no steps.
        val model = context.model ?: return
        var llmCallCount = 0
        var performedToolCalls = true
        val totalRetries = AtomicInteger(0)

        // With maxLlmCalls = 3, checks at counts 0, 1 and 2 pass; the fourth check fails but still
        // leaves the count at 4. That is how the check after the loop tells that the budget ended
        // the loop.
        while (performedToolCalls && llmCallCount++ < context.runConfig.maxLlmCalls && !context.isAgentStopped) {
            trajectoryUpdater?.invoke(trajectory)
            var isFirstChunk = true
            performedToolCalls = false
            val responseStep = ModelResponseStepImpl()

            coroutineScope {
                streamGenerateContent(trajectory, model, context.generationConfig, context.runConfig, totalRetries).collect { modelResponse ->
                    // The response step is added to the trajectory once the first chunk arrives
                    if (isFirstChunk) {
                        // If the stream emits nothing, no response step is added, no tool calls
                        // exist, and the loop stops.
                        trajectory.addStep(responseStep)
                        isFirstChunk = false
                    }
                    modelResponse.deltaText?.let { delta ->
                        responseStep.text = (responseStep.text ?: "") + delta
                    }
                    modelResponse.deltaSignature?.let {
                        responseStep.thoughtSignature = it
                    }
                    modelResponse.deltaToolCalls.forEach { responseStep.addToolCall(it) }
                }

                // Tool calls are collected from every chunk, so this is only known once the stream
                // completes.
                performedToolCalls = responseStep.toolCalls.isNotEmpty()
                if (performedToolCalls) {
                    // Each call's step is added in order before its handler starts, and all
                    // handlers finish before the next request is built from the trajectory.
                    responseStep.toolCalls.map { processCall(this, it, trajectory, context, toolCallProcessor) }.joinAll()
                }
            }
        }
        if (llmCallCount > context.runConfig.maxLlmCalls) {
            Logger.getInstance(DefaultTrajectoryHarness::class.java).warn("Exceeded max LLM calls: $llmCallCount")
            trajectory.addStep(ErrorStepImpl("Exceeded maximum number of agent calls (${context.runConfig.maxLlmCalls})"))
        }
    }

    private fun processCall(scope: CoroutineScope, step: ToolCall, trajectory: TrajectoryImpl, context: InvocationContext, toolCallProcessor: ToolCallProcessor): Job {
        val type = object : TypeToken<Map<String, Any?>>() {}.type
        // A null result from Gson becomes an empty map; malformed JSON throws instead.
        val args = gson.fromJson<Map<String, Any?>>(step.args, type) ?: emptyMap()
        val newStep = MutableToolCallStep(step.name, args, step.id)
        trajectory.addStep(newStep)
        return scope.launch {
            toolCallProcessor.handleToolCall(newStep, context)
        }
    }

    private fun updateUsage(context: InvocationContext, newStep: Step) {
    }

    private fun streamGenerateContent(
        trajectory: Trajectory,
        model: ModelApi,
        generationConfig: GenerationConfig,
        runConfig: RunConfig,
        totalRetries: AtomicInteger
    ): Flow<ModelResponse> {
        // The request is built once per round, so each retry sends the same request again.
        val modelRequest = TrajectoryConverter.convert(trajectory, generationConfig)
        return model.streamGenerateContent(modelRequest)
            .retryWhen { cause, attempt ->
                runConfig.maxTotalRetries?.let { maxRetries ->
                    if (totalRetries.get() >= maxRetries) {
                        Logger.getInstance(FlowCollector::class.java).warn("Exceeded max total retries: $maxRetries. Aborting.", cause)
                        // The budget is checked before asking whether to retry. With
                        // maxTotalRetries = 2, the third failure in a run throws here. A null
                        // limit leaves the decision to shouldRetryGenerateContent alone.
                        throw MaxRetriesExceededException("Exceeded maximum total retries of $maxRetries")
                    }
                }
                val shouldRetry = shouldRetryGenerateContent(runConfig, cause, attempt)
                if (shouldRetry) {
                    // The count grows only when a retry really happens, and it carries across
                    // rounds.
                    totalRetries.incrementAndGet()
                }
                shouldRetry
            }
    }
}
