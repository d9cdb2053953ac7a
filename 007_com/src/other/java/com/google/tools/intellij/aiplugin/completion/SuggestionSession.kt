/*
 * Runs a multi-step code-edit suggestion session in an editor. A fetch coroutine asks the
 * completeCode API for the next diff, and a suggestion coroutine shows, accepts and undoes that
 * diff's suggestions one at a time. The two coroutines talk only through two unbounded channels,
 * and the list of SuggestionDiff objects is built and changed only inside the suggestion
 * coroutine. Each fetched diff is first written into a hidden virtual editor, so the next request
 * sees the text as if all earlier diffs were accepted, and no fetch is made while MAX_STORED_DIFFS
 * unapplied diffs are waiting. A document listener ends the session on outside edits, and a
 * CancelSession action closes both channels and releases the inlays and the virtual editor.
 */
package com.google.tools.intellij.aiplugin.completion

import com.android.studio.ml.completion.SmlInlineCompletionInlayManager
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.services.cloudcode_pa.v1internal.model.CompleteCodeRequest
import com.google.api.services.cloudcode_pa.v1internal.model.EditableRegion
import com.google.api.services.cloudcode_pa.v1internal.model.File
import com.google.api.services.cloudcode_pa.v1internal.model.FileSegment
import com.google.api.services.cloudcode_pa.v1internal.model.IDEContext
import com.google.api.services.cloudcode_pa.v1internal.model.RecentUserAction
import com.google.tools.intellij.aiplugin.AiPluginApi
import com.google.tools.intellij.aiplugin.CaicProjectService
import com.google.tools.intellij.aiplugin.CitationBlockingException
import com.google.tools.intellij.aiplugin.RequestId
import com.google.tools.intellij.aiplugin.analytics.TrackingEvent
import com.google.tools.intellij.aiplugin.logs.GeminiBackendLogger
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.command.undo.DocumentReferenceManager
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.util.Disposer
import java.awt.Color
import java.awt.Font
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.TestOnly

/**
 * initialDiff seeds the first request as a recent user action. Both coroutines run on dispatcher
 * inside cs, and the session is the Disposable parent of the document listener and of each fetched
 * diff.
 */
class SuggestionSession(
  initialDiff: String,
  val editor: Editor,
  private val cs: CoroutineScope,
  dispatcher: CoroutineDispatcher,
) : Disposable {
  /**
   * Set only as the very last step of cancelSessionAction, after the channels are closed and the
   * drawings released.
   */
  val isCanceled = AtomicBoolean(false)
  /**
   * True while fetchSuggestions runs; NoMoreSuggestions ends the session only when this is false,
   * so a running fetch can still deliver a diff.
   */
  val fetchInProgress = AtomicBoolean(false)

  /**
   * Cancels the session on edits the session did not make itself. isStartState is read before it
   * is updated, so it describes the text after the previous event: once an edit has returned the
   * text to what it was at session start, the next edit of any kind cancels, an undo included.
   */
  private val documentListener =
    object : DocumentListener {
      // Snapshot of the text when the session is built, compared with the document on every
      // change.
      private val originalContent: String = editor.document.text
      private val isStartState: AtomicBoolean = AtomicBoolean(false)
      // Raised by the suggestion coroutine around its own steps so that its writes are not treated
      // as outside edits.
      val ignoreDocumentChanges = AtomicBoolean(false)

      override fun documentChanged(event: DocumentEvent) {
        if (shouldCancelSession()) {
          suggestionsChannel.trySend(SuggestionAction.CancelSession)
        }
        // Updated after the check, so the next event knows whether this one left the document at
        // the original text.
        isStartState.set(originalContent == event.document.text)
      }

      // Order of checks: the session's own writes never cancel; a change that follows a return to
      // the original text always cancels; otherwise only an undo or redo keeps the session alive,
      // and with no project every edit cancels.
      private fun shouldCancelSession(): Boolean {
        return if (ignoreDocumentChanges.get()) {
          false
        } else if (isStartState.get()) {
          true
        } else {
          editor.project?.let { project ->
            UndoManager.getInstance(project).let { undoManager -> !undoManager.isUndoOrRedoInProgress }
          } ?: true
        }
      }
    }

  /**
   * Created on EDT when the fetch coroutine starts, it gathers every fetched diff and supplies the
   * request text and caret. While it is null, fetchSuggestions returns at once;
   * cancelSessionAction releases it.
   */
  internal var virtualEditor: Editor? = null

  /**
   * Same list object the suggestion coroutine works on, re-read after each action.
   */
  @TestOnly
  var testDiffs = listOf<SuggestionDiff>()
    private set

  /**
   * A capacity of Integer.MAX_VALUE is the unlimited channel size, so trySend succeeds unless
   * cancelSessionAction has closed the channel, after which sends are dropped.
   */
  private val suggestionsChannel = Channel<SuggestionAction>(Integer.MAX_VALUE)
  private val fetchChannel = Channel<FetchSuggestionsAction>(Integer.MAX_VALUE)

  /**
   * Builds the virtual editor before reading any action, then handles fetch requests one after
   * another, so at most one completeCode call runs per session at a time.
   */
  private val fetchJob =
    cs.launch(dispatcher) {
      virtualEditor = withContext(Dispatchers.EDT) { createVirtualEditor(this@SuggestionSession) }
      for (action in fetchChannel) {
        // Counted when the action is taken from the channel. For example, with 3 unapplied diffs
        // waiting the request is skipped, and a later ShowSuggestionDiff or NewSuggestionDiff
        // queues another attempt.
        val notAppliedDiffsCount = action.suggestionDiffs.filterNot(SuggestionDiff::isApplied).count()
        if (notAppliedDiffsCount < MAX_STORED_DIFFS) {
          fetchInProgress.set(true)
          fetchSuggestions(action.suggestionDiffs)
          fetchInProgress.set(false)
        }
      }
    }

  /**
   * Owns the ordered list of fetched diffs and applies actions strictly in arrival order; the
   * public methods below only enqueue actions here.
   */
  private val suggestionJob =
    cs.launch(dispatcher) {
      val suggestionDiffs = mutableListOf<SuggestionDiff>()
      for (action in suggestionsChannel) {
        when (action) {
          is SuggestionAction.NewSuggestionDiff -> {
            documentListener.ignoreDocumentChanges.set(true)
            suggestionDiffs += action.suggestionDiff
            newSuggestionDiffAction(suggestionDiffs)
            documentListener.ignoreDocumentChanges.set(false)
          }
          is SuggestionAction.ShowSuggestionDiff -> showSuggestionDiffAction(suggestionDiffs, action)
          is SuggestionAction.AcceptNextSuggestion -> {
            // acceptNextSuggestionAction writes to the real document; the flag keeps the listener
            // from cancelling on those writes.
            documentListener.ignoreDocumentChanges.set(true)
            acceptNextSuggestionAction(suggestionDiffs)
            documentListener.ignoreDocumentChanges.set(false)
          }
          is SuggestionAction.UndoLastSuggestion -> undoLastSuggestionAction(suggestionDiffs)
          is SuggestionAction.NoMoreSuggestions -> {
            // Ends the session only when no fetch is running and nothing is left to accept; a
            // partly shown diff keeps the session open.
            if (!fetchInProgress.get() && suggestionDiffs.all { it.isApplied }) {
              cancelSession()
            }
          }
          is SuggestionAction.CancelSession -> cancelSessionAction(suggestionDiffs)
        }
        testDiffs = suggestionDiffs
      }
    }

  init {
    // Seeds the first fetch with a diff that has no suggestions; it never enters the suggestion
    // coroutine's list and only supplies its text as a recent user action.
    this.fetchChannel.trySend(FetchSuggestionsAction(listOf(SuggestionDiff(initialDiff, emptyList()))))
    // Registered under this session, so the listener is removed when the session is disposed.
    this.editor.document.addDocumentListener(documentListener, this)
  }

  /**
   * The public entry points only enqueue; the work runs later on the suggestion coroutine, in
   * order.
   */
  fun cancelSession() {
    suggestionsChannel.trySend(SuggestionAction.CancelSession)
  }

  fun acceptSuggestion() {
    suggestionsChannel.trySend(SuggestionAction.AcceptNextSuggestion)
  }

  fun undoSuggestion() {
    suggestionsChannel.trySend(SuggestionAction.UndoLastSuggestion)
  }

  /**
   * Writes suggestions[nextSuggestionIndex] into the editor in one write command and selects the
   * next suggestion; an index outside the list, or an editor with no project, does nothing.
   */
  fun acceptNextSuggestion(suggestions: MutableList<Suggestion>, nextSuggestionIndex: Int) {
    val project = editor.project ?: return
    if (nextSuggestionIndex >= 0 && nextSuggestionIndex < suggestions.size) {
      WriteCommandAction.runWriteCommandAction(project) {
        SmlInlineCompletionInlayManager.hide()

        val undoManager = UndoManager.getInstance(project)
        val documentRef = DocumentReferenceManager.getInstance().create(editor.document)
        // Registers an UndoSuggestionAction for this document and session with the undo manager,
        // inside the same command as the text change.
        undoManager.undoableActionPerformed(UndoSuggestionAction(documentRef, this))

        suggestions[nextSuggestionIndex].let { suggestionToAccept ->
          suggestionToAccept.isShowing = false
          suggestionToAccept.suggestionLines
            .forEach { suggestionLine ->
              acceptSuggestionLine(suggestionLine, editor)
              suggestionLine.removeHighlighter()
              suggestionLine.disposeInlay()
            }
        }
        // After the last suggestion nothing new is selected; acceptNextSuggestionAction then moves
        // on to the next diff.
        if (nextSuggestionIndex < suggestions.size - 1) {
          selectSuggestionAndRedraw(suggestions, nextSuggestionIndex + 1)
        }
      }
    }
  }

  /**
   * Shows the first unapplied diff only when none is current, so a diff that arrives while another
   * is being worked through waits in the list; a fetch is queued either way.
   */
  private fun newSuggestionDiffAction(suggestionDiffs: MutableList<SuggestionDiff>) {
    if (!suggestionDiffs.any(SuggestionDiff::isCurrent)) {
      val suggestionDiff = suggestionDiffs.firstOrNull { !it.isApplied } ?: return
      suggestionsChannel.trySend(SuggestionAction.ShowSuggestionDiff(suggestionDiff))
    }
    fetchChannel.trySend(FetchSuggestionsAction(suggestionDiffs))
  }

  private suspend fun showSuggestionDiffAction(
    suggestionDiffs: MutableList<SuggestionDiff>,
    action: SuggestionAction.ShowSuggestionDiff,
  ) {
    // Marks the diff current and draws it from nextIndex, so after an undo the drawing resumes at
    // the suggestion stepped back to.
    action.suggestionDiff.isCurrent = true
    val suggestions = action.suggestionDiff.suggestions
    withContext(Dispatchers.EDT) {
      selectSuggestionAndRedraw(suggestions, action.suggestionDiff.nextIndex)
    }
    // The fetch coroutine drops this request if MAX_STORED_DIFFS unapplied diffs are already
    // waiting.
    fetchChannel.trySend(FetchSuggestionsAction(suggestionDiffs))
  }

  private fun acceptNextSuggestionAction(suggestionDiffs: MutableList<SuggestionDiff>) {
    // Only the current diff is accepted from; with none current, the accept is ignored.
    val suggestionDiff = suggestionDiffs.firstOrNull { it.isCurrent } ?: return
    val suggestions = suggestionDiff.suggestions
    val nextSuggestionIndex = suggestionDiff.nextIndex
    // nextIndex moves before the write. With 3 suggestions and nextIndex 2, index 2 is written and
    // nextIndex becomes 3, equal to size, so the diff is marked applied and the following diff is
    // shown.
    suggestionDiff.nextIndex++
    acceptNextSuggestion(suggestions, nextSuggestionIndex)
    if (suggestionDiff.suggestions.size == suggestionDiff.nextIndex) {
      suggestionDiff.isApplied = true
      suggestionDiff.isCurrent = false
      suggestionDiff.suggestions.forEach {
        it.isNext = false
        it.isShowing = false
      }

      // The next diff is taken by list position. If none exists yet, nothing is shown until a
      // fetched diff arrives; newSuggestionDiffAction then shows it, because no diff is current.
      val nextSuggestionDiffIndex = suggestionDiffs.indexOf(suggestionDiff) + 1
      if (nextSuggestionDiffIndex < suggestionDiffs.size) {
        suggestionsChannel.trySend(SuggestionAction.ShowSuggestionDiff(suggestionDiffs[nextSuggestionDiffIndex]))
      }
    }
  }

  /**
   * Steps the current diff back one suggestion; it changes no document text and only moves the
   * session's position and drawing.
   */
  private fun undoLastSuggestionAction(suggestionDiffs: MutableList<SuggestionDiff>) {
    var suggestionDiff = suggestionDiffs.firstOrNull { it.isCurrent } ?: return
    // At nextIndex 0 nothing in the current diff is accepted, so undo goes back into the previous
    // diff; from the first diff there is nothing to go back to and the session ends.
    if (suggestionDiff.nextIndex == 0) {
      val previousSuggestionIndex = suggestionDiffs.indexOf(suggestionDiff) - 1
      if (previousSuggestionIndex < 0) {
        cancelSession()
        return
      }
      suggestionDiff.isCurrent = false
      suggestionDiff.suggestions.forEach {
        it.isNext = false
        it.isShowing = false
        // Removes this diff's inlays and highlighters so that only the previous diff is drawn.
        WriteCommandAction.runWriteCommandAction(editor.project) {
          it.suggestionLines.forEach {
            it.removeHighlighter()
            it.disposeInlay()
          }
        }
      }
      suggestionDiff = suggestionDiffs[previousSuggestionIndex]
      suggestionDiff.isApplied = false
    }
    // Example: a previous diff that was fully applied at nextIndex 2 of 2 drops to 1, is marked
    // unapplied and is shown again with suggestion 1 selected.
    suggestionDiff.nextIndex--
    suggestionsChannel.trySend(SuggestionAction.ShowSuggestionDiff(suggestionDiff))
  }

  private suspend fun cancelSessionAction(suggestionDiffs: MutableList<SuggestionDiff>) {
    // Closing both channels first makes later trySend calls fail, so no new work is queued during
    // teardown; the loops still receive the actions already queued.
    fetchChannel.close()
    suggestionsChannel.close()
    withContext(Dispatchers.EDT) {
      // Each fetched diff was registered under this session and is disposed here directly, along
      // with the hint and the virtual editor, all on EDT.
      suggestionDiffs.forEach { diff -> Disposer.dispose(diff) }
      SmlInlineCompletionInlayManager.hide()
      virtualEditor?.takeIf { !it.isDisposed }?.let { EditorFactory.getInstance().releaseEditor(it) }
    }
    testDiffs = emptyList()
    isCanceled.set(true)
  }

  /**
   * Replaces toReplace with the line's text and puts the caret after it; used for the real editor
   * on accept and for the virtual editor after a fetch.
   */
  private fun acceptSuggestionLine(suggestionLine: SuggestionLine, editor: Editor) {
    if (editor.isDisposed) {
      return
    }
    val lineOffset =
      if (suggestionLine.isInline || suggestionLine.isDeletion) {
        getInlineSuggestionLineOffset(suggestionLine, editor)
      } else {
        getBlockSuggestionLineOffset(suggestionLine, editor)
      }
    val suggestion =
      if (suggestionLine.isInline || suggestionLine.isDeletion) {
        suggestionLine.text
      } else {
        "\n${suggestionLine.text}"
      }
    editor.document.replaceString(
      lineOffset,
      lineOffset + suggestionLine.toReplace.length,
      suggestion,
    )
    editor.caretModel.moveToOffset(lineOffset + suggestion.length)
  }

  private fun redrawSuggestions(suggestions: MutableList<Suggestion>) {
    var lineDelta = 0
    try {
      suggestions.forEach { suggestion ->
        if (suggestion.isShowing) {
          suggestion.suggestionLines.forEach { suggestionLine ->
            val renderer = SuggestionLineRenderer(suggestionLine, editor, suggestion.isNext)
            createSuggestionInlay(renderer, lineDelta)
          }
          lineDelta += suggestion.getLineDelta()
        }
      }
    } catch (t: Throwable) {
      // Any drawing failure becomes NoMoreSuggestions, which ends the session only when nothing
      // remains to accept and no fetch is running.
      Logger.getInstance(SuggestionSession::class.java).warn("Suggestion session failed", t)
      suggestionsChannel.trySend(SuggestionAction.NoMoreSuggestions)
    }
  }

  /**
   * Makes suggestionIndex the only isNext suggestion, redraws all showing suggestions and moves
   * the hint to it; an empty list or an index past the end does nothing.
   */
  private fun selectSuggestionAndRedraw(suggestions: MutableList<Suggestion>, suggestionIndex: Int) {
    if (suggestions.isEmpty() || suggestionIndex >= suggestions.size) {
      return
    }
    suggestions.forEach { it.isNext = false }
    suggestions[suggestionIndex].let {
      it.isShowing = true
      it.isNext = true
      // Only lines that already have an inlay are checked; a collapsed fold at that offset is
      // expanded.
      it.suggestionLines.forEach { suggestionLine ->
        val inlay = suggestionLine.inlay ?: return@forEach
        editor.foldingModel.runBatchFoldingOperation {
          editor.foldingModel.getCollapsedRegionAtOffset(inlay.offset)?.isExpanded = true
        }
      }
    }
    redrawSuggestions(suggestions)
    showHintInlay(suggestions[suggestionIndex])
  }

  /**
   * Inline and deletion lines get a highlighter over the replaced span in the deleted-text
   * colours; inline lines that are not deletions also get an inline inlay right after that span.
   * Block lines get a block inlay at the end of the line above.
   */
  private fun createSuggestionInlay(renderer: SuggestionLineRenderer, lineDelta: Int) {
    val suggestionLine = renderer.suggestionLine
    if (suggestionLine.isInline || suggestionLine.isDeletion) {
      val attribute = editor.colorsScheme.getAttributes(EditorColors.DELETED_TEXT_ATTRIBUTES).clone()
      attribute.fontType = Font.ITALIC // Set italic font
      // Alpha 64 of 255 makes the background about a quarter opaque.
      attribute.backgroundColor?.let { attribute.backgroundColor = Color(it.red, it.green, it.blue, 64) }
      val lineStartOffset = getInlineSuggestionLineOffset(suggestionLine, editor, lineDelta)
      if (!suggestionLine.isDeletion) {
        val length = lineStartOffset + suggestionLine.toReplace.length
        val inlay = editor.inlayModel.addInlineElement(length, true, renderer)
        if (inlay != null) {
          suggestionLine.inlay = inlay
        }
      }
      val highlighter =
        editor.markupModel.addRangeHighlighter(
          lineStartOffset,
          lineStartOffset + suggestionLine.toReplace.length,
          1,
          attribute,
          HighlighterTargetArea.EXACT_RANGE,
        )
      suggestionLine.setHighlighter(highlighter, editor)
    } else {
      val lineEndOffset = getBlockSuggestionLineOffset(suggestionLine, editor, lineDelta)
      val inlay =
        editor.inlayModel.addBlockElement(
          lineEndOffset,
          true,
          lineEndOffset == 0,
          1,
          renderer,
        )
      if (inlay != null) {
        suggestionLine.inlay = inlay
      }
    }
  }

  /**
   * Centres the view on the first line and places the hint: for a deletion, one character before
   * the highlighted span (0 when there is no highlighter), otherwise at the first line's inlay,
   * which may be null.
   */
  private fun showHintInlay(suggestion: Suggestion) {
    val firstLine = suggestion.suggestionLines.firstOrNull() ?: return
    editor.scrollingModel.scrollTo(LogicalPosition(firstLine.atLine, 0), ScrollType.CENTER)
    val inlayOffset =
      if (firstLine.isDeletion) {
        (firstLine.highlighter?.startOffset ?: 1) - 1
      } else {
        firstLine.inlay?.offset
      }
    SmlInlineCompletionInlayManager.show(editor, inlayOffset)
  }

  /**
   * Builds a request from the virtual editor, parses only the first returned suggestion into a
   * SuggestionDiff, writes it into the virtual editor and hands it to the suggestion coroutine.
   * Every failure or empty result sends NoMoreSuggestions instead.
   */
  private suspend fun fetchSuggestions(suggestionDiffs: List<SuggestionDiff>) {
    val virtualEditor = virtualEditor ?: return

    // Every diff in the list, applied or not, is sent as a recent user action, in list order.
    val originalAppliedDiffs = suggestionDiffs.map(SuggestionDiff::diff)
    val request = createCompleteCodeRequest(originalAppliedDiffs, virtualEditor)
    val response =
      try {
        AiPluginApi.getInstance()
          .completeCode(request)
          .first
      } catch (cancellationException: CancellationException) {
        Logger.getInstance(SuggestionSession::class.java)
          .info("Complete code request was cancelled by the client")
        suggestionsChannel.trySend(SuggestionAction.NoMoreSuggestions)
        // Rethrown so that the fetch coroutine still ends as cancelled once the suggestion
        // coroutine has been told.
        throw cancellationException
      } catch (t: Throwable) {
        if (t is CitationBlockingException) {
          Logger.getInstance(SuggestionSession::class.java)
            .info("Complete code response blocked to due blockingCitedContentEnabled setting", t)
          GeminiBackendLogger.INSTANCE
            .info("Complete code response blocked to due blockingCitedContentEnabled setting")
          suggestionsChannel.trySend(SuggestionAction.NoMoreSuggestions)
          return
        }
        Logger.getInstance(SuggestionSession::class.java).warn("Complete code request failed", t)
        GeminiBackendLogger.INSTANCE
          .warn(
            "Complete code failed, trace ID: ${(t as? GoogleJsonResponseException)?.headers?.let { TrackingEvent.getTraceId(it) } ?: "none"}",
            t,
          )
        suggestionsChannel.trySend(SuggestionAction.NoMoreSuggestions)
        return
      }

    val suggestions = response.suggestions
    if (suggestions == null || suggestions.isEmpty() || suggestions[0].content == null) {
      suggestionsChannel.trySend(SuggestionAction.NoMoreSuggestions)
      return
    }

    val content = checkNotNull(suggestions[0].content)
    val suggestionDiff = DiffToSuggestionParser.parse(content)
    if (suggestionDiff.suggestions.isEmpty()) {
      suggestionsChannel.trySend(SuggestionAction.NoMoreSuggestions)
      return
    }

    // Registered under the session before use, so disposing the session also disposes this diff.
    Disposer.register(this, suggestionDiff)
    try {
      // Writing every line into the virtual editor makes the next request's text and caret treat
      // this diff as accepted.
      WriteCommandAction.runWriteCommandAction(editor.project) {
        suggestionDiff
          .suggestions
          .flatMap(Suggestion::suggestionLines)
          .forEach { suggestionLine -> this.virtualEditor?.let { acceptSuggestionLine(suggestionLine, it) } }
      }
    } catch (t: Throwable) {
      Logger.getInstance(SuggestionSession::class.java).warn("Suggestion session failed", t)
      suggestionsChannel.trySend(SuggestionAction.NoMoreSuggestions)
      return
    }

    suggestionsChannel.trySend(SuggestionAction.NewSuggestionDiff(suggestionDiff))
  }

  private suspend fun createCompleteCodeRequest(
    appliedDiffs: List<String>,
    virtualEditor: Editor,
  ): CompleteCodeRequest {
    // Only the caret read needs EDT. The text is split at the caret into a prefix, an empty
    // selected marker segment and a suffix; language and path come from the real editor's file.
    val offset = withContext(Dispatchers.EDT) { virtualEditor.caretModel.offset }
    val docContent = virtualEditor.document.charsSequence

    return CompleteCodeRequest()
      .apply {
        project = service<CaicProjectService>().caicProjectId.value
        requestId = RequestId.create()
        ideContext =
          IDEContext()
            .apply {
              currentFile =
                File().apply {
                  codeLanguage = editor.virtualFile.fileType.displayName
                  filePath = editor.virtualFile.path
                  segments =
                    listOf(
                      FileSegment().apply { content = docContent.take(offset).toString() },
                      FileSegment().apply { isSelected = true },
                      FileSegment().apply { content = docContent.drop(offset).toString() },
                    )
                }
              editableRegion = calculateEditableRegion(offset, virtualEditor)
              recentUserActions =
                appliedDiffs.map {
                  RecentUserAction().apply {
                    diff = it
                    filePath = editor.virtualFile.path
                  }
                }
            }
        enablePromptEnhancement = true
      }
  }

  private fun calculateEditableRegion(caretOffsetInFile: Int, editor: Editor): EditableRegion {
    val caretPosition = editor.document.getLineNumber(caretOffsetInFile)
    var editableRegionFirstLine = max(caretPosition - EDITABLE_REGION_SIZE / 2, 1)
    var editableRegionLastLine = min(caretPosition + EDITABLE_REGION_SIZE / 2, editor.document.lineCount)
    if (editableRegionFirstLine == 1) {
      editableRegionLastLine = min(EDITABLE_REGION_SIZE, editor.document.lineCount)
    } else if (editableRegionLastLine == editor.document.lineCount) {
      editableRegionFirstLine = max(editableRegionLastLine - EDITABLE_REGION_SIZE, 1)
    }
    return EditableRegion().apply {
      firstLine = editableRegionFirstLine
      lastLine = editableRegionLastLine
    }
  }

  private fun getInlineSuggestionLineOffset(
    suggestionLine: SuggestionLine,
    editor: Editor,
    @Suppress("SameParameterValue") lineDelta: Int = 0,
  ): Int {
    // Start of line atLine minus lineDelta, plus inlineOffset; a null inlineOffset means column 0.
    val lineStartOffsetInEditor =
      editor.document.getLineStartOffset(suggestionLine.atLine - lineDelta)
    return lineStartOffsetInEditor + (suggestionLine.inlineOffset ?: 0)
  }

  private fun getBlockSuggestionLineOffset(
    suggestionLine: SuggestionLine,
    editor: Editor,
    @Suppress("SameParameterValue") lineDelta: Int = 0,
  ): Int {
    // End of the line above atLine, shifted by lineDelta; a negative line number means the text
    // goes at offset 0.
    val lineNumberWithGivenPosition = suggestionLine.atLine - 1 - lineDelta
    return if (lineNumberWithGivenPosition < 0) {
      0
    } else {
      editor.document.getLineEndOffset(lineNumberWithGivenPosition)
    }
  }

  override fun dispose() {
    // Queues CancelSession, then from a new coroutine in cs cancels both jobs and waits for them
    // to finish.
    cancelSession()
    cs.launch {
      fetchJob.cancel()
      suggestionJob.cancel()

      fetchJob.join()
      suggestionJob.join()
    }
  }

  companion object {
    /**
     * No fetch is made while this many unapplied diffs are waiting.
     */
    const val MAX_STORED_DIFFS = 3
    /**
     * Number of lines in the editable region sent with each request.
     */
    const val EDITABLE_REGION_SIZE = 50
  }

  /**
   * Carries the diff list whose unapplied count decides whether a fetch happens.
   */
  data class FetchSuggestionsAction(val suggestionDiffs: List<SuggestionDiff>)

  /**
   * Actions for the suggestion coroutine; each one is handled to completion before the next
   * starts.
   */
  private sealed class SuggestionAction {
    data class NewSuggestionDiff(val suggestionDiff: SuggestionDiff) : SuggestionAction()

    data class ShowSuggestionDiff(val suggestionDiff: SuggestionDiff) : SuggestionAction()

    object AcceptNextSuggestion : SuggestionAction()

    object UndoLastSuggestion : SuggestionAction()

    object NoMoreSuggestions : SuggestionAction()

    object CancelSession : SuggestionAction()
  }
}
