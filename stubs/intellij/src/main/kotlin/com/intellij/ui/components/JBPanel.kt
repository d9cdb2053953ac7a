// Stand-in for the IntelliJ Platform's com.intellij.ui.components.JBPanel: a Swing panel.
package com.intellij.ui.components

import java.awt.LayoutManager
import javax.swing.JPanel

open class JBPanel<T : JPanel>(layout: LayoutManager?) : JPanel(layout) {
  /** A panel laying its children out in a row, as Swing's own panel does. */
  constructor() : this(java.awt.FlowLayout())
}
