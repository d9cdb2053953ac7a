/*
 * Supplies machine-learning inline completions to the IDE's inline completion framework, shown as
 * gray text. Before asking for anything, getSuggestions checks whether a code completion popup has
 * focus and whether the file is excluded from AI use. It then builds a request from the event
 * metadata and sends it to the active model provider's completion model. Each suggestion that
 * survives the citation filter becomes an element that carries its response, index, start time,
 * model id, trigger and mime type. When a user-invoked request yields nothing, a balloon explains
 * why, and accepted insertions are reported to the metrics service through the insert handler.
 */
package com.android.studio.ml.completion

import com.android.studio.ml.CompletionEvent
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.SmlCodeCompletionResponse
import com.android.studio.ml.completion.metrics.SmlInlineCompletionMetricsService
import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.mimetype.forPsiElement
import com.intellij.codeInsight.inline.completion.DefaultInlineCompletionInsertHandler
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionInsertEnvironment
import com.intellij.codeInsight.inline.completion.InlineCompletionInsertHandler
import com.intellij.codeInsight.inline.completion.InlineCompletionProviderID
import com.intellij.codeInsight.inline.completion.InlineCompletionProviderPresentation
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionGrayTextElement
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestion
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionVariant
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.ui.JBUI
import javax.swing.JComponent
import javax.swing.JLabel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.jetbrains.annotations.Nls

class SmlInlineCompletionProvider : SmlInlineCompletionProviderBase() {

  /**
   * Debounce wait for automatic requests; getSuggestions also subtracts it to back-date the
   * recorded request start time.
   */
  private val delayDuration: Duration = 100.toDuration(DurationUnit.MILLISECONDS)

  private val clock = Clock.System

  override val id: InlineCompletionProviderID =
    InlineCompletionProviderID("SmlInlineCompletionProvider")

  override val insertHandler: InlineCompletionInsertHandler = SmlInlineCompletionInsertHandler

  override val providerPresentation: InlineCompletionProviderPresentation
    get() = SmlInlineCompletionProviderPresentation

  override suspend fun getDebounceDelay(request: InlineCompletionRequest): Duration {
    return delayDuration
  }

  /**
   * Only explicit user invocation counts as forced; getSuggestions relies on this to assume no
   * debounce wait happened.
   */
  override fun shouldBeForced(request: InlineCompletionRequest): Boolean {
    return request.event is InlineCompletionEvent.DirectCall
  }

  override suspend fun getSuggestions(request: InlineCompletionRequest): InlineCompletionSuggestion {
    // Forced requests skip the debounce delay, so the request started right now
    val delay = if (shouldBeForced(request)) Duration.ZERO else delayDuration
    // Example: an automatic request handled at 10.500 s records a start of 10.400 s, so the
    // debounce wait counts toward latency, while a direct call keeps 10.500 s.
    val requestStartTime = clock.now() - delay

    val project = request.file.project

    val lookup = LookupManager.getActiveLookup(request.editor)
    // A focused code completion popup takes priority, so no gray text is offered alongside it.
    if (lookup != null && lookup.isFocused) {
      return InlineCompletionSuggestion.Empty
    }

    val file = request.file.virtualFile
    val exclusionStatus = service<StudioBot>().aiExcludeService(project)
      .getExclusionStatus(file!!)

    // Excluded files and files outside the project or VCS return nothing and explain why only on
    // direct calls. INDEXING returns nothing silently, and any other status goes on to the model.
    when(exclusionStatus) {
      AiExcludeService.ExclusionStatus.EXCLUDED -> {
        showNoResultForDirectInvocationPopup(request) {
          SmlBundle.message("sml.completion.directInvocation.fileInAiExclude")
        }
        return InlineCompletionSuggestion.Empty
      }
      AiExcludeService.ExclusionStatus.NOT_IN_PROJECT_OR_VCS -> {
        showNoResultForDirectInvocationPopup(request) {
          SmlBundle.message("sml.completion.directInvocation.fileNotInProjectOrVcs")
        }
        return InlineCompletionSuggestion.Empty
      }
      AiExcludeService.ExclusionStatus.INDEXING -> {
        return InlineCompletionSuggestion.Empty
      }
      else -> { }
    }
    val modelProvider = ModelProvider.activeModelProvider()
    val metadata = extractCodeCompletionMetadata(request.event)
    // A null request leaves completionResponse null, so the element list ends up empty and a
    // direct call gets the no-suggestions balloon.
    val completionRequest = createSmlCompletionRequest(request, metadata)
    val completionResponse = completionRequest?.let {
      modelProvider.completionModel.complete(it)
    }
    val trigger = if (request.event is InlineCompletionEvent.DirectCall) {
      CompletionEvent.Trigger.USER
    } else {
      CompletionEvent.Trigger.AUTOMATIC
    }
    // A suggestion with a citation URL or prompt citation URIs is dropped unless citations are
    // enabled. Indexing happens after filtering, so suggestionIndex is the position among kept
    // suggestions. Example: with citations off and the second of three suggestions cited, the kept
    // ones get indices 0 and 1.
    val inlineCompletionElements = completionResponse?.suggestions?.let { suggestions ->
      suggestions
        .filterNot {
          (it.citationUrl.isNotEmpty() || it.promptCitationUris.isNotEmpty()) &&
          !SmlInlineCompletionProviderFlags.isCitationEnabled()
        }.mapIndexed { index, suggestion ->
          InlineCompletionVariant.build {
            // completionRequest is non-null here because completionResponse is only non-null when
            // the request was built.
            emit(
              SmlInlineCompletionElement(
                suggestion.completion,
                completionResponse, index, requestStartTime, modelProvider.id, trigger,
                completionRequest!!.mimeType
              )
            )
          }
        }
    } ?: emptyList()
    // Each kept suggestion becomes its own variant; an empty list falls through to the balloon and
    // then to the Empty result.
    if (inlineCompletionElements.isNotEmpty()) {
      return object : InlineCompletionSuggestion {
        override suspend fun getVariants() = inlineCompletionElements
      }
    }
    else {
      showNoResultForDirectInvocationPopup(request) {
        SmlBundle.message("sml.completion.directInvocation.noSuggestions")
      }
    }

    return InlineCompletionSuggestion.Empty
  }

  /**
   * The reason is a supplier so the bundle message is only looked up when a balloon will actually
   * be shown.
   */
  private suspend fun showNoResultForDirectInvocationPopup(
    request: InlineCompletionRequest,
    reasonSupplier: () -> @Nls String)
  {
    if (request.event !is InlineCompletionEvent.DirectCall) {
      return
    }

    // Popup creation and display are Swing work, so they switch to the EDT from the suspend
    // context.
    withContext(Dispatchers.EDT) {
      val factory = JBPopupFactory.getInstance()
      // TODO: can we get this based on the rendered tooltip?
      val location: RelativePoint = factory.guessBestPopupLocation(request.editor)

      val balloon = factory.createBalloonBuilder(JLabel(reasonSupplier()))
        .setFillColor(JBUI.CurrentTheme.List.BACKGROUND)
        .createBalloon()

      balloon.show(location, Balloon.Position.below)
    }
  }

  /**
   * Inline completion is enabled if the file has a known mime type and completion is enabled for
   * that mime type in the project.
   */
  override fun isEnabled(event: InlineCompletionEvent): Boolean {
    // Events that can't become a request, files without a known mime type, and mime types with
    // completion disabled in the project all turn the provider off.
    val request = event.toRequest() ?: return false
    val file = request.file
    val mimeType = MimeType.forPsiElement(file) ?: return false
    if (!isCompletionEnabled(mimeType, file.project)) return false

    // Register (only does something once per editor)
    SmlInlineCompletionEventListenerService.getInstance().ensureRegistered(request.editor)

    return true
  }

  object SmlInlineCompletionProviderPresentation : InlineCompletionProviderPresentation {

    /**
     * An empty label stands in for the tooltip.
     */
    override fun getTooltip(project: Project?): JComponent {
      return JLabel()
    }
  }

  /**
   * Runs the default insertion first, then reports the acceptance with the current time.
   */
  object SmlInlineCompletionInsertHandler : DefaultInlineCompletionInsertHandler() {
    override fun afterInsertion(
      environment: InlineCompletionInsertEnvironment,
      elements: List<InlineCompletionElement>
    ) {
      super.afterInsertion(environment, elements)
      // A range marker rather than a fixed range, so the inserted span keeps tracking its text as
      // the document is edited afterwards.
      val insertedRangeMarker = environment.editor.document.createRangeMarker(environment.insertedRange)
      SmlInlineCompletionMetricsService.getInstance()
        .recordCompletionAccepted(Clock.System.now(), insertedRangeMarker, environment.editor)
    }
  }

  /**
   * Inline completion element rendered as grey text.
   */
  class SmlInlineCompletionElement internal constructor(
    text: String,
    val completionResponse: SmlCodeCompletionResponse,
    val suggestionIndex: Int,
    val requestStartTime: Instant,
    val modelId: String,
    val trigger: CompletionEvent.Trigger,
    val mimeType: MimeType
  ) : InlineCompletionElement by InlineCompletionGrayTextElement(text)
}
