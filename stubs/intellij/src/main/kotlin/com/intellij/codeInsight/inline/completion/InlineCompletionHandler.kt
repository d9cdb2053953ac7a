// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.inline.completion.InlineCompletionHandler: the inline
// completion engine of one editor. Typing in the editor asks the first registered provider that is enabled for the
// event (after the provider's own debounce; a newer keystroke cancels the pending request); its first variant's
// elements are shown as grey text at the caret. Tab inserts them, Escape or moving the caret elsewhere drops them, and
// typing the first character of the grey text shortens it (through the registered element manipulators).
package com.intellij.codeInsight.inline.completion

import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElementManipulator
import com.intellij.codeInsight.inline.completion.session.InlineCompletionContext
import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import java.awt.Color
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InlineCompletionHandler internal constructor(val editor: Editor, private val area: JTextArea) {
  private val logger = Logger.getInstance(InlineCompletionHandler::class.java)
  private val listeners = CopyOnWriteArrayList<InlineCompletionEventAdapter>()
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private var job: Job? = null
  private var swallowTab = false

  /** The grey text, drawn over the editor's text area at the caret. */
  private val grayText = JTextArea().apply {
    isEditable = false
    isFocusable = false
    isOpaque = false
    foreground = Color.GRAY
    isVisible = false
  }

  /** The suggestion on show, if any. */
  @Volatile
  var context: InlineCompletionContext? = null
    private set

  init {
    (editor as? com.intellij.openapi.editor.impl.EditorImpl)?.let {
      com.intellij.openapi.util.Disposer.register(it.disposable) { scope.cancel() }
    }
    area.add(grayText)
    area.addKeyListener(object : KeyAdapter() {
      override fun keyPressed(e: KeyEvent) {
        val shown = context ?: return
        when (e.keyCode) {
          KeyEvent.VK_TAB -> if (e.modifiersEx == 0) { e.consume(); swallowTab = true; insert() }
          KeyEvent.VK_ESCAPE -> hide(shown)
        }
      }

      override fun keyTyped(e: KeyEvent) {
        if (swallowTab && e.keyChar == '\t') { swallowTab = false; e.consume(); return }
        if (e.keyChar == KeyEvent.CHAR_UNDEFINED || e.keyChar == '\u001b' || e.isControlDown || e.isAltDown) return
        val shown = context
        if (shown != null && shown.textToInsert.firstOrNull() == e.keyChar && typedOver(shown)) return
        // The typed character reaches the document two event-queue turns later (the area, then its document).
        SwingUtilities.invokeLater { SwingUtilities.invokeLater { invoke(InlineCompletionEvent.DocumentChange(editor)) } }
      }
    })
    area.addCaretListener { e -> context?.let { if (e.dot != it.offset) hide(it) } }
  }

  fun addEventListener(listener: InlineCompletionEventAdapter) {
    listeners += listener
  }

  /** Drops the suggestion on show and asks the first provider enabled for [event]; its answer shows when it comes. */
  fun invoke(event: InlineCompletionEvent) {
    context?.let { hide(it) }
    job?.cancel()
    val provider = InlineCompletionProvider.EP_NAME.extensionList.firstOrNull { it.isEnabled(event) } ?: return
    val request = event.toRequest() ?: return
    val text = request.document.text
    job = scope.launch {
      val elements = try {
        provider.getSuggestion(request).getVariants().firstOrNull()?.elements?.toList().orEmpty()
      } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
      } catch (e: Exception) {
        logger.warn("Inline completion of ${provider.id} failed", e)
        emptyList()
      }
      if (elements.isEmpty() || elements.all { it.text.isEmpty() }) return@launch
      withContext(Dispatchers.EDT) {
        // Shown only where it was asked for, and only if the text is still the one it completes.
        if (editor.caretModel.offset == request.startOffset && editor.document.text == text) {
          show(InlineCompletionContext(editor, provider, request.startOffset, elements))
        }
      }
    }
  }

  /**
   * Inserts the suggestion on show at its offset: the listeners hear of the insertion and the suggestion is hidden
   * first, then the text goes in and the provider's insert handler is told (the caret still at the inserted range's
   * start); the caret goes after the text once the text area shows it.
   */
  fun insert() {
    val shown = context ?: return
    val project = editor.project ?: return
    listeners.forEach { it.onInsert(InlineCompletionEventType.Insert) }
    hide(shown)
    val text = shown.textToInsert
    WriteCommandAction.runWriteCommandAction(project) {
      editor.document.replaceString(shown.offset, shown.offset, text)
    }
    val end = shown.offset + text.length
    PsiDocumentManager.getInstance(project).getPsiFile(editor.document)?.let { file ->
      shown.provider.insertHandler.afterInsertion(InlineCompletionInsertEnvironment(editor, file, TextRange(shown.offset, end)), shown.elements)
    }
    // The text area takes the document's new text on a later turn of the event queue.
    SwingUtilities.invokeLater { editor.caretModel.moveToOffset(end) }
  }

  /** Stops showing [context]'s suggestion. */
  fun hide(context: InlineCompletionContext) {
    if (this.context !== context) return
    this.context = null
    runOnEdt { grayText.isVisible = false; area.repaint() }
    listeners.forEach { it.onHide(InlineCompletionEventType.Hide(isCurrentlyNull = false)) }
  }

  private fun show(shown: InlineCompletionContext) {
    context = shown
    grayText.font = area.font
    grayText.text = shown.textToInsert
    runCatching { area.modelToView2D(shown.offset) }.getOrNull()?.let { at ->
      val size = grayText.preferredSize
      grayText.setBounds(at.x.toInt(), at.y.toInt(), size.width, size.height)
    }
    grayText.isVisible = true
    area.repaint()
    shown.elements.forEachIndexed { i, element -> listeners.forEach { it.onShow(InlineCompletionEventType.Show(element, i)) } }
  }

  /** The user typed the grey text's first character: the suggestion stays, one character shorter, after it. */
  private fun typedOver(shown: InlineCompletionContext): Boolean {
    val first = shown.elements.firstOrNull { it.text.isNotEmpty() } ?: return false
    val manipulator = InlineCompletionElementManipulator.EP_NAME.extensionList.firstOrNull { it.isApplicable(first) } ?: return false
    val rest = listOfNotNull(manipulator.truncateFirstSymbol(first)).filter { it.text.isNotEmpty() } +
      shown.elements.dropWhile { it !== first }.drop(1)
    context = null
    if (rest.isEmpty()) {
      grayText.isVisible = false
      listeners.forEach { it.onHide(InlineCompletionEventType.Hide(isCurrentlyNull = false)) }
    } else {
      // Placed once the typed character is in the area.
      val next = InlineCompletionContext(editor, shown.provider, shown.offset + 1, rest)
      context = next
      SwingUtilities.invokeLater { if (context === next) { context = null; show(next) } }
    }
    return true
  }

  private fun runOnEdt(action: () -> Unit) = if (SwingUtilities.isEventDispatchThread()) action() else SwingUtilities.invokeLater(action)
}
