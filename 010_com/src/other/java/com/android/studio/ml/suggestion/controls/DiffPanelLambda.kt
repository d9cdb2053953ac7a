/*
 * Renders a single row of code snippets for the inline replacement suggestion, tinting each
 * snippet's background by its diff style. invoke reads the editor's text style and line height,
 * then picks the old and new attribute keys depending on whether the view model reports the
 * control as active. It then lays out one box per snippet from left to right.
 */
package com.android.studio.ml.suggestion.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp

import com.android.studio.ml.suggestion.controls.viewmodel.CodeDisplaySnippet
import com.android.studio.ml.suggestion.controls.viewmodel.DiffStyle
import com.intellij.openapi.editor.Editor

import org.jetbrains.jewel.bridge.theme.retrieveEditorTextStyle
import org.jetbrains.jewel.bridge.toComposeColor
import org.jetbrains.jewel.ui.component.Text

/**
 * Compose content of the diff panel, one box per code snippet.
 */
internal class DiffPanelLambda(
    private val editor: Editor,
    private val viewModel: InlineReplacementSuggestionControl.ViewModel,
    private val snippets: List<CodeDisplaySnippet>,
) {

    @Composable
    fun invoke() {
        // remember keeps the italic copy across recompositions, so the editor style is retrieved
        // only when this composable first enters composition.
        val textStyle = remember { retrieveEditorTextStyle().copy(fontStyle = FontStyle.Italic) }
        val lineHeight = editor.lineHeight.dp

        // The delegate reads the view model's state, so a change to isActiveControl recomposes the
        // row with the other pair of keys.
        var isActive by remember { viewModel.isActiveControl }

        // Pick the attribute keys based on whether the control is active
        val oldTextKey =
            if (isActive) {
                InlineReplacementSuggestionControl.oldTextAttributesKey
            } else {
                InlineReplacementSuggestionControl.oldTextLineAttributesKey
            }
        val newTextKey =
            if (isActive) {
                InlineReplacementSuggestionControl.newTextAttributesKey
            } else {
                InlineReplacementSuggestionControl.newTextLineAttributesKey
            }

        // The row height is the editor's line height, so the suggestion lines up with one editor
        // line.
        Row(
            modifier = Modifier.height(lineHeight),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            snippets.forEach { snippet ->
                val textAttributesKey =
                    when (snippet.diffStyle) {
                        // With no key, the background falls back to transparent below.
                        DiffStyle.None -> null
                        DiffStyle.Original -> oldTextKey
                        DiffStyle.New -> newTextKey
                    }
                // A null anywhere in the chain, whether the key, its default attributes or their
                // background, yields a transparent background.
                val backgroundColor =
                    textAttributesKey
                        ?.defaultAttributes
                        ?.backgroundColor
                        ?.toComposeColor() ?: Color.Transparent

                // A snippet's own foreground wins; otherwise the editor scheme's default
                // foreground is used.
                val textColor =
                    (snippet.textAttributes?.foregroundColor
                        ?: editor.colorsScheme.defaultForeground)

                // fillMaxHeight lets the background span the full row height even when the text is
                // shorter, and CenterStart centres the text vertically.
                Box(
                    modifier = Modifier.background(backgroundColor).fillMaxHeight()
                ) {
                    Text(
                        text = snippet.text,
                        modifier = Modifier.align(Alignment.CenterStart),
                        color = textColor.toComposeColor(),
                        style = textStyle,
                    )
                }
            }
        }
    }
}
