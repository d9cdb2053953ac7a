/*
 * Shows a code suggestion in an editor balloon below a document offset, drawing each row of text
 * snippets with Compose. The view model holds the rows and that offset, and the base class gets
 * the distinct range markers of the chunks. show builds the panel through createPopoutComponent,
 * DiffPanel and DiffRow, then wraps it in a balloon that stays open on outside keys, clicks and
 * frame resizes. Snippet backgrounds come from two editor attribute keys, one for original text
 * and one for new text.
 */
package com.android.studio.ml.suggestion.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.controls.viewmodel.CodeDisplayRow
import com.android.studio.ml.suggestion.controls.viewmodel.DiffStyle
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Disposer
import com.intellij.ui.JBColor
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.ui.PositionTracker
import javax.swing.JComponent
import org.jetbrains.jewel.bridge.toComposeColor
import org.jetbrains.jewel.ui.component.Text

/**
 * Duplicate range markers among the chunks are dropped before reaching the base class. Nothing
 * else from the chunks is kept.
 */
class PopoutSuggestionControl(
    private val viewModel: ViewModel,
    project: Project,
    editor: Editor,
    chunks: List<AnchoredDiffChunk>,
) :
    EditorSuggestionControlBase(
        project,
        editor,
        chunks.map { it.rangeMarker }.distinct(),
    ) {

    // Always reports success once the balloon is shown.
    override fun show(): Boolean {
        val component = createPopoutComponent(viewModel, editor)

        // The pointer's distance from the balloon corner is the pixel x coordinate of the display
        // offset.
        val balloon =
            JBPopupFactory.getInstance()
                .createBalloonBuilder(component)
                .setFillColor(JBColor.background())
                .setHideOnKeyOutside(false)
                .setHideOnClickOutside(false)
                .setHideOnFrameResize(false)
                .setCornerToPointerDistance(editor.offsetToXY(viewModel.displayOffset).x)
                .createBalloon()

        // Registering the balloon under this control disposes it whenever the control is disposed.
        Disposer.register(this, balloon)
        balloon.show(BalloonPositionTracker(editor, viewModel.displayOffset), Balloon.Position.below)

        return true
    }

    // Does nothing here, and the hint flag is ignored.
    override fun activate(showAcceptShortcutHint: Boolean) {}

    // Keeps the balloon one line below the display offset.
    private class BalloonPositionTracker(private val editor: Editor, private val displayOffset: Int) :
        PositionTracker<Balloon>(editor.contentComponent) {
        /**
         * The tracker recomputes this point whenever the balloon repositions, so the balloon
         * follows the offset as the editor moves.
         */
        override fun recalculateLocation(balloon: Balloon): RelativePoint {
            val p = editor.offsetToXY(displayOffset)
            // offsetToXY gives the top of the offset's line, so adding one line height moves the
            // point below that line. With a line height of 17 and y = 34, the anchor lands at y =
            // 51.
            p.y += editor.lineHeight
            return RelativePoint(editor.contentComponent, p)
        }
    }

    // Rows are drawn top to bottom. displayOffset sets both the anchor and the pointer distance.
    data class ViewModel(val rows: List<CodeDisplayRow>, val displayOffset: Int)

    companion object {

        /**
         * Only the default background of these keys is read, in getBackgroundColor.
         */
        private val oldTextKey =
            TextAttributesKey.createTextAttributesKey("EDITOR_SUGGESTION_REPLACEMENT_OLD_TEXT")

        private val newTextKey =
            TextAttributesKey.createTextAttributesKey("EDITOR_SUGGESTION_REPLACEMENT_NEW_TEXT")

        private fun createPopoutComponent(viewModel: ViewModel, editor: Editor): JComponent {
            // The height is one editor line per row, so 3 rows at 18 px give 54, and no rows give
            // 0.
            val height = editor.lineHeight * viewModel.rows.size

            return createNaturalWidthComposePanel(height) {
                val textStyle: TextStyle = defaultTextStyle()
                // The same line height value sets each row's height in DiffRow.
                DiffPanel(viewModel, Dp(editor.lineHeight.toFloat()), textStyle, editor)
            }
        }

        @Composable
        private fun DiffPanel(
            viewModel: ViewModel,
            lineHeight: Dp,
            textStyle: TextStyle,
            editor: Editor,
        ) {
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                for (row in viewModel.rows) {
                    DiffRow(lineHeight, row, textStyle, editor)
                }
            }
        }

        @Composable
        private fun DiffRow(
            lineHeight: Dp,
            row: CodeDisplayRow,
            textStyle: TextStyle,
            editor: Editor,
        ) {
            Row(
                modifier = Modifier.height(lineHeight),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                for (snippet in row.snippets) {
                    // Falls back to the scheme's default foreground when a snippet has no
                    // attributes or they carry no foreground.
                    val textColor =
                        snippet.textAttributes?.foregroundColor ?: editor.colorsScheme.defaultForeground
                    val backgroundColor = getBackgroundColor(snippet.diffStyle)

                    Box(modifier = Modifier.background(backgroundColor)) {
                        Text(
                            snippet.text,
                            modifier = Modifier.align(Alignment.CenterStart),
                            color = textColor.toComposeColor(),
                            style = textStyle,
                        )
                    }
                }
            }
        }

        /**
         * Original maps to the old-text key and New maps to the new-text key. Any other style, or
         * a key without a background, yields transparent.
         */
        private fun getBackgroundColor(diffStyle: DiffStyle): Color {
            val textAttributes =
                when (diffStyle) {
                    DiffStyle.Original -> oldTextKey.defaultAttributes
                    DiffStyle.New -> newTextKey.defaultAttributes
                    else -> null
                }

            return textAttributes?.backgroundColor?.toComposeColor() ?: Color.Transparent
        }
    }
}
