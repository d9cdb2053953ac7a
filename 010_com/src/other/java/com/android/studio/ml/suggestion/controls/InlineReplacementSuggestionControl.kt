/*
 * Shows a suggested replacement for one anchored range of text inline in the source editor. The
 * range is folded away, and a Compose diff panel is added as a component inlay at the end of the
 * hidden range. A shared view model carries the active flag into that panel. activate() also adds
 * or removes a tab-to-accept hint at the end of the first line. The companion factory returns null
 * when the inline alignment is unavailable, and every inlay created is registered with the
 * control's Disposer, so disposing the control disposes them too.
 */
package com.android.studio.ml.suggestion.controls

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.controls.viewmodel.CodeDisplaySnippet
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.editor.ComponentInlayAlignment
import com.intellij.openapi.editor.ComponentInlayAlignmentCompat
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.InlayProperties
import com.intellij.openapi.editor.addComponentInlay
import com.intellij.openapi.editor.colors.EditorColorsUtil
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent
import org.jetbrains.jewel.bridge.toComposeColor

/** A single-line or multi-line replacement text shown inline the source editor. */
class InlineReplacementSuggestionControl
/**
 * Private so that instances come only from create(), which has already checked the document and
 * resolved a non-null alignment.
 */
private constructor(
  project: Project,
  editor: Editor,
  private val snippets: List<CodeDisplaySnippet>,
  anchoredDiffChunk: AnchoredDiffChunk,
  private val componentInlayAlignment: ComponentInlayAlignment,
) :
  EditorSuggestionControlBase(
    project,
    editor,
    listOf(anchoredDiffChunk.rangeMarker),
  ) {

  // Passed to the diff panel in show(), so setting isActiveControl here reaches the Compose
  // content through its MutableState.
  private val viewModel = ViewModel()
  // Null while no hint is shown; activate() relies on this to avoid adding a second hint.
  private var tabToInsertInlay: Inlay<*>? = null

  override fun activate(showAcceptShortcutHint: Boolean) {
    viewModel.isActiveControl.value = true

    // When the hint is not wanted, any existing one is disposed and the field is cleared, so a
    // later request builds a fresh one.
    if (showAcceptShortcutHint) {
      if (tabToInsertInlay == null) createTabToInsertHint()
    } else {
      tabToInsertInlay?.let { Disposer.dispose(it) }
      tabToInsertInlay = null
    }
  }

  private fun createTabToInsertHint() {
    // single() throws unless there is exactly one marker; the constructor hands the base class a
    // one-element list.
    val rangeMarker = rangeMarkers.single()
    val document = rangeMarker.document
    val line = document.getLineNumber(rangeMarker.textRange.startOffset)
    val lineEndOffset = document.getLineEndOffset(line)

    // The inlay is registered only when it was created; if it was not, the field stays null and
    // the next activate(true) tries again.
    tabToInsertInlay =
      editor
        .addComponentInlay(
          offset = lineEndOffset,
          properties = InlayProperties().showWhenFolded(true),
          createTabToCompleteComponent(editor),
          ComponentInlayAlignmentCompat.INLINE_COMPONENT,
        )
        ?.also { Disposer.register(this@InlineReplacementSuggestionControl, it) }
  }

  override fun show(): Boolean {
    // A failed fold disposes the whole control and reports false to the caller.
    val hiddenTextRanges = doFold() ?: run { Disposer.dispose(this); return false }

    // One range marker should yield exactly one hidden range; anything else is treated as a broken
    // invariant.
    check(hiddenTextRanges.size == 1) {
      "Should have exactly one AnchoredDiffChunk associated with InlineReplacementSuggestionControl!"
    }
    val hiddenTextRange = hiddenTextRanges.single()

    // Anchoring at the end offset places the diff panel right after the folded old text.
    val componentInlay =
      editor.addComponentInlay(
        offset = hiddenTextRange.endOffset,
        properties = InlayProperties().showWhenFolded(true),
        component = createDiffComponent(editor, viewModel, snippets),
        alignment = componentInlayAlignment,
      )

    // A null inlay is handled like a failed fold: the control disposes itself and returns false.
    if (componentInlay == null) {
      Disposer.dispose(this)
      return false
    }

    Disposer.register(this, componentInlay)
    return true
  }

  // isActiveControl starts as false until activate() sets it to true.
  internal class ViewModel(isActiveControl: MutableState<Boolean> = mutableStateOf(false)) {
    var isActiveControl: MutableState<Boolean> = isActiveControl
  }

  companion object {

    /**
     * Text attribute keys for the old and new text and their lines, created by external name so
     * they can be looked up and styled.
     */
    @JvmField
    internal val oldTextAttributesKey: TextAttributesKey =
      TextAttributesKey.createTextAttributesKey("EDITOR_SUGGESTION_REPLACEMENT_OLD_TEXT")
    @JvmField
    internal val oldTextLineAttributesKey: TextAttributesKey =
      TextAttributesKey.createTextAttributesKey("EDITOR_SUGGESTION_REPLACEMENT_OLD_TEXT_LINE")
    @JvmField
    internal val newTextAttributesKey: TextAttributesKey =
      TextAttributesKey.createTextAttributesKey("EDITOR_SUGGESTION_REPLACEMENT_NEW_TEXT")
    @JvmField
    internal val newTextLineAttributesKey: TextAttributesKey =
      TextAttributesKey.createTextAttributesKey("EDITOR_SUGGESTION_REPLACEMENT_NEW_TEXT_LINE")

    /** Returns null when the inline component alignment is not available. */
    internal fun create(
      snippets: List<CodeDisplaySnippet>,
      anchoredChunk: AnchoredDiffChunk,
      project: Project,
      editor: Editor,
    ): EditorSuggestionControl? {
      // Throws IllegalArgumentException if the chunk's marker belongs to a different document than
      // the editor.
      require(editor.document == anchoredChunk.rangeMarker.document)

      // The compat alignment is nullable, and without it no inline control is built.
      val alignment = ComponentInlayAlignmentCompat.INLINE_COMPONENT ?: return null

      return InlineReplacementSuggestionControl(
        project,
        editor,
        snippets,
        anchoredChunk,
        alignment,
      )
    }

    private fun createDiffComponent(
      editor: Editor,
      viewModel: ViewModel,
      snippets: List<CodeDisplaySnippet>,
    ): JComponent {
      return createNaturalWidthComposePanel(editor.lineHeight) {
        DiffPanelContent(editor, viewModel, snippets)
      }
    }

    private fun createTabToCompleteComponent(editor: Editor): JComponent {
      val lineHeight = editor.lineHeight
      // Falls back to Color.Transparent when no console background colour is set.
      val consoleBackground =
        EditorColorsUtil.getGlobalOrDefaultColor(ConsoleViewContentType.CONSOLE_BACKGROUND_KEY)
          ?.toComposeColor() ?: Color.Transparent

      return createNaturalWidthComposePanel(lineHeight) {
        TabToCompletePanelContent(lineHeight, consoleBackground)
      }
    }
  }
}
