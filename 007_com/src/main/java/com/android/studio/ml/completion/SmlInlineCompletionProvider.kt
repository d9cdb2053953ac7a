/*
 * Supplies inline ghost-text completions for the editor, either from a multiline suggestion left
 * on the editor after an earlier acceptance or from a fresh call to the active model provider.
 * isEnabled filters events first. getSuggestionDebounced then starts a concurrent debounce job and
 * applies the lookup and AI-exclusion checks. It prefers the stored deferred suggestion and
 * otherwise queries the model, recording response metrics either way. The insert handler records
 * acceptance and stores any leftover elements as a DeferredMultilineSuggestion on the editor. The
 * next request on that editor reads that state and clears it, so deferred suggestions are used at
 * most once.
 */
package com.android.studio.ml.completion

import com.android.studio.ml.CompletionEvent
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.completion.metrics.SmlInlineCompletionMetricsService
import com.android.studio.ml.util.getCoroutineScope
import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.mimetype.forPsiElement
import com.intellij.codeInsight.inline.completion.DebouncedInlineCompletionProvider
import com.intellij.codeInsight.inline.completion.DefaultInlineCompletionInsertHandler
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionInsertEnvironment
import com.intellij.codeInsight.inline.completion.InlineCompletionInsertHandler
import com.intellij.codeInsight.inline.completion.InlineCompletionProviderID
import com.intellij.codeInsight.inline.completion.InlineCompletionProviderPresentation
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestion
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestionUpdateManager
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionVariant
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.jetbrains.annotations.VisibleForTesting
import javax.swing.JComponent
import javax.swing.JLabel
import kotlin.time.Duration

/**
 * Inline completion provider that shows ML code completion suggestions in the editor as inline
 * ghost text, either freshly requested from the active model or taken from a deferred multiline
 * suggestion.
 */
class SmlInlineCompletionProvider : DebouncedInlineCompletionProvider() {
  private val logger = Logger.getInstance(SmlInlineCompletionProvider::class.java)
  /**
   * Wall-clock source for request start times, which feed both metrics and the deferred-suggestion
   * expiry check.
   */
  private val clock: Clock = Clock.System

  override val id: InlineCompletionProviderID = SML_INLINE_COMPLETION_PROVIDER_ID
  override val providerPresentation: InlineCompletionProviderPresentation =
    SmlInlineCompletionProviderPresentation
  /**
   * Besides handling updates, this manager's buildInitialVariantForMultiline shapes the variants
   * built from model responses.
   */
  override val suggestionUpdateManager: InlineCompletionSuggestionUpdateManager =
    SmlInlineCompletionSuggestionUpdateManager

  /**
   * After acceptance this handler leaves the deferred suggestion that a later request will pick
   * up.
   */
  override val insertHandler: InlineCompletionInsertHandler =
    SmlInlineCompletionInsertHandler

  /**
   * Scope in which [getSuggestionDebounced] launches its debounce job. Falls back to the project's
   * scope when not set; can be replaced in tests to capture all work spawned from it.
   */
  @VisibleForTesting
  internal var debounceScope: CoroutineScope? = null

  /**
   * Returns no delay when debouncing happens after fetching, for direct calls and when a deferred
   * suggestion is pending on the editor; otherwise the delay configured in the registry.
   */
  override suspend fun getDebounceDelay(request: InlineCompletionRequest): Duration {
    if (StudioBotFlags.getInstance().isDebounceAfterFetchingEnabled) return Duration.ZERO
    if (
      request.event is InlineCompletionEvent.DirectCall ||
        DeferredMultilineSuggestion.existsOnEditor(request.editor)
    ) {
      // A pending deferred suggestion is already computed, so waiting before showing it would only
      // add latency.
      return Duration.ZERO
    }
    // The registry value is read as whole milliseconds, e.g. 250 becomes a 250 ms Duration.
    return Registry.get("com.android.studio.ml.completion.debounceMs")
      .asInteger()
      .toDuration(DurationUnit.MILLISECONDS)
  }

  /**
   * Requests new code completion suggestions from the model. Will wait for debounce period before
   * returning newly generated suggestions or an attempt to show previously generated suggestions.
   */
  override suspend fun getSuggestionDebounced(
    request: InlineCompletionRequest,
  ): InlineCompletionSuggestion {
    // Read before the suggestion is cleared below, so the debounce job still knows whether one was
    // pending.
    val hasDeferredSuggestion = DeferredMultilineSuggestion.existsOnEditor(request.editor)
    val project = request.file.project
    val scope = debounceScope ?: getCoroutineScope(project)

    // Start a new debounce job concurrently with fetching new suggestions.
    val debounceAfterFetchingJob = scope.launch { fetchDebounced(request, hasDeferredSuggestion) }

    // Backdates the start to roughly when the edit happened, e.g. now 10.300 s minus a 300 ms
    // delay gives 10.000 s. This runs before the deferred suggestion is cleared, so with one
    // pending the delay is zero and the start is simply now.
    val requestStartTime = clock.now() - getDebounceDelay(request)
    // Cleared even if the checks below reject the request, so a suppressed request also discards
    // the deferred suggestion.
    val deferredSuggestion = DeferredMultilineSuggestion.getFromEditorAndClear(request.editor)
    if (!shouldRequestCompletion(request)) {
      // No suggestion will be returned, so the concurrent debounce work is stopped rather than
      // awaited.
      debounceAfterFetchingJob.cancel()
      return InlineCompletionSuggestion.Empty
    }

    // Falls back to the model when there is no deferred suggestion or it is empty, expired or at a
    // different offset.
    val suggestion =
      createSuggestionFromDeferred(request, deferredSuggestion, requestStartTime)
        ?: createSuggestionFromProvider(request, requestStartTime)

    // Wait for the debounce job to finish before returning the suggestion.
    debounceAfterFetchingJob.join()
    return suggestion
  }

  /**
   * Returns true if inline completion suggestions should be requested for the given edit.
   * Otherwise, the LLM should not be queried for suggestions.
   */
  suspend fun shouldRequestCompletion(request: InlineCompletionRequest): Boolean {
    val activeLookup = LookupManager.getActiveLookup(request.editor)
    if (activeLookup?.isFocused == true) { // Don't show when lookup element is focused
      return false
    }

    // The file must be backed by a virtual file; otherwise the non-null assertion throws.
    val virtualFile = request.file.virtualFile
    // Only the ALLOWED status permits a request; every other exclusion status suppresses
    // completion.
    return service<StudioBot>()
      .aiExcludeService(request.file.project)
      .getExclusionStatus(virtualFile!!) == AiExcludeService.ExclusionStatus.ALLOWED
  }

  /**
   * Turns a still-valid deferred suggestion into a one-variant suggestion, or returns null so the
   * caller queries the model instead.
   */
  private fun createSuggestionFromDeferred(
    request: InlineCompletionRequest,
    deferredSuggestion: DeferredMultilineSuggestion?,
    requestStartTime: Instant,
  ): InlineCompletionSuggestion? {
    if (deferredSuggestion == null || deferredSuggestion.elements.isEmpty()) {
      return null
    }

    // The caret must sit exactly where the accepted text ended. For example, if the insertion
    // ended at offset 120, a request at 121 discards the deferred suggestion.
    if (
      requestStartTime > deferredSuggestion.suggestionExpiration ||
        request.startOffset != deferredSuggestion.cursorOffset
    ) {
      logger.warn("Deferred suggestion is expired.")
      return null
    }

    // Re-records the original response with its original suggestion index, attributing the
    // follow-up lines to that suggestion. The model id comes from whichever provider is active
    // now.
    SmlInlineCompletionMetricsService.getInstance(request.editor)
      .recordCompletionResponse(
        response = deferredSuggestion.originalCompletionResponse,
        originalSuggestionIndices = listOf(deferredSuggestion.originalSuggestionIndex),
        modelId = ModelProvider.activeModelProvider().id,
        triggeredBy = CompletionEvent.Trigger.AUTOMATIC,
        mimeType = deferredSuggestion.originalRequestMimeType,
        requestTime = requestStartTime,
      )
    val variants =
      listOf(
        InlineCompletionVariant.build(elements = deferredSuggestion.elements.asFlow()),
      )
    return SmlInlineCompletionSuggestion(variants)
  }

  /**
   * Queries the active model and builds one variant per returned suggestion, or Empty when no
   * request could be built or nothing came back.
   */
  private suspend fun createSuggestionFromProvider(
    request: InlineCompletionRequest,
    requestStartTime: Instant,
  ): InlineCompletionSuggestion {
    val modelProvider = ModelProvider.activeModelProvider()
    val completionFlags = modelProvider.getCompletionModel().flags()
    // A DirectCall event is an explicit user invocation; every other event counts as automatic.
    val trigger =
      if (request.event is InlineCompletionEvent.DirectCall) CompletionEvent.Trigger.USER
      else CompletionEvent.Trigger.AUTOMATIC
    val smlCompletionRequest =
      createSmlCompletionRequest(
        request,
        completionFlags.isFileContextEnabled,
        trigger,
        extractCodeCompletionMetadata(request.event),
      )

    // createSmlCompletionRequest may return null, in which case the model is never called.
    val response = smlCompletionRequest?.let { modelProvider.getCompletionModel().complete(it) }
    if (response == null || response.suggestions.isEmpty()) {
      return InlineCompletionSuggestion.Empty
    }

    val completionVariants =
      response.suggestions.map { suggestion ->
        val elements =
          toInlineCompletionElements(suggestion.completion, smlCompletionRequest, request.file)
        // When the update manager cannot build a multiline variant (null), a plain variant over
        // all elements is used.
        val variant =
          SmlInlineCompletionSuggestionUpdateManager.buildInitialVariantForMultiline(
            request.file.project,
            elements,
          ) ?: InlineCompletionVariant.build(elements = elements.asFlow())

        // Attach the response and the suggestion index to the variant data
        variant.data.setSmlCodeCompletionResponse(response)
        variant.data.setOriginalSuggestionIndex(suggestion.index)
        variant
      }
    // Indices are kept in response order, matching the variants built above.
    val originalSuggestionIndices = response.suggestions.map { it.index }
    SmlInlineCompletionMetricsService.getInstance(request.editor)
      .recordCompletionResponse(
        response = response,
        originalSuggestionIndices = originalSuggestionIndices,
        modelId = modelProvider.id,
        triggeredBy = trigger,
        mimeType = smlCompletionRequest.mimeType,
        requestTime = requestStartTime,
      )
    return SmlInlineCompletionSuggestion(completionVariants)
  }

  /**
   * Rejects events that yield no request, files with no recognized MIME type, and types for which
   * completion is disabled in the project.
   */
  override fun isEnabled(event: InlineCompletionEvent): Boolean {
    val request = event.toRequest() ?: return false
    val file = request.file
    val fileType = MimeType.forPsiElement(file) ?: return false
    val project = file.project
    if (!isCompletionEnabled(fileType, project)) {
      return false
    }
    // Make sure the event listener is registered for this editor
    SmlInlineCompletionEventListenerService.getInstance().ensureRegistered(request.editor)
    return true
  }

  object SmlInlineCompletionProviderPresentation : InlineCompletionProviderPresentation {
    override fun getTooltip(project: Project?): JComponent {
      // The tooltip is an empty label.
      return JLabel()
    }
  }

  object SmlInlineCompletionInsertHandler : DefaultInlineCompletionInsertHandler() {
    private val clock: Clock = Clock.System

    override fun afterInsertion(
      environment: InlineCompletionInsertEnvironment,
      elements: List<InlineCompletionElement>,
    ) {
      super.afterInsertion(environment, elements)

      val insertionTime = clock.now()
      // A range marker follows the inserted text as later edits shift offsets, so the metrics
      // service can inspect that range after this call returns.
      val insertedRangeMarker = environment.editor.document.createRangeMarker(environment.insertedRange)
      SmlInlineCompletionMetricsService.getInstance(environment.editor)
        .recordCompletionAccepted(
          currentTime = insertionTime,
          insertedRangeMarker = insertedRangeMarker,
        )

      // Runs after acceptance is recorded, using the same insertion time as the base for expiry.
      storeDeferredSuggestion(environment, insertionTime)
    }

    /**
     * Uses metadata from a [InlineCompletionInsertEnvironment] to generate and store a
     * [DeferredMultilineSuggestion], if there are deferred elements that need to be shown.
     */
    private fun storeDeferredSuggestion(
      environment: InlineCompletionInsertEnvironment,
      insertionTime: Instant,
    ) {
      // If any piece is missing, nothing is stored and the next request goes to the model.
      val deferredElements = environment.getDeferredElements() ?: return
      val originalResponse = environment.getSmlCodeCompletionResponse() ?: return
      val originalSuggestionIndex = environment.getOriginalSuggestionIndex() ?: return
      val originalRequestMimeType = MimeType.forPsiElement(environment.file) ?: return
      // A later request is compared against this instant; one starting after it treats the
      // deferred suggestion as expired.
      val suggestionExpiration = insertionTime + DEFERRED_SUGGESTION_EXPIRATION
      // The inserted range's end offset becomes the offset that a later request's start offset
      // must equal.
      val deferredSuggestionInfo =
        DeferredMultilineSuggestion(
          deferredElements,
          environment.insertedRange.endOffset,
          suggestionExpiration,
          originalRequestMimeType,
          originalResponse,
          originalSuggestionIndex,
        )
      // Read back and cleared by the next getSuggestionDebounced call on this editor.
      deferredSuggestionInfo.storeOnEditor(environment.editor)
    }
  }

  /**
   * Holds a fixed list of variants and returns the same list on every call.
   */
  private class SmlInlineCompletionSuggestion(private val variants: List<InlineCompletionVariant>) :
    InlineCompletionSuggestion {
    override suspend fun getVariants(): List<InlineCompletionVariant> {
      return variants
    }
  }
}
