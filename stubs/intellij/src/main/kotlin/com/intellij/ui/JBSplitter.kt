// Stand-in for the IntelliJ Platform's com.intellij.ui.JBSplitter: two components side by side (or one above the
// other), [proportion] of the space to the first.
package com.intellij.ui

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JSplitPane

open class JBSplitter(vertical: Boolean = false, proportion: Float = 0.5f) : JPanel(BorderLayout()) {
  private val split = JSplitPane(if (vertical) JSplitPane.VERTICAL_SPLIT else JSplitPane.HORIZONTAL_SPLIT).apply {
    resizeWeight = proportion.toDouble()
  }

  var firstComponent: JComponent? = null
    set(value) { field = value; split.leftComponent = value }

  @JvmName("putFirstComponent") fun setFirstComponent(component: JComponent?) { firstComponent = component }

  @JvmName("putSecondComponent") fun setSecondComponent(component: JComponent?) { secondComponent = component }

  var secondComponent: JComponent? = null
    set(value) { field = value; split.rightComponent = value }

  init {
    add(split, BorderLayout.CENTER)
  }
}
