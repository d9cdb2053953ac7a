/*
 * Wraps composable content in a Swing component of fixed height whose width comes from a supplier:
 * either the inner compose panel's own preferred width or a function the caller gives. A one-cell
 * GridLayout makes the inner panel fill the wrapper.
 */
package com.android.studio.ml.suggestion.controls

import androidx.compose.runtime.Composable
import androidx.compose.ui.awt.ComposePanel
import java.awt.GridLayout
import javax.swing.JComponent

internal fun createNaturalWidthComposePanel(
  height: Int,
  content: @Composable () -> Unit,
): JComponent {
  var composePanel: ComposePanel? = null

  // Capture the inner compose panel so its preferred width can serve as the width of the wrapper.
  val jewelPanel = SuggestionComposePanel(
    { composePanel = this },
    content,
  )
  // Throws if the callback has not run by the time the panel is built, because the width supplier
  // needs the captured panel.
  val notNullComposePanel = requireNotNull(composePanel)

  return DynamicWidthComposePanel(
    height = height,
    widthSupplier = { notNullComposePanel.preferredSize?.width },
  ).apply {
    layout = GridLayout(1, 1)
    add(jewelPanel)
  }
}

internal fun createDynamicWidthComposePanel(
  height: Int,
  widthSupplier: () -> Int,
  content: @Composable () -> Unit
): JComponent {
  val jewelPanel = SuggestionComposePanel(content = content)

  return DynamicWidthComposePanel(
    height = height,
    widthSupplier = widthSupplier,
  ).apply {
    layout = GridLayout(1, 1)
    add(jewelPanel)
  }
}
