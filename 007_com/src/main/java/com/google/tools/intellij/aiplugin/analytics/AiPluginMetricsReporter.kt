/*
 * Implements MetricsReporter as a stateless singleton. Chat-bot, prompt-library and release-notes
 * events become UsageTrackerService calls, and most other event kinds are only written to the
 * debug log. logChatBotEvent picks a private handler by event subtype. Handlers that need backend
 * details cast the metadata's backendSpecificData to ChatMetadata and drop the event when the cast
 * fails. For streaming chats, the first chunk starts a partial record, each chunk is reported
 * under the trace id, and the full response then records a partial end followed by the offered
 * event. The tracker instance is looked up on every call instead of being cached.
 */
package com.google.tools.intellij.aiplugin.analytics

import com.android.studio.ml.AiExcludeEvent
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.CompletionEvent
import com.android.studio.ml.ConfigurationEvent
import com.android.studio.ml.GeminiAdvertiserEvent
import com.android.studio.ml.GeolocationEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.PromptLibraryEvent
import com.android.studio.ml.ReleaseNotesUrlClickedEvent
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.StudioTestScenarioEvent
import com.android.studio.ml.TransformEvent
import com.android.studio.ml.bot.MessageFeedbackModel
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.tools.intellij.aiplugin.CitationBlockingException
import com.intellij.openapi.diagnostic.Logger

object AiPluginMetricsReporter : MetricsReporter {

  private val logger = Logger.getInstance(AiPluginMetricsReporter::class.java)

  override fun logCompletionEvent(event: CompletionEvent) {
    logger.debug("completion event: $event")
  }

  override fun logTransformEvent(event: TransformEvent) {
    logger.debug("transform event: $event")
  }

  override fun logChatBotEvent(event: ChatBotEvent) {
    // The trailing else catches any subtype not named above, so new event kinds are ignored
    // without error.
    when (event) {
      is ChatBotEvent.BotResponse -> processBotResponse(event)
      is ChatBotEvent.BotResponseChunk -> processBotResponseChunk(event)
      is ChatBotEvent.BotResponseError -> processBotResponseError(event)
      is ChatBotEvent.UserFeedback -> processUserFeedback(event)
      is ChatBotEvent.QueryBoxEvent -> processQueryBoxEvent(event)
      is ChatBotEvent.FolderContextEvent -> processFolderContextEvent(event)

      // Right now we're not logging these events, so they are no-ops
      is ChatBotEvent.ActionInvoked,
      is ChatBotEvent.ActionResult,
      is ChatBotEvent.BotInvoked,
      is ChatBotEvent.ContextDrawerEvent,
      is ChatBotEvent.DependencySuggestion,
      is ChatBotEvent.ParseResult,
      is ChatBotEvent.SlashAction -> {
        // no-op
      }
      else -> {}
    }
  }

  /**
   * Records failed chat responses with a trace id taken from the HTTP response headers when the
   * error carries them.
   */
  private fun processBotResponseError(event: ChatBotEvent.BotResponseError) {
    val t = event.throwable
    // Citation-blocking errors return here, before the warning and the tracker call, so they are
    // never counted as failures.
    val traceId = if (t is CitationBlockingException) {
      return
    } else if (t is GoogleJsonResponseException) {
      // A Google JSON error without headers yields a null trace id, the same as any other
      // throwable type.
      t.headers?.let { TrackingEvent.getTraceId(it) }
    } else {
      null
    }
    logger.warn("chat response error: $event")
    UsageTrackerService.getInstance().trackConversationOfferedFailure(traceId, t)
  }

  private fun processBotResponse(event: ChatBotEvent.BotResponse) {
    // Responses whose backend data is not ChatMetadata are not tracked at all.
    val chatMetadata = event.metadata.backendSpecificData as? ChatMetadata ?: return

    // For streaming chats the partial end is recorded before the offered event. The offered event
    // gets the time to first token only when streaming and null otherwise.
    if (chatMetadata.isStreamingChat) {
      UsageTrackerService.getInstance().trackConversationOfferedPartialEnd(chatMetadata,
                                                                           event.latency)
    }
    UsageTrackerService.getInstance().trackConversationOffered(chatMetadata,
                                                               event.latency,
                                                               if (chatMetadata.isStreamingChat)
                                                                 event.timeToFirstToken
                                                               else null)
  }

  private fun processBotResponseChunk(event: ChatBotEvent.BotResponseChunk) {
    val chatMetadata = event.metadata.backendSpecificData as? ChatMetadata ?: return
    // Chunk tracking applies only to streaming chats, so chunks from other chats are dropped.
    if (!chatMetadata.isStreamingChat) {
      return
    }

    // The partial start is keyed by the trace id so later chunks and the final response can be
    // matched to it.
    if (event.isFirstChunk) {
      UsageTrackerService.getInstance()
        .trackConversationOfferedPartialStart(chatMetadata.traceId, event.latency)
    }

    // Only text and code chunks carry content. Other chunk kinds, or a null text, become an empty
    // string, so every streaming chunk still produces one tracking call.
    val chunk = when (event.chunk) {
      is SmlConversation.TextChunk -> event.chunk.text
      is SmlConversation.CodeChunk -> event.chunk.text
      else -> ""
    } ?: ""
    UsageTrackerService.getInstance().trackConversationOfferedPartialChunk(chatMetadata.traceId, chunk)
  }

  private fun processUserFeedback(event: ChatBotEvent.UserFeedback) {
    val chatMetadata = event.metadata.backendSpecificData as? ChatMetadata ?: return

    // A NotSet rating maps to null, so clearing a rating sends nothing.
    asTrackingValueOrNull(event.feedbackState)?.let {
      UsageTrackerService.getInstance().trackFeedbackValue(it, chatMetadata)
    }
  }

  private fun processQueryBoxEvent(event: ChatBotEvent.QueryBoxEvent) {
    logger.debug("QueryBox event: $event")

    UsageTrackerService.getInstance().trackQueryBoxEvent(event)
  }

  private fun processFolderContextEvent(event: ChatBotEvent.FolderContextEvent) {
    logger.debug("FolderContext event: $event")
    UsageTrackerService.getInstance().trackFolderContextEvent(event)
  }

  /**
   * Maps a thumbs-up or thumbs-down rating to its tracking key. The when is exhaustive over the
   * three ratings, so adding a rating requires a new branch here.
   */
  private fun asTrackingValueOrNull(rating: MessageFeedbackModel.Rating): String? =
    when (rating) {
      MessageFeedbackModel.Rating.Upvoted -> "cloudcode.aipp.conversation.thumbsup"
      MessageFeedbackModel.Rating.Downvoted -> "cloudcode.aipp.conversation.thumbsdown"
      MessageFeedbackModel.Rating.NotSet -> null
    }

  override fun logConfigurationEvent(event: ConfigurationEvent) {
    logger.debug("configuration event: $event")
  }

  override fun logAiExcludeEvent(event: AiExcludeEvent) {
    logger.debug("aiexclude event: $event")
  }

  override fun logGeolocationEvent(event: GeolocationEvent) {
    logger.debug("geolocation event: $event")
  }

  override fun logTestScenarioEvent(event: StudioTestScenarioEvent) {
    logger.debug("test scenario event: $event")
  }

  override fun logPromptLibraryEvent(event: PromptLibraryEvent) {
    logger.debug("prompt library event: $event")
    // Only update and invoke events reach the tracker; any other prompt-library event is just
    // debug-logged.
    if (event is PromptLibraryEvent.PromptLibraryUpdate) {
      UsageTrackerService.getInstance().trackCustomSlashCommandsUpdated(event)
    } else if (event is PromptLibraryEvent.PromptLibraryInvoke) {
      UsageTrackerService.getInstance().trackPromptForChatInvoked(event.variableCount)
    }
  }

  /**
   * Unlike the other overrides, this one skips the debug log and passes only the event's source to
   * the tracker.
   */
  override fun logReleaseNotesEvent(event: ReleaseNotesUrlClickedEvent) {
    UsageTrackerService.getInstance().trackReleaseNotesOpen(event.source)
  }

  override fun logGeminiAdvertiserEvent(event: GeminiAdvertiserEvent) {
    logger.debug("gemini advertiser event: $event")
  }
}
