// Stand-in for the IntelliJ Platform's com.intellij.ui.components.JBTabbedPane: a Swing tabbed pane.
package com.intellij.ui.components

import java.awt.Insets
import javax.swing.JTabbedPane

open class JBTabbedPane : JTabbedPane() {
  /** The space around tab contents; this host leaves it to the look and feel. */
  @set:JvmName("setTabComponentInsetsValue")
  var tabComponentInsets: Insets? = null

  fun setTabComponentInsets(insets: Insets?) {
    tabComponentInsets = insets
  }
}
