/*
 * Turns streamed Responses API events into ModelResponse chunks tagged with modelName. Queued,
 * created, in-progress, incomplete and failed events each produce a usage-only response through
 * visitResponse. Text and reasoning deltas become text or thinking chunks, and function-call
 * events become tool-call chunks. The partialToolCallArgs map is the shared state: a function call
 * item seeds an entry, argument deltas append to it, the done event removes it, and completion
 * reports whatever is left as finished. The map is never cleared as a whole, so entries from one
 * stream would carry into the next if an instance were reused.
 */
package com.android.studio.ml.backends.openai

import com.google.studiobot.datamodel.models.ModelResponse
import com.google.studiobot.datamodel.models.ToolCall
import com.openai.errors.OpenAIInvalidDataException
import com.openai.models.responses.Response
import com.openai.models.responses.ResponseCompletedEvent
import com.openai.models.responses.ResponseContentPartAddedEvent
import com.openai.models.responses.ResponseCreatedEvent
import com.openai.models.responses.ResponseErrorEvent
import com.openai.models.responses.ResponseFailedEvent
import com.openai.models.responses.ResponseFunctionCallArgumentsDeltaEvent
import com.openai.models.responses.ResponseFunctionCallArgumentsDoneEvent
import com.openai.models.responses.ResponseFunctionToolCall
import com.openai.models.responses.ResponseInProgressEvent
import com.openai.models.responses.ResponseIncompleteEvent
import com.openai.models.responses.ResponseOutputMessage
import com.openai.models.responses.ResponseQueuedEvent
import com.openai.models.responses.ResponseReasoningItem
import com.openai.models.responses.ResponseReasoningSummaryTextDeltaEvent
import com.openai.models.responses.ResponseReasoningTextDeltaEvent
import com.openai.models.responses.ResponseTextDeltaEvent
import kotlin.jvm.optionals.getOrNull

/** Visitor for the Responses API. */
class ResponsesEventVisitor(val modelName: String) : StreamingOpenAiEventVisitor<ModelResponse>() {
    // Arguments streamed so far per tool call id.
    private val partialToolCallArgs = mutableMapOf<String, String>()

    /**
     * Lifecycle events carry no new content, so only the response id and usage are forwarded.
     */
    override fun visitQueued(queued: ResponseQueuedEvent): ModelResponse = visitResponse(queued.response())

    override fun visitCreated(created: ResponseCreatedEvent): ModelResponse = visitResponse(created.response())

    override fun visitInProgress(inProgress: ResponseInProgressEvent): ModelResponse =
        visitResponse(inProgress.response())

    override fun visitCompleted(completed: ResponseCompletedEvent): ModelResponse {
        val response = completed.response()
        // A missing usage object is passed on as null.
        val usageStats = OpenAiResponsesApiV2.modelUsageStats(response.usage().getOrNull())

        // Every tool call still pending is reported as finished.
        val finalToolCalls =
            partialToolCallArgs.map { (id, _) -> ToolCall(id, "", "", true) }
        return ModelResponse(response.id(), null, null, null, finalToolCalls, modelName, usageStats)
    }

    override fun visitIncomplete(incomplete: ResponseIncompleteEvent): ModelResponse =
        visitResponse(incomplete.response())

    override fun visitError(error: ResponseErrorEvent): ModelResponse? {
        // Always throws, so this override never returns a value despite its nullable type.
        throw ResponseErrorException(error.message(), error.code().getOrNull(), error.param().getOrNull())
    }

    override fun visitFailed(failed: ResponseFailedEvent): ModelResponse = visitResponse(failed.response())

    fun visitResponse(response: Response): ModelResponse =
        OpenAiResponsesApiV2.usageStats(
            response.id(),
            modelName,
            OpenAiResponsesApiV2.modelUsageStats(response.usage().getOrNull()),
        )

    override fun visitOutputTextDelta(outputTextDelta: ResponseTextDeltaEvent): ModelResponse {
        val delta = outputTextDelta.delta()
        return OpenAiResponsesApiV2.deltaText(modelName = modelName, text = delta)
    }

    override fun visitReasoningTextDelta(reasoningTextDelta: ResponseReasoningTextDeltaEvent): ModelResponse {
        val delta = reasoningTextDelta.delta()
        return OpenAiResponsesApiV2.deltaThinking(modelName = modelName, thinking = delta)
    }

    override fun visitReasoningSummaryTextDelta(
        reasoningSummaryTextDelta: ResponseReasoningSummaryTextDeltaEvent,
    ): ModelResponse {
        val delta = reasoningSummaryTextDelta.delta()
        // Summary deltas go into the same thinking field as raw reasoning deltas, so downstream
        // code cannot tell them apart.
        return OpenAiResponsesApiV2.deltaThinking(modelName = modelName, thinking = delta)
    }

    override fun visitFunctionCall(functionCall: ResponseFunctionToolCall): ModelResponse {
        // The item id is preferred because argument delta and done events key the map by item id;
        // callId is used only when the item has no id.
        val callId = functionCall.id().orElseGet { functionCall.callId() }
        partialToolCallArgs[callId] = functionCall.arguments()

        // A missing status counts as not finished.
        val finished =
            functionCall.status().getOrNull()?.value() == ResponseFunctionToolCall.Status.Value.COMPLETED

        return OpenAiResponsesApiV2.deltaToolCall(
            modelName = modelName,
            toolCall =
            ToolCall(
                callId = callId,
                funcName = functionCall.name(),
                args = functionCall.arguments(),
                isDone = finished,
            ),
        )
    }

    override fun visitFunctionCallArgumentsDelta(
        functionCallArgumentsDelta: ResponseFunctionCallArgumentsDeltaEvent,
    ): ModelResponse {
        // Appends to the text gathered so far for this item, e.g. "{\"a\"" then ":1}" leaves
        // "{\"a\":1}", while the returned chunk carries only the new delta for the consumer to
        // concatenate.
        partialToolCallArgs[functionCallArgumentsDelta.itemId()] =
            (partialToolCallArgs[functionCallArgumentsDelta.itemId()] + functionCallArgumentsDelta.delta())
        return OpenAiResponsesApiV2.deltaToolCall(
            modelName = modelName,
            toolCall =
            ToolCall(
                callId = functionCallArgumentsDelta.itemId(),
                funcName = "",
                args = functionCallArgumentsDelta.delta(),
                isDone = false,
            ),
        )
    }

    override fun visitFunctionCallArgumentsDone(
        functionCallArgumentsDone: ResponseFunctionCallArgumentsDoneEvent,
    ): ModelResponse {
        // Removing the entry keeps visitCompleted from reporting this call again; addedPart holds
        // the arguments accumulated for this item before the removal.
        val addedPart = partialToolCallArgs.remove(functionCallArgumentsDone.itemId())
        return OpenAiResponsesApiV2.deltaToolCall(
            modelName = modelName,
            toolCall =
            ToolCall(
                callId = functionCallArgumentsDone.itemId(),
                funcName = try {
                    // If reading the name throws OpenAIInvalidDataException, the tool call is sent
                    // with an empty name.
                    functionCallArgumentsDone.name()
                } catch (_: OpenAIInvalidDataException) {
                    null
                }.orEmpty(),
                // Arguments already streamed as deltas are not sent again.
                args =
                if (functionCallArgumentsDone.arguments() == addedPart) {
                    ""
                } else {
                    // Full arguments are sent only when they differ from what was accumulated, for
                    // instance when no deltas arrived for this item.
                    functionCallArgumentsDone.arguments()
                },
            ),
        )
    }

    override fun visitReasoning(reasoning: ResponseReasoningItem): ModelResponse {
        // The encrypted reasoning content, or null when absent, is forwarded as the chunk's
        // signature.
        val signature = reasoning.encryptedContent().getOrNull()
        return OpenAiResponsesApiV2.deltaSignature(modelName = modelName, signature = signature)
    }

    override fun visitContentPartAdded(contentPartAdded: ResponseContentPartAddedEvent): ModelResponse? {
        val text = contentPartAdded.part().outputText().getOrNull()?.text()
        // Parts with missing or blank output text are dropped; anything else falls back to the
        // superclass handling.
        return if (text.isNullOrBlank()) ignoreEvent() else super.visitContentPartAdded(contentPartAdded)
    }

    override fun visitMessage(message: ResponseOutputMessage): ModelResponse? {
        // A message with an empty content list is dropped rather than passed to the superclass.
        return if (message.content().isEmpty()) ignoreEvent() else super.visitMessage(message)
    }
}
