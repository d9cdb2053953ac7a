// Stand-in for the IntelliJ Platform's com.intellij.util.ui.UIUtil: Swing helpers.
package com.intellij.util.ui

import javax.swing.SwingUtilities

object UIUtil {
  /** The text colour of a selected tree row. */
  @JvmStatic
  fun getTreeSelectionForeground(focused: Boolean): java.awt.Color =
    javax.swing.UIManager.getColor("Tree.selectionForeground") ?: java.awt.Color.WHITE

  /** Runs [runnable] now on the event dispatch thread, else later on it. */
  @JvmStatic
  fun invokeLaterIfNeeded(runnable: Runnable) {
    if (SwingUtilities.isEventDispatchThread()) runnable.run() else SwingUtilities.invokeLater(runnable)
  }
}
