/*
 * Renders a fenced diff code block as plain monospace text and paints added, removed and
 * hidden-line markers behind it. DiffCodeHighlighter styles the content, and each span whose
 * background equals the editor scheme's DIFF_DELETED or DIFF_INSERTED color marks its starting
 * line as removed or added. Lines reading exactly as the hidden-lines marker are collected by
 * index. After the Text lays out, onTextLayout turns these line indices into rectangles held in
 * state, and the Column's drawBehind paints full-width bands and zigzags from them, so all
 * coloring comes from that background pass.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import org.jetbrains.jewel.bridge.toComposeColorOrUnspecified
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.rendering.DefaultMarkdownBlockRenderer
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling
import org.jetbrains.jewel.ui.component.Text

/**
 * Block renderer for diff code blocks; when minimumWidthProvider is null the text gets no minimum
 * width.
 */
class CustomDiffBlockRenderer(
  val isNewFile: Boolean,
  val styling: MarkdownStyling,
  val minimumWidthProvider: (() -> Dp)?,
) : DefaultMarkdownBlockRenderer(styling) {
  @Composable
  override fun render(
    block: MarkdownBlock,
    enabled: Boolean,
    onUrlClick: (String) -> Unit,
    onTextClick: () -> Unit,
    modifier: Modifier,
  ) {
    val scheme = EditorColorsManager.getInstance().globalScheme
    // Only code blocks are expected here; any other block type makes this cast throw.
    val codeBlock = block as MarkdownBlock.CodeBlock
    val content = codeBlock.content

    // The highlighter is kept across recompositions, and the flow starts from the unstyled
    // content, so the first frames show plain text with no added or removed lines until
    // highlighting emits.
    val highlighter = remember { DiffCodeHighlighter() }
    val stateFlow = highlighter.highlight(content, DIFF_MIMETYPE)
    val diffState = stateFlow.collectAsState(initial = AnnotatedString(content))

    val highlightedDiff by remember(diffState) { derivedStateOf { diffState.value } }

    // Memoize style definitions
    val mixedLineRemoved =
      remember(highlightedDiff) {
        // With no attributes for the key, an empty TextAttributes gives an unspecified background,
        // which the filters below then compare against.
        TextAttributesKey.find("DIFF_DELETED")
          .let { scheme.getAttributes(it) ?: TextAttributes() }
          .run { SpanStyle(background = backgroundColor.toComposeColorOrUnspecified()) }
      }

    val mixedLineAdded =
      remember(highlightedDiff) {
        TextAttributesKey.find("DIFF_INSERTED")
          .let { scheme.getAttributes(it) ?: TextAttributes() }
          .run { SpanStyle(background = backgroundColor.toComposeColorOrUnspecified()) }
      }

    // Memoize removed and added line ranges
    val removedLines =
      remember(highlightedDiff) {
        // Only a span's start offset is used, so each span marks one line; several spans starting
        // on one line give duplicate indices, which just paint the same band twice.
        highlightedDiff.spanStyles
          .filter { it.item.background == mixedLineRemoved.background }
          .mapNotNull { getLineByOffset(highlightedDiff.text, it.start) }
      }

    val addedLines =
      remember(highlightedDiff) {
        highlightedDiff.spanStyles
          .filter { it.item.background == mixedLineAdded.background }
          .mapNotNull { getLineByOffset(highlightedDiff.text, it.start) }
      }

    val hiddenLines =
      remember(highlightedDiff) {
        // Indices are counted on the highlighted text, whose line count matches the displayed text
        // because the marker is removed but its line is kept.
        highlightedDiff.lines().mapIndexedNotNull { index, str ->
          if (str == "\u22ee Hidden Lines") {
            index
          } else {
            null
          }
        }
      }

    val codeBlockStyle = styling.code.fenced

    // Mutable state for plus-minus lines rectangles
    var plusMinusLinesRects by remember { mutableStateOf<List<Pair<Rect, Color>>>(emptyList()) }
    var plusMinusLinesSquigglyRects by remember { mutableStateOf<List<Rect>>(emptyList()) }

    // Pre-compute the text without hidden lines markers
    val unstyledText =
      remember(highlightedDiff) { AnnotatedString(highlightedDiff.text.replace("\u22ee Hidden Lines", "")) }

    Column(
      modifier =
        Modifier.background(codeBlockStyle.background, codeBlockStyle.shape)
          .padding(codeBlockStyle.padding)
          .then(if (codeBlockStyle.fillWidth) Modifier.fillMaxWidth() else Modifier)
          .drawBehind {
            // Added bands are drawn before removed ones, so a line in both lists shows the removed
            // color.
            plusMinusLinesRects.forEach { (rect, color) ->
              drawRect(color = color, topLeft = rect.topLeft, size = rect.size)
            }
            // Hidden lines are marked with a zigzag line across the middle of the line
            plusMinusLinesSquigglyRects.forEach { rect ->
              val amplitude = rect.height / 4
              // Each segment moves half a line height to the right and a quarter above or below
              // center; for a 16px line, amplitude is 4 and step is 8, and the last x is clamped
              // to the right edge.
              val step = amplitude * 2
              // A zero-height rectangle gives a zero step, which would stop x from advancing and
              // never end the loop.
              if (step > 0f) {
                val centerY = rect.center.y
                val path = Path()
                var x = rect.left
                var up = true
                path.moveTo(x, centerY)
                while (x < rect.right) {
                  x = (x + step).coerceAtMost(rect.right)
                  path.lineTo(x, if (up) centerY - amplitude else centerY + amplitude)
                  up = !up
                }
                drawPath(path, color = Color.Gray, style = Stroke(width = 1.dp.toPx()))
              }
            }
          }
    ) {

      // Text is shown without spans and with soft wrap off, so each source line is exactly one
      // layout line and line indices map directly to getLineTop and getLineBottom.
      Text(
        text = AnnotatedString(unstyledText.text),
        modifier =
          Modifier.focusProperties { canFocus = false }
            .pointerHoverIcon(PointerIcon.Default, true)
            .let { baseModifier ->
              minimumWidthProvider?.let {
                val layoutDirection = LocalLayoutDirection.current
                val horizontalPadding =
                  codeBlockStyle.padding.calculateLeftPadding(layoutDirection) +
                    codeBlockStyle.padding.calculateRightPadding(layoutDirection)
                // The provider's width is reduced by the horizontal padding so the padded Column
                // reaches it; a 400dp provider with 8dp padding per side gives a minimum of 384dp.
                baseModifier.widthIn(
                  min = (it() - horizontalPadding),
                  max = Dp.Unspecified,
                )
              } ?: baseModifier
            },
        softWrap = false,
        onTextLayout = { layoutResult ->
          val width = layoutResult.size.width.toFloat()
          plusMinusLinesRects =
            addedLines
              .filter { it < layoutResult.lineCount }
              .map {
                // Indices at or past lineCount are dropped by the filters, and each band spans the
                // full laid-out text width.
                Rect(0f, layoutResult.getLineTop(it), width, layoutResult.getLineBottom(it)) to
                  mixedLineAdded.background
              } +
              removedLines
                .filter { it < layoutResult.lineCount }
                .map {
                  Rect(0f, layoutResult.getLineTop(it), width, layoutResult.getLineBottom(it)) to
                    mixedLineRemoved.background
                }
          plusMinusLinesSquigglyRects =
            hiddenLines
              .filter { it < layoutResult.lineCount }
              .map { Rect(0f, layoutResult.getLineTop(it), width, layoutResult.getLineBottom(it)) }
        },
        style = JewelTheme.editorTextStyle,
      )
    }
  }

  private fun getLineByOffset(diffString: String, offset: Int): Int? {
    var currentOffset = 0
    diffString.lines().withIndex().forEach {
      val lineEnd = currentOffset + it.value.length + 1 // +1 for newline character
      if (offset in currentOffset..<lineEnd) {
        return it.index
      }
      currentOffset = lineEnd
    }
    return null
  }
}
