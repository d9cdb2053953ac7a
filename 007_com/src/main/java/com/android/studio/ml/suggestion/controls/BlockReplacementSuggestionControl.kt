/*
 * Shows a suggested replacement for a block of editor lines by folding the original range and
 * adding a Compose-rendered inlay that lists the original lines and then the new lines. `create`
 * checks the chunk's document, folds a non-empty range, builds the control, and attaches the inlay
 * above or below the folded area. The fold and the inlay are registered as children of the
 * control, so disposing the control disposes both. A small view model of Compose states, written
 * by `setAsActiveControl`, decides whether the text areas are highlighted and whether a "Tab to
 * complete" hint appears. Accept and Reject buttons appear on the inlay's last line while it is
 * hovered, and they forward clicks to the control's listeners.
 */
package com.android.studio.ml.suggestion.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.ComponentInlayAlignment
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.InlayProperties
import com.intellij.openapi.editor.addComponentInlay
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer

import icons.SmlIconsCompose

import java.util.concurrent.atomic.AtomicInteger

import javax.swing.JComponent

import org.jetbrains.jewel.bridge.toComposeColor
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.painter.hints.Size

/**
 * A block of one or more lines, used to replace an existing set of lines, and hides its original
 * code.
 */
@Suppress("UnstableApiUsage")
class BlockReplacementSuggestionControl
/**
 * Private, so instances come only from `create`, which also builds the fold and the inlay and
 * wires their disposal.
 */
private constructor(
  editor: Editor,
  foldingDisposable: Disposable?,
  private val anchoredDiffChunk: AnchoredDiffChunk,
) : EditorSuggestionControl(editor) {

  // Always exactly one chunk, the one this control replaces.
  override val chunks: List<AnchoredDiffChunk> = listOf(anchoredDiffChunk)

  // Shared with the inlay's composition through `create`, so writes here recompose the inlay.
  private val viewModel = ViewModel()

  init {
    // Ties the fold's lifetime to this control. It is null when the range was empty and nothing
    // was folded.
    foldingDisposable?.let { Disposer.register(this, it) }
  }

  // Both values are Compose states. `isActive` switches the text-area background of both sections
  // between the attribute color and transparent. `showTabToComplete` only shows the hint while the
  // inlay is not hovered.
  override fun setAsActiveControl(isActive: Boolean, showTabToComplete: Boolean) {
    viewModel.isActiveControl.value = isActive
    viewModel.showTabToComplete.value = showTabToComplete
  }

  // Reached from the Accept button in the inlay, and passes this control to the listeners.
  private fun handleAcceptClicked() {
    listeners.onAcceptButtonClicked(this)
  }

  // Reached from the Reject button in the inlay, and passes this control to the listeners.
  private fun handleRejectClicked() {
    listeners.onRejectButtonClicked(this)
  }

  // `DiffSection` captures these state objects with `remember` on first composition, so updates
  // must write `.value` on the existing states rather than assign new ones.
  private class ViewModel(
    var isActiveControl: MutableState<Boolean> = mutableStateOf(false),
    var showTabToComplete: MutableState<Boolean> = mutableStateOf(false),
  )

  companion object {
    /**
     * The old keys color the original lines and the new keys color the suggested lines. Each
     * `_LINE` key gives the full-row background, and the other key gives the text-area background
     * while the control is active.
     */
    internal val oldTextAttributesKey =
      TextAttributesKey.createTextAttributesKey("EDITOR_SUGGESTION_REPLACEMENT_OLD_TEXT")
    internal val oldTextLineAttributesKey =
      TextAttributesKey.createTextAttributesKey("EDITOR_SUGGESTION_REPLACEMENT_OLD_TEXT_LINE")

    internal val newTextAttributesKey =
      TextAttributesKey.createTextAttributesKey("EDITOR_SUGGESTION_REPLACEMENT_NEW_TEXT")
    internal val newTextLineAttributesKey =
      TextAttributesKey.createTextAttributesKey("EDITOR_SUGGESTION_REPLACEMENT_NEW_TEXT_LINE")

    /**
     * Returns null when folding fails or the inlay cannot be added, and leaves nothing registered
     * in that case.
     */
    internal fun create(
      anchoredChunk: AnchoredDiffChunk,
      project: Project,
      editor: Editor,
    ): EditorSuggestionControl? {
      // Fold the block.
      val document = editor.document
      // Throws `IllegalArgumentException` when the chunk's range marker belongs to another
      // document.
      require(document == anchoredChunk.rangeMarker.document)

      // The inlays will be above the line before or after the hidden range, depending on whether
      // the range starts on the first line (must show above).
      val hiddenTextRange = anchoredChunk.rangeMarker.textRange
      val hiddenLineNumberStart = document.getLineNumber(hiddenTextRange.startOffset)
      val hiddenLineNumberEnd = document.getLineNumber(hiddenTextRange.endOffset)

      // Only fold a non-empty range; if folding fails, there is no suggestion.
      val folder: CodeFolder? =
        if (hiddenTextRange.length > 0) {
          // A failed fold ends `create` with null before any control exists.
          CodeFolder.create(project, editor, hiddenTextRange) ?: return null
        } else {
          // An empty range is a pure insertion, so nothing is hidden and there is no fold to own.
          null
        }

      // Use this as the disposable for the block replacement suggestion's resources.
      val blockReplacementSuggestion = BlockReplacementSuggestionControl(editor, folder, anchoredChunk)

      // Creating an inlay line for the suggestion: above the line after the range (or the range's
      // last line when it reaches the end of the document) when the range starts on the first line,
      // otherwise below the line before it.
      val showAbove = hiddenLineNumberStart == 0
      val lineNumberForInlays =
        if (showAbove) minOf(hiddenLineNumberEnd + 1, document.lineCount - 1)
        else hiddenLineNumberStart - 1
      val offsetForInlays = document.getLineStartOffset(lineNumberForInlays)

      // Keeps the inlay displayed even when its anchor line falls inside a folded region.
      val inlayProperties = InlayProperties().showAbove(showAbove).showWhenFolded(true)

      val lines =
        editor.addComponentInlay(
          offsetForInlays,
          inlayProperties,
          createInlayComponent(
            editor,
            blockReplacementSuggestion.viewModel,
            anchoredChunk.originalContentLines,
            anchoredChunk.newContentLines,
            blockReplacementSuggestion,
          ),
          ComponentInlayAlignment.STRETCH_TO_CONTENT_WIDTH,
        )

      // If the inlay component could not be created, dispose the suggestion.
      if (lines == null) {
        // Also disposes the fold registered in `init`, so a failed inlay leaves the editor
        // unfolded.
        Disposer.dispose(blockReplacementSuggestion)
        return null
      }

      // Ensure the line inlay is disposed with the block.
      Disposer.register(blockReplacementSuggestion, lines)

      // The caller owns the result, and disposing it removes both the fold and the inlay.
      return blockReplacementSuggestion
    }

    private fun createInlayComponent(
      editor: Editor,
      viewModel: ViewModel,
      originalLines: List<String>,
      newLines: List<String>,
      blockReplacementSuggestion: BlockReplacementSuggestionControl,
    ): JComponent {
      // Example: 3 original lines and 2 new lines at a 20 px line height give a 100 px panel.
      val totalLineCount = originalLines.size + newLines.size
      // Starts at 1 and grows to the widest measured line, and `widthSupplier` reads it on demand.
      // `accumulateAndGet` keeps the maximum however often lines report.
      val preferredWidth = AtomicInteger(1)
      return createDynamicWidthComposePanel(
        height = totalLineCount * editor.lineHeight,
        widthSupplier = { preferredWidth.get() },
        content = {
          val interactionSource = remember { MutableInteractionSource() }
          val textStyle =
            TextStyle(
              fontFamily = FontFamily.Monospace,
              fontSize = editor.colorsScheme.editorFontSize.sp,
            )
          // Keep the widest measured line as the preferred width.
          val onLineWidthMeasured: (Int) -> Unit = { width ->
            preferredWidth.accumulateAndGet(width) { current, measured -> maxOf(current, measured) }
          }
          Column(modifier = Modifier.hoverable(interactionSource)) {
            // Original lines, with `containsLastLine` false, so this section never shows buttons
            // or the hint.
            DiffSection(
              editor,
              viewModel,
              originalLines,
              false,
              interactionSource,
              textStyle,
              oldTextAttributesKey,
              oldTextLineAttributesKey,
              blockReplacementSuggestion,
              onLineWidthMeasured,
            )
            // New lines, whose last row carries the buttons or the hint. When `newLines` is empty,
            // no row carries them.
            DiffSection(
              editor,
              viewModel,
              newLines,
              true,
              interactionSource,
              textStyle,
              newTextAttributesKey,
              newTextLineAttributesKey,
              blockReplacementSuggestion,
              onLineWidthMeasured,
            )
          }
        },
      )
    }

    /**
     * Emits one row per line. The whole row takes the background key's color, and an inner text
     * box takes the text key's color only while the control is active.
     */
    @Composable
    private fun DiffSection(
      editor: Editor,
      viewModel: ViewModel,
      lines: List<String>,
      containsLastLine: Boolean,
      interactionSource: InteractionSource,
      textStyle: TextStyle,
      textAttributesKey: TextAttributesKey,
      backgroundAttributesKey: TextAttributesKey,
      blockReplacementSuggestion: BlockReplacementSuggestionControl,
      onLineWidthMeasured: (Int) -> Unit,
    ) {

      // Colors come from the keys' default attributes, not from the editor's color scheme.
      val backGroundColor = backgroundAttributesKey.defaultAttributes.backgroundColor
      val textBackgroundColor = backGroundColor.toComposeColor()
      // Reading through the delegate subscribes this composable, so `setAsActiveControl` triggers
      // recomposition.
      val isActiveControl by remember { viewModel.isActiveControl }
      val textAreaBackgroundColor =
        if (isActiveControl)
          textAttributesKey.defaultAttributes.backgroundColor.toComposeColor()
        else Color.Transparent

      val lineHeight: Dp = editor.lineHeight.dp

      // One row per diff line
      lines.forEachIndexed { lineIndex, line ->
        Row(
          modifier =
            Modifier.height(lineHeight)
              .background(color = textBackgroundColor)
              .fillMaxWidth(),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Box(modifier = Modifier.fillMaxSize()) {
            Box(
              modifier =
                Modifier.background(textAreaBackgroundColor)
                  .fillMaxHeight()
                  .align(Alignment.CenterStart)
            ) {
              // Measures with the same monospace style used for drawing, so the width matches the
              // rendered text.
              val textMeasure = rememberTextMeasurer()

              // Measured once per row position, because the `remember` has no key on `line`. The
              // untrimmed line is measured, while a trimmed one is drawn.
              val size = remember {
                val measured = textMeasure.measure(line, textStyle)
                measured.size.width
              }

              // Runs on every recomposition, which is harmless because the width only keeps its
              // maximum.
              onLineWidthMeasured(size)

              Text(
                text = line.trimEnd('\r', '\n'),
                modifier = Modifier.align(alignment = Alignment.CenterStart),
                overflow = TextOverflow.Visible,
                softWrap = false,
                maxLines = 1,
                style = textStyle,
              )
            }

            // For the last line in the section, the hover will display Accept/Reject buttons.
            if (containsLastLine && lineIndex == lines.size - 1) {
              // The interaction source is shared by the whole `Column`, so hovering any row shows
              // the buttons on the last row, in place of the hint.
              if (interactionSource.collectIsHoveredAsState().value) {
                RightAlignedContent(this, editor) {
                  AcceptRejectButtons(editor, blockReplacementSuggestion, lineHeight)
                }
              } else {
                // Shown only when not hovered and when the active control asked for it.
                val showTabToComplete by remember { viewModel.showTabToComplete }
                if (showTabToComplete) {
                  RightAlignedContent(this, editor) {
                    Text(text = "Tab to complete", modifier = Modifier.height(lineHeight))
                  }
                }
              }
            }
          }
        }
      }
    }

    /**
     * Places content at the right edge of the visible editor area, whatever the horizontal scroll.
     * The width is the viewport width minus the vertical scrollbar width, and the weighted
     * `Spacer` pushes the content right. The cast throws `ClassCastException` for an editor that
     * is not `EditorEx`.
     */
    @Composable
    private fun RightAlignedContent(
      boxScope: BoxScope,
      editor: Editor,
      content: @Composable RowScope.() -> Unit,
    ) {
      val editorEx = editor as EditorEx
      val scrollPane = editorEx.scrollPane
      val visibleWidth = scrollPane.viewport.width
      val scrollBarWidth = scrollPane.verticalScrollBar.width
      val modifier = boxScope.run { Modifier.align(Alignment.CenterStart) }
      val width = (visibleWidth - scrollBarWidth).dp
      Row(
        modifier =
          modifier
            .width(width),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
      ) {
        Spacer(modifier = Modifier.weight(1f))
        content()
      }
    }

    @Composable
    private fun AcceptRejectButtons(
      editor: Editor,
      blockReplacementSuggestion: BlockReplacementSuggestionControl,
      lineHeight: Dp,
    ) {
      // Icons are 90% of the line height, and `toInt` truncates; for example, 20 px gives 18.0,
      // which becomes 18.
      val editorLineScaledHeight = editor.lineHeight * .9
      val iconSize = Size(editorLineScaledHeight.toInt())
      // The `onClick` reference is remembered per control, so recompositions reuse the same
      // lambda.
      IconActionButton(
        key = SmlIconsCompose.success,
        contentDescription = "Accept",
        onClick = remember(blockReplacementSuggestion) { blockReplacementSuggestion::handleAcceptClicked },
        modifier = Modifier.size(lineHeight).pointerHoverIcon(icon = PointerIcon.Hand),
        painterHint = iconSize,
        iconClass = SmlIconsCompose.success.iconClass,
      )
      IconActionButton(
        key = SmlIconsCompose.error,
        contentDescription = "Reject",
        onClick = remember(blockReplacementSuggestion) { blockReplacementSuggestion::handleRejectClicked },
        modifier = Modifier.size(lineHeight).pointerHoverIcon(icon = PointerIcon.Hand),
        painterHint = iconSize,
        iconClass = SmlIconsCompose.error.iconClass,
      )
    }
  }
}
