package com.android.studio.ml.completion.metrics

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlCodeCompletionEvent
import com.android.studio.ml.SmlCodeCompletionEvent.CompletionDisplayed
import com.android.studio.ml.SmlCodeCompletionEvent.CompletionRevisionInfo
import com.android.studio.ml.SmlCodeCompletionEvent.CompletionRevisionInfo.RevisionTrigger
import com.android.studio.ml.SmlCodeCompletionEvent.CompletionRevisionInfo.RevisionTrigger.CURSOR_OUT_OF_ACCEPTED_RANGE_FOR_FIRST_TIME
import com.android.studio.ml.SmlCodeCompletionEvent.CompletionRevisionInfo.RevisionTrigger.TIME_10M_AFTER_ACCEPTANCE
import com.android.studio.ml.SmlCodeCompletionEvent.CompletionRevisionInfo.RevisionTrigger.TIME_10S_AFTER_ACCEPTANCE
import com.android.studio.ml.SmlCodeCompletionEvent.CompletionRevisionInfo.RevisionTrigger.TIME_1M_AFTER_ACCEPTANCE
import com.android.studio.ml.SmlCodeCompletionEvent.CompletionRevisionInfo.RevisionTrigger.TIME_5M_AFTER_ACCEPTANCE
import com.android.studio.ml.SmlCodeCompletionEventListener
import com.android.studio.ml.SmlCodeCompletionResponse
import com.android.studio.ml.completion.SmlInlineCompletionProvider
import com.android.studio.ml.completion.SmlInlineCompletionProvider.SmlInlineCompletionElement
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.util.EventDispatcher
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.jetbrains.annotations.TestOnly

/**
 * A class for tracking the metrics of the inline completion feature.
 *
 * It provides event listeners to be used for logging. It is responsible for
 *
 * 1. Receiving the events in the proper format and time frame.
 * 2. Evaluating target markers after applying a suggestion.
 * 3. Calculating the duration each suggestion was shown to the user.
 *
 * For example, the [CompletionDisplayed] event will contain information about every suggestion
 * shown to the user, along with the time spent for each one.
 */
internal class SmlInlineCompletionMetricsServiceImpl @TestOnly constructor(private val coroutineScope: CoroutineScope, private val dispatcher: CoroutineDispatcher) :
  SmlInlineCompletionMetricsService {

  /**
   * revisionTime is stamped from the system clock when each revision is evaluated, not from the
   * acceptance time.
   */
  private val clock = Clock.System

  /**
   * The list of event listeners for [SmlCodeCompletionEvent].
   */
  private val listeners = EventDispatcher.createMulticaster(SmlCodeCompletionEventListener::class.java) {
    // listOfNotNull drops the model provider's listener when it has none, so events reach only the
    // Clearcut logger.
    listOfNotNull(service<InlineCompletionStudioClearcutLogger>(), ModelProvider.activeModelProvider().completionEventListener)
  }

  /**
   * Contains the state require to handle a [CompletionDisplayed] event.
   */
  private val lastShownCompletionInfo = AtomicReference<LastShownCompletionInfo>()

  /** A shown and accepted completion element (or part of an element). */
  private val lastHiddenAcceptedCompletion = AtomicReference<SmlInlineCompletionProvider.SmlInlineCompletionElement>()

  /**
   * Constructs a new [SmlInlineCompletionMetricsServiceImpl] instance with the given [coroutineScope].
   */
  constructor(coroutineScope: CoroutineScope) : this(coroutineScope, Dispatchers.Default)

  /**
   * Contains each revision trigger with the delay to wait after the previous one, so that each
   * event is logged at the named time after the completion is accepted.
   *
   * For example, the [TIME_1M_AFTER_ACCEPTANCE] event is logged 50 seconds after the previous
   * one, [TIME_10S_AFTER_ACCEPTANCE], is logged.
   */
  private val triggersAndDelays = listOf(
    TIME_10S_AFTER_ACCEPTANCE to 10.seconds,
    TIME_1M_AFTER_ACCEPTANCE to (1.minutes - 10.seconds),
    TIME_5M_AFTER_ACCEPTANCE to (5.minutes - 1.minutes),
    TIME_10M_AFTER_ACCEPTANCE to (10.minutes - 5.minutes),
  )

  override fun recordCompletionShown(element: SmlInlineCompletionProvider.SmlInlineCompletionElement, shownTime: Instant) {
    // The element is paired with its show time, so the durations can be derived when the session
    // is hidden.
    val newlyShownElement = LastShownCompletionInfo.ElementShown(element, shownTime)

    // Update the elements shown at time.
    lastShownCompletionInfo.updateAndGet { lastShownCompletionInfo: LastShownCompletionInfo? ->
      if (lastShownCompletionInfo != null) {
        // Later shows only append, so the response and latencyToInitialDisplay always stay those
        // of the first element shown in the session.
        lastShownCompletionInfo.copy(elementsShownWithTime = lastShownCompletionInfo.elementsShownWithTime + newlyShownElement)
      }
      else {
        // This is the first show of a session. For example, a request started at 0 ms and first
        // shown at 300 ms gives a latency of 300 ms.
        LastShownCompletionInfo(
          completionResponse = element.completionResponse,
          latencyToInitialDisplay = shownTime - element.requestStartTime,
          elementsShownWithTime = listOf(newlyShownElement)
        )
      }
    }
  }

  override fun recordCompletionHidden(hiddenTime: Instant, isAccepted: Boolean) {
    // getAndSet(null) takes the collected session atomically, so a second hide without a new show
    // returns here, and the next show starts a fresh session.
    val lastShownCompletionInfo = lastShownCompletionInfo.getAndSet(null) ?: return
    // recordCompletionShown never stores an empty list. This check guards last() below, which
    // would throw on an empty list.
    if (lastShownCompletionInfo.elementsShownWithTime.isEmpty()) {
      logger<SmlInlineCompletionMetricsServiceImpl>().error("Last shown completion info has no shown elements.")
      return
    }

    // Each element's duration runs until the next show, and the last one's runs until hiddenTime.
    // For example, elements shown at 0s and 2s and hidden at 5s get 2s and 3s.
    val lastElementShownWithTime = lastShownCompletionInfo.elementsShownWithTime.last()
    val lastElementShown =  lastElementShownWithTime.element

    // Remember the accepted element so that later revisions of it can be tracked.
    lastHiddenAcceptedCompletion.set(if (isAccepted) lastElementShown else null)


    // Each element is shown until the next one is shown; the last one until it is hidden.
    val suggestionsShownDetails = lastShownCompletionInfo.elementsShownWithTime
      .zipWithNext { elementShownWithTime, nextElementShownWithTime ->
        elementShownWithTime.toSuggestionShownDetails(nextElementShownWithTime.shownTime)
      } + lastElementShownWithTime.toSuggestionShownDetails(hiddenTime)

    // Send info about the shown elements.
    listeners.handleEvent(CompletionDisplayed(
      completionResponse = lastShownCompletionInfo.completionResponse,
      modelId = lastElementShown.modelId,
      triggerInfo = lastElementShown.trigger,
      mimeType = lastElementShown.mimeType,
      latencyToInitialDisplay = lastShownCompletionInfo.latencyToInitialDisplay,
      hiddenTime = hiddenTime,
      suggestionsShownDetails = suggestionsShownDetails,
      // The last shown element is taken to be the accepted one.
      acceptedSuggestionIndex = lastElementShown.suggestionIndex.takeIf { isAccepted }
    ))
  }

  override fun recordCompletionAccepted(acceptedTime: Instant, insertedRange: RangeMarker, editor: Editor) {
    // Clean up already accepted sessions.
    val lastCompletion = lastHiddenAcceptedCompletion.getAndSet(null)
    // Acceptance needs a prior hide with isAccepted set. Clearing the reference means one hidden
    // acceptance starts at most one tracking session.
    if (lastCompletion == null) {
      logger<SmlInlineCompletionMetricsServiceImpl>().error("Last hidden and accepted completion missing.")
      return
    }

    // Starts a process for sending the time spent on accepted completions, independent of the editor
    // lifecycle.
    coroutineScope.launch(dispatcher) {
      // The delays add up, so this coroutine runs for about ten minutes. It holds insertedRange
      // until it finishes or the marker becomes invalid.
      evaluateMarkerAfterDelays(
        range = insertedRange,
        completionResponse = lastCompletion.completionResponse,
        suggestionIndex = lastCompletion.suggestionIndex,
      )

      // Release the marker once all delayed revisions are done.
      insertedRange.dispose()
    }

    // Listening to the cursor being taken out of range to take a marker evaluation.
    editor.runOnCursorExit(insertedRange) {
      // This can run at any point in the session. If the delayed loop has already disposed the
      // marker, isValid is false and nothing is sent.
      evaluateMarkerAfterDelay(
        insertedRange = insertedRange,
        completionResponse = lastCompletion.completionResponse,
        suggestionIndex = lastCompletion.suggestionIndex,
        revisionTrigger = CURSOR_OUT_OF_ACCEPTED_RANGE_FOR_FIRST_TIME
      )
    }
  }

  /**
   * Evaluates the [range] marker's text and reports it with the [completionResponse] and
   * [suggestionIndex] after increasing delays.
   */
  private suspend fun evaluateMarkerAfterDelays(range: RangeMarker, completionResponse: SmlCodeCompletionResponse, suggestionIndex: Int) {
    // Evaluating the text of the inserted range after the given delays and sending events.
    for ((trigger, delayAmount) in triggersAndDelays) {
      // The delays add up: 10s, then 50s, 4m and 5m give events at 10s, 1m, 5m and 10m after
      // acceptance, plus any time spent evaluating.
      delay(delayAmount)

      // Once the marker is invalid, the later triggers are skipped. The caller still disposes the
      // marker after this returns.
      if (!evaluateMarkerAfterDelay(range, completionResponse, suggestionIndex, trigger)) {
        return
      }
    }
  }

  /**
   * Evaluates the [insertedRange] marker's text and reports it with the [completionResponse] and
   * [suggestionIndex].
   *
   * @returns whether the range is still valid and the event was sent.
   */
  private fun evaluateMarkerAfterDelay(
    insertedRange: RangeMarker,
    completionResponse: SmlCodeCompletionResponse,
    suggestionIndex: Int,
    revisionTrigger: RevisionTrigger,
  ): Boolean {
    // The marker may no longer track the accepted range.
    if (!insertedRange.isValid) {
      // A false result stops evaluateMarkerAfterDelays, so no later trigger is reported for this
      // range.
      return false
    }

    // The delayed path runs on a background dispatcher, so reading the document text needs a read
    // action.
    val updatedText = runReadAction { insertedRange.document.getText(insertedRange.textRange) }
    listeners.handleEvent(
      CompletionRevisionInfo(
        completionResponse = completionResponse,
        suggestionIndex = suggestionIndex,
        updatedText = updatedText,
        revisionTrigger = revisionTrigger,
        revisionTime = clock.now()
      ))

    return true
  }

  /**
   * Contains information about a displayed set of suggestions elements.
   */
  private data class LastShownCompletionInfo(
    /** The response whose suggestions were shown. */
    val completionResponse: SmlCodeCompletionResponse,

    /**
     * The latency between the time the completion request started to the time the first suggestion
     * block was displayed.
     */
    val latencyToInitialDisplay: Duration,

    /** A list of shown elements along with the time they were shown. */
    val elementsShownWithTime: List<ElementShown>,
  ) {
    /** Contains an element shown and when it was shown. */
    data class ElementShown(
      /** The shown element. */
      val element: SmlInlineCompletionElement,

      /** The time at which the [element] was shown. */
      val shownTime: Instant
    ) {
      /**
       * Returns the suggestion details associated with the element shown. The [suggestionHiddenTime]
       * parameter must indicate the time at which the element was hidden.
       */
      fun toSuggestionShownDetails(suggestionHiddenTime: Instant): CompletionDisplayed.SuggestionShownDetails =
        CompletionDisplayed.SuggestionShownDetails(
          suggestionIndex = element.suggestionIndex,
          text = element.text,
          shownTime = shownTime,
          shownDuration = suggestionHiddenTime - shownTime
        )
    }
  }
}
