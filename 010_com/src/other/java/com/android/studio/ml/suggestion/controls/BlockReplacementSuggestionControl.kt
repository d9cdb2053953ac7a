package com.android.studio.ml.suggestion.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import com.android.studio.ml.suggestion.controls.viewmodel.CodeDisplayRow
import com.android.studio.ml.suggestion.controls.viewmodel.CodeDisplaySnippet
import com.android.studio.ml.suggestion.controls.viewmodel.DiffStyle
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
 * An inlay which allows the user to compare an old block of code against a new block of code. From the editors UI perspective, there is
 * only a single new block of code displayed.
 */
internal class BlockReplacementSuggestionControl private constructor(
  project: Project,
  editor: Editor,
  private val codeDisplayRows: List<CodeDisplayRow>,
  anchoredDiffChunk: AnchoredDiffChunk,
) : EditorSuggestionControlBase(project, editor, listOf(anchoredDiffChunk.rangeMarker)) {

  /**
   * Each control has its own view model, so activating one suggestion does not change another's
   * display.
   */
  private val viewModel = ViewModel()

  override fun activate(showAcceptShortcutHint: Boolean) {
    // These values are read by the composables, so setting them here is enough to update the
    // displayed inlay.
    viewModel.isActiveControl.value = true
    viewModel.showTabToComplete.value = showAcceptShortcutHint
  }

  override fun show(): Boolean {
    // doFold returns null on failure. In that case the control disposes itself and reports that
    // nothing was shown.
    val foldedTextRanges = doFold()
    if (foldedTextRanges == null) {
      // There was an error creating the folding groups. We can't continue, so just bail and cleanup.
      Disposer.dispose(this)
      return false
    }

    // This implementation only supports a single code diff per instance.
    check(foldedTextRanges.size == 1) { "Should have exactly one AnchoredDiffChunk associated with BlockReplacementSuggestionControl!" }
    // single() relies on the check above, since one control owns exactly one range marker.
    val singleFoldedTextRange = foldedTextRanges.single()

    // We allow the suggestion to display either above or below the suggestion. The logic here is to show above if the provided document
    // range begins at the first line of the document. Otherwise, we show below the code.
    val startLineNumber = editor.document.getLineNumber(singleFoldedTextRange.startOffset)
    val endLineNumber = editor.document.getLineNumber(singleFoldedTextRange.endOffset)
    val showAbove = startLineNumber == 0
    val lineNumberToAttachInlay = if (showAbove) endLineNumber + 1 else startLineNumber - 1
    // When the folded range ends on the last line, endLineNumber + 1 equals lineCount and is not a
    // valid line. The inlay then falls back to the end offset of the last line. Only the showAbove
    // path can reach this, because startLineNumber - 1 is always below lineCount.
    val lineOffsetToAttachInlay = if (lineNumberToAttachInlay < editor.document.lineCount) {
      editor.document.getLineStartOffset(lineNumberToAttachInlay)
    } else {
      editor.document.getLineEndOffset(lineNumberToAttachInlay - 1)
    }

    // showWhenFolded keeps the inlay visible next to the original code that doFold has folded
    // away.
    val inlayProperties = InlayProperties()
      .showAbove(showAbove)
      .showWhenFolded(true)

    val inlay = editor.addComponentInlay(
      lineOffsetToAttachInlay,
      inlayProperties,
      createInlayComponent(editor, viewModel, codeDisplayRows, this),
      ComponentInlayAlignment.STRETCH_TO_CONTENT_WIDTH
    )
    // addComponentInlay may return null. The control then disposes itself rather than stay half
    // shown.
    if (inlay == null) {
      // There was an error creating the inline group. We can't continue, so just bail and cleanup.
      Disposer.dispose(this)
      return false
    }

    // The inlay should always be removed when the suggestion is removed. Make the inlay a child of this disposable.
    Disposer.register(this, inlay)

    return true
  }

  companion object {
    /** The color scheme editor style for the original snippet text. */
    private val oldTextAttributesKey = TextAttributesKey.createTextAttributesKey("EDITOR_SUGGESTION_REPLACEMENT_OLD_TEXT")

    /** The color scheme editor style for the background of the line containing the original snippet. */
    private val oldTextLineAttributesKey = TextAttributesKey.createTextAttributesKey("EDITOR_SUGGESTION_REPLACEMENT_OLD_TEXT_LINE")

    /** The color scheme editor style for the replacement snippet text. */
    private val newTextAttributesKey = TextAttributesKey.createTextAttributesKey("EDITOR_SUGGESTION_REPLACEMENT_NEW_TEXT")

    /** The color scheme editor style for the background of the line containing the replacement snippet. */
    private val newTextLineAttributesKey = TextAttributesKey.createTextAttributesKey("EDITOR_SUGGESTION_REPLACEMENT_NEW_TEXT_LINE")

    /**
     * Creates a new instance of [BlockReplacementSuggestionControl]. Throws [IllegalArgumentException] if the [AnchoredDiffChunk] does not
     * belong to the document of the given [Editor].
     */
    internal fun create(
      codeDisplayRows: List<CodeDisplayRow>,
      anchoredChunk: AnchoredDiffChunk,
      project: Project,
      editor: Editor
    ): EditorSuggestionControl {
      // show() resolves the marker's offsets against editor.document, so the marker must belong to
      // that same document.
      require(editor.document == anchoredChunk.rangeMarker.document)

      return BlockReplacementSuggestionControl(project, editor, codeDisplayRows, anchoredChunk)
    }

    /**
     * Creates the Swing component hosting the compose UI which displays every [CodeDisplayRow] of the suggestion inside the inlay.
     */
    private fun createInlayComponent(
      editor: Editor,
      viewModel: ViewModel,
      codeDisplayRows: List<CodeDisplayRow>,
      blockReplacementSuggestion: BlockReplacementSuggestionControl,
    ): JComponent {
      // We will update this width to be as wide as the widest piece of text in this suggestion as we lay out the individual items.
      val maxRowWidthAtomic = AtomicInteger(1)
      // The height is fixed at one editor line per row, for example 3 rows at a line height of 18
      // give 54. Rows are also pinned to lineHeight, so the two stay in step.
      return createDynamicWidthComposePanel(
        height = codeDisplayRows.size * editor.lineHeight,
        intrinsicSizeMeasurer = { maxRowWidthAtomic.get() },
        content = {
          val interactionSource = remember { MutableInteractionSource() }
          val textStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = editor.colorsScheme.editorFontSize.sp)
          Column(modifier = Modifier.hoverable(interactionSource)) {
            // Each row reports its measured width. accumulateAndGet keeps the running maximum, so
            // the panel width only ever grows, for example to 1, then 240, then 240 for widths 240
            // and 180.
            codeDisplayRows.forEachIndexed { index, row ->
              DiffRow(
                editor,
                viewModel,
                row,
                index == codeDisplayRows.lastIndex,
                interactionSource,
                textStyle,
                blockReplacementSuggestion
              ) { width -> maxRowWidthAtomic.accumulateAndGet(width) { current, measured -> maxOf(current, measured) } }
            }
          }
        }
      )
    }

    /**
     * Displays a single row of code which may contain multiple different snippets of code on it. The background of this row is one of up to
     * three different colors based on the types of [CodeDisplaySnippet] on the row. Each separate [CodeDisplaySnippet] is displayed with a
     * background color to indicate how the code will be modified if this code suggestion is accepted.
     */
    @Composable
    private fun DiffRow(
      editor: Editor,
      viewModel: ViewModel,
      row: CodeDisplayRow,
      isLastRow: Boolean,
      interactionSource: InteractionSource,
      textStyle: TextStyle,
      blockReplacementSuggestion: BlockReplacementSuggestionControl,
      onLineWidthMeasured: (Int) -> Unit,
    ) {
      val textMeasurer = rememberTextMeasurer()
      val codeRowText = row.snippets.joinToString("") { it.text }
      // remember has no key, so the width is measured only on this row's first composition.
      // Reporting it again on recomposition is harmless because only the maximum is kept.
      val measuredLineWidth = remember { textMeasurer.measure(codeRowText, textStyle).size.width }
      onLineWidthMeasured.invoke(measuredLineWidth)

      // The row uses the line background of its diff style when all snippets share it, otherwise the editor's default background.
      val backgroundColor = getBackgroundAttributesKey(row)?.defaultAttributes?.backgroundColor ?: editor.colorsScheme.defaultBackground
      val lineBackgroundColor = backgroundColor.toComposeColor()

      // The MutableState object itself is remembered and read through the delegate. When
      // activate() sets isActiveControl, this row recomposes and the snippet backgrounds switch
      // from transparent to their diff colors.
      val isActive by remember { viewModel.isActiveControl }

      // This is the top level Row for this line. Components at this level should be focused on positioning the background widget and text
      // snippets on each line.
      Row(
        modifier = Modifier
          .height(editor.lineHeight.dp)
          .background(lineBackgroundColor)
          .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
      ) {
        // We wrap our text content in a Box widget so that we can align the highest z-ordered item to the right of the current row.
        Box(modifier = Modifier.fillMaxSize()) {
          // This Row encapsulates all the widgets associated with styling individual snippets of code within this same row.
          // This creates background segments (or segments of the row if background color is transparent) between segments of code within a
          // single row. This is useful when depicting line by line change sets of suggestions.
          Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
          ) {
            // Each snippet is drawn with its own background on top of the line background.
            row.snippets.forEach { snippet ->
              Box(
                modifier = Modifier
                  .background(getTextBackgroundColor(snippet.diffStyle, isActive))
                  .fillMaxHeight()
                  .align(Alignment.CenterVertically)
              ) {
                // Snippets without text attributes fall back to the editor's default foreground.
                val textColor = snippet.textAttributes?.foregroundColor ?: editor.colorsScheme.defaultForeground
                // Keeping each snippet to a single unwrapped line keeps the row at one editor line
                // height. It also makes the drawn width match the width measured for the joined
                // row text.
                Text(
                  snippet.text,
                  modifier = Modifier.align(Alignment.CenterStart),
                  style = textStyle,
                  overflow = TextOverflow.Visible,
                  softWrap = false,
                  maxLines = 1,
                  color = textColor.toComposeColor()
                )
              }
            }
          }
          // On the last row, show the accept/reject buttons while the suggestion is hovered, otherwise the tab hint if requested.
          if (isLastRow) {
            // The interaction source is shared with the hoverable Column. Hovering any row of the
            // suggestion therefore shows the buttons, but only on the last row.
            if (interactionSource.collectIsHoveredAsState().value) {
              RightAlignedContent(
                editor = editor,
                content = { AcceptRejectButtons(editor, blockReplacementSuggestion, editor.lineHeight.dp) }
              )
            }
            else {
              // Same pattern as isActive: setting showTabToComplete in activate() recomposes this
              // row to show or hide the hint.
              val showTabToComplete by remember { viewModel.showTabToComplete }
              if (showTabToComplete) {
                RightAlignedContent(
                  editor = editor,
                  content = { Text("Tab to complete", modifier = Modifier.height(editor.lineHeight.dp)) }
                )
              }
            }
          }
        }
      }
    }

    /**
     * Based on all snippets contained on this row, determines the background color attribute keys that should be applied to the background
     * of this row. Returns null if the row is empty or mixes snippets of different diff styles.
     */
    private fun getBackgroundAttributesKey(row: CodeDisplayRow): TextAttributesKey? {
      return when {
        // This check must stay first. all { } returns true on an empty list, so without it an
        // empty row would get the original-line background.
        row.snippets.isEmpty() -> null
        row.snippets.all { it.diffStyle == DiffStyle.Original } -> oldTextLineAttributesKey
        row.snippets.all { it.diffStyle == DiffStyle.New } -> newTextLineAttributesKey
        else -> null // Here is where we have blended rows that don't deserve a background color.
      }
    }

    private fun getTextBackgroundColor(diffStyle: DiffStyle, isActive: Boolean): Color {
      // Snippet highlights appear only while the control is active. Inactive suggestions and
      // DiffStyle.None snippets stay transparent over the line background.
      return when (diffStyle) {
        DiffStyle.None -> Color.Transparent
        DiffStyle.Original ->
          if (isActive) oldTextAttributesKey.defaultAttributes.backgroundColor.toComposeColor() else Color.Transparent
        DiffStyle.New ->
          if (isActive) newTextAttributesKey.defaultAttributes.backgroundColor.toComposeColor() else Color.Transparent
      }
    }

    /**
     * A custom composable function used to draw some inner content such that it is aligned to the right hand side of the [Editor].
     */
    @Composable
    private fun BoxScope.RightAlignedContent(
      editor: Editor,
      content: @Composable RowScope.() -> Unit
    ) {
      // This is all used to get the calculated size of the editor's full width.
      val scrollPane = (editor as EditorEx).scrollPane
      // Example: a viewport 800 wide with a 14 wide vertical scrollbar gives a row width of 786.
      val editorWidth = scrollPane.viewport.width
      val scrollBarWidth = scrollPane.verticalScrollBar.width
      Row(
        // Always draw the row with the exact whole width of the editor so that align works correctly. Subtract out the width of the
        // vertical scrollbar width because IntelliJ's EditorScrollPane draws this scrollbar over the top of anything we draw.
        modifier = Modifier.align(Alignment.CenterStart).width((editorWidth - scrollBarWidth).dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
      ) {
        // Used to push the content to the right hand side.
        Spacer(modifier = Modifier.weight(1f))
        // Now draw all the inner content aligned with the top of the row.
        content()
      }
    }

    /**
     * Draws the accept/reject widgets on the current CodeDisplayRow widget. This will display over the top of any existing widgets that
     * were previously drawn on the row. It is assumed the widgets provided by this function are aligned to the right side of the screen.
     */
    @Composable
    private fun AcceptRejectButtons(
      editor: Editor,
      blockReplacementSuggestion: BlockReplacementSuggestionControl,
      actionButtonSize: Dp
    ) {
      // The click handler is remembered per control, so recompositions reuse the same function
      // reference. The icon is 90% of the line height, truncated, for example 20 gives 18 and 17
      // gives 15.
      IconActionButton(
        key = SmlIconsCompose.Success,
        contentDescription = "Accept",
        onClick = remember(blockReplacementSuggestion) { blockReplacementSuggestion::accept },
        modifier = Modifier
          .size(actionButtonSize)
          .pointerHoverIcon(PointerIcon.Hand),
        iconSize = Size((editor.lineHeight * 0.9).toInt()),
        iconClass = SmlIconsCompose.Success.iconClass
      )
      // Same sizing and handler remembering as the accept button, bound to reject instead.
      IconActionButton(
        key = SmlIconsCompose.Error,
        contentDescription = "Reject",
        onClick = remember(blockReplacementSuggestion) { blockReplacementSuggestion::reject },
        modifier = Modifier
          .size(actionButtonSize)
          .pointerHoverIcon(PointerIcon.Hand),
        iconSize = Size((editor.lineHeight * 0.9).toInt()),
        iconClass = SmlIconsCompose.Error.iconClass
      )
    }
  }

  /**
   * Keeps track of the observable state of this suggestion. The compose functions read these values, so other users of this class simply
   * need to adjust the appropriate values in the view model.
   */
  private class ViewModel(
    // Keeps track of whether this control is the active suggestion.
    var isActiveControl: MutableState<Boolean> = mutableStateOf(false),
    // When we first show this suggestion to the user, we try to ask the user if they want to accept this suggestion. We show a small
    // 'tab to complete' widget as a hint for the Tab key.
    var showTabToComplete: MutableState<Boolean> = mutableStateOf(false)
  )
}
