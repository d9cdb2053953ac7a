package com.android.studio.ml.suggestion.controls

import java.awt.Dimension
import javax.swing.JPanel

/** A panel of fixed [height] whose width is asked of [widthSupplier] each time it is laid out (its own when null). */
internal class DynamicWidthComposePanel(private val height: Int, private val widthSupplier: () -> Int?) : JPanel() {
  init {
    isOpaque = false
  }

  override fun getPreferredSize() = Dimension(widthSupplier() ?: super.getPreferredSize().width, height)
}
