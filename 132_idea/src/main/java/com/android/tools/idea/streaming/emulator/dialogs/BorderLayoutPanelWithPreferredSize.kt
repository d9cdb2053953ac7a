package com.android.tools.idea.streaming.emulator.dialogs

import com.intellij.ui.scale.JBUIScale
import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.JPanel

/** A border-layout panel that asks for [width] x [height] (scaled), and at least [minHeight] when given. */
internal class BorderLayoutPanelWithPreferredSize(
  private val width: Int,
  private val height: Int,
  private val minHeight: Int? = null,
) : JPanel(BorderLayout()) {
  override fun getPreferredSize() = Dimension(JBUIScale.scale(width), JBUIScale.scale(height))

  override fun getMinimumSize(): Dimension =
    minHeight?.let { Dimension(super.getMinimumSize().width, JBUIScale.scale(it)) } ?: super.getMinimumSize()
}
