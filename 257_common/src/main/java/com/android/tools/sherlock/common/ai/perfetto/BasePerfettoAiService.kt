/*
 * Turns user prompts into fixed instruction text that embeds the trace file path, then passes that
 * text and the path to the subclass's submitPrompt. It also gives subclasses a way to expose an
 * availability flow that ends as false once their coroutine scope finishes.
 */
package com.android.tools.sherlock.common.ai.perfetto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

abstract class BasePerfettoAiService : PerfettoAiService {
    override fun generateQuery(prompt: String, traceFilePath: String) {
        // The instruction asks for the final answer as one ready-to-run SQL block.
        val fullPrompt = "Generate Perfetto SQL Query: $prompt. " +
                "In the final response, provide the complete query as a single, ready-to-run SQL block. " +
                "The trace file is available at: $traceFilePath"
        submitPrompt(fullPrompt, traceFilePath)
    }

    override fun analyzeTrace(prompt: String, traceFilePath: String) {
        val fullPrompt = "Analyze Perfetto Trace: $prompt. The trace file is available at: $traceFilePath"
        submitPrompt(fullPrompt, traceFilePath)
    }

    protected abstract fun submitPrompt(prompt: String, traceFilePath: String)

    // Mirrors the source while the scope runs; reports unavailable once the scope's job completes.
    protected fun availabilityWhileActive(source: StateFlow<Boolean>, scope: CoroutineScope): StateFlow<Boolean> {
        // Starts from the source's current value, so readers see a value before the collector
        // coroutine first runs.
        val internal = MutableStateFlow(source.value)
        scope.launch { source.collect { internal.value = it } }
        // Runs when the scope's job completes for any reason, including cancellation, so false
        // stays as the final value.
        scope.coroutineContext.job.invokeOnCompletion { internal.value = false }
        return internal.asStateFlow()
    }
}
