/*
 * Renders an inline replacement suggestion as a single Compose row, one editor line high, showing
 * the removed text followed by the inserted text, each on its own background color. The class is
 * itself a composable lambda, so a host can invoke it directly as content. It reads the view
 * model's active-control flag to pick between two pairs of attribute keys, and uses only their
 * default background colors.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp

import com.intellij.openapi.editor.Editor

import org.jetbrains.jewel.bridge.theme.retrieveEditorTextStyle
import org.jetbrains.jewel.bridge.toComposeColor
import org.jetbrains.jewel.ui.component.Text

internal class InlineReplacementDiffPanel(
  private val editor: Editor,
  private val viewModel: InlineReplacementSuggestionControl.ViewModel,
  private val oldText: String,
  private val newText: String,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // With no keys, remember computes the italic editor style once and reuses it across
    // recompositions.
    val style = remember { retrieveEditorTextStyle().copy(fontStyle = FontStyle.Italic) }
    val lineHeight = editor.lineHeight.dp

    // Reading the flag through a delegate makes the panel recompose, and so switch colors,
    // whenever the view model changes it.
    val isActiveControl by remember { viewModel.isActiveControl }

    // The active control highlights the changed text; otherwise the line-level attributes are used.
    val oldTextAttr =
      when {
        isActiveControl -> InlineReplacementSuggestionControl.oldTextAttributesKey
        else -> InlineReplacementSuggestionControl.oldTextLineAttributesKey
      }

    val newTextAttr =
      when {
        isActiveControl -> InlineReplacementSuggestionControl.newTextAttributesKey
        else -> InlineReplacementSuggestionControl.newTextLineAttributesKey
      }
    Row(
      Modifier.height(lineHeight),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top,
    ) {
      // An empty side is skipped entirely, so a pure insertion shows only the new-text box and a
      // pure deletion only the old-text box.
      if (oldText.isNotEmpty()) {
        Box(
          modifier =
            Modifier.background(oldTextAttr.defaultAttributes.backgroundColor.toComposeColor()).fillMaxHeight(),
          contentAlignment = Alignment.TopStart,
        ) {
          Text(oldText, modifier = Modifier.align(Alignment.CenterStart), style = style)
        }
      }

      if (newText.isNotEmpty()) {
        Box(
          modifier =
            Modifier.background(newTextAttr.defaultAttributes.backgroundColor.toComposeColor()).fillMaxHeight(),
          contentAlignment = Alignment.TopStart,
        ) {
          Text(newText, modifier = Modifier.align(Alignment.CenterStart), style = style)
        }
      }
    }
  }
}
