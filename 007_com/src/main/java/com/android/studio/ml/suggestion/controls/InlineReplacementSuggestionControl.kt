package com.android.studio.ml.suggestion.controls

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.Disposable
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

/**
 * An [EditorSuggestionControl] that replaces a chunk of text with another one. The original range
 * is folded with a [CodeFolder] and the old and new text are shown in a component inlay placed at
 * the end of that range.
 *
 * This control has exactly one [AnchoredDiffChunk], and neither its original nor its new content
 * may span multiple lines.
 */
internal class InlineReplacementSuggestionControl
private constructor(
  editor: Editor,
  foldingDisposable: Disposable?,
  private val anchoredDiffChunk: AnchoredDiffChunk,
) : EditorSuggestionControl(editor) {

  // 1-1 chunk to control.
  override val chunks: List<AnchoredDiffChunk> = listOf(anchoredDiffChunk)
  private var tabToInsertInlay: Inlay<*>? = null

  // Shared with the diff component so it can react to activation changes.
  private val viewModel = ViewModel()

  // The fold is tied to this control's lifetime, so disposing the control removes the fold and
  // shows the original text again.
  init {
    if (foldingDisposable != null) {
      Disposer.register(this, foldingDisposable)
    }
  }

  override fun setAsActiveControl(isActive: Boolean, showTabToComplete: Boolean) {
    viewModel.isActiveControl.value = isActive
    if (showTabToComplete) {
      // Repeated calls with showTabToComplete set must not stack extra hints.
      if (tabToInsertInlay == null) {
        createTabToInsertHint()
      }
    } else {
      tabToInsertInlay?.let(Disposer::dispose)
      // Clearing the reference lets a later call create the hint again.
      tabToInsertInlay = null
    }
  }

  private fun createTabToInsertHint() {
    val rangeMarker = anchoredDiffChunk.rangeMarker
    val document = rangeMarker.document
    // The hint goes at the end of the line that holds the chunk's start, after the replacement
    // inlay.
    val lineNumber = document.getLineNumber(rangeMarker.textRange.startOffset)
    val endOfLine = document.getLineEndOffset(lineNumber)

    val properties = InlayProperties().showWhenFolded(true)
    val hintInlay =
      editor.addComponentInlay(
        offset = endOfLine,
        properties = properties,
        component = createTabToCompleteComponent(editor),
        alignment = ComponentInlayAlignmentCompat.INLINE_COMPONENT,
      )
    // If the inlay could not be added, the field stays null and the next call tries again.
    hintInlay?.let { Disposer.register(this, hintInlay) }
    tabToInsertInlay = hintInlay
  }

  companion object {
    /** Conditionally create an [InlineReplacementSuggestionControl] for the [anchoredChunk]. */
    internal fun create(anchoredChunk: AnchoredDiffChunk, project: Project, editor: Editor): EditorSuggestionControl? {
      // Offsets from the range marker are used in this editor, so both must refer to the same
      // document.
      require(editor.document == anchoredChunk.rangeMarker.document); //'Range and editor don't match.'
      val alignment =
        ComponentInlayAlignmentCompat.INLINE_COMPONENT ?: return null //'Inline alignment unavailable.'
      // The diff is drawn as one inline component, so neither text may contain a line break.
      require(!anchoredChunk.originalContent.contains('\n')) //'Must not span multiple lines.'
      require(!anchoredChunk.newContent.contains('\n')) //'Must not span multiple lines.'
      val hiddenTextRange = anchoredChunk.rangeMarker.textRange
      // Try not to fold if we don't actually hide anything.
      val codeFolder =
        if (hiddenTextRange.length > 0) {
          // If folding fails, no control is made. Nothing has been registered yet, so there is
          // nothing to undo.
          CodeFolder.create(project, editor, hiddenTextRange) ?: return null
        } else {
          null
        }
      val control = InlineReplacementSuggestionControl(editor, codeFolder, anchoredChunk)
      val endOffset = hiddenTextRange.endOffset

      // The inlay sits at the end of the folded range and would vanish with the fold unless shown
      // while folded.
      val properties = InlayProperties().showWhenFolded(true)
      val inlay =
        editor.addComponentInlay(
          offset = endOffset,
          properties = properties,
          component =
            createDiffComponent(
              editor,
              control.viewModel,
              anchoredChunk.originalContent,
              anchoredChunk.newContent,
            ),
          alignment = alignment,
        )

      if (inlay == null) {
        // Disposing here also removes the fold registered in init, so a failed inlay doesn't leave
        // text hidden with no replacement shown.
        Disposer.dispose(control)
        return null
      } else {
        // The inlay is disposed together with the control.
        Disposer.register(control, inlay)
      }
      return control
    }

    private fun createDiffComponent(
      editor: Editor,
      viewModel: ViewModel,
      oldText: String,
      newText: String,
    ): JComponent {
      return createNaturalWidthComposePanel(editor.lineHeight) {
        InlineReplacementDiffPanel(editor, viewModel, oldText, newText)()
      }
    }

    private fun createTabToCompleteComponent(editor: Editor): JComponent {
      val lineHeight = editor.lineHeight
      val globalColor = EditorColorsUtil.getGlobalOrDefaultColor(ConsoleViewContentType.CONSOLE_BACKGROUND_KEY)
      // Falls back to transparent when no console background color is set.
      val backgroundColor = globalColor?.toComposeColor() ?: Color.Transparent

      return createNaturalWidthComposePanel(
        height = lineHeight,
      ) {
        TabToCompletePanelContent(
          lineHeight = lineHeight,
          backgroundColor = backgroundColor,
        )
      }
    }

    internal val oldTextAttributesKey =
      TextAttributesKey.createTextAttributesKey("EDITOR_SUGGESTION_REPLACEMENT_OLD_TEXT")
    internal val oldTextLineAttributesKey =
      TextAttributesKey.createTextAttributesKey("EDITOR_SUGGESTION_REPLACEMENT_OLD_TEXT_LINE")
    internal val newTextAttributesKey =
      TextAttributesKey.createTextAttributesKey("EDITOR_SUGGESTION_REPLACEMENT_NEW_TEXT")
    internal val newTextLineAttributesKey =
      TextAttributesKey.createTextAttributesKey("EDITOR_SUGGESTION_REPLACEMENT_NEW_TEXT_LINE")
  }

  /** Dynamic state for changes to the control. */
  internal class ViewModel(
    /** Whether the control is currently the active control. */
    var isActiveControl: MutableState<Boolean> = mutableStateOf(false)
  )
}
