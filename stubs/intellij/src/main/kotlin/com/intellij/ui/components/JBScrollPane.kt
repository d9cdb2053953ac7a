// Stand-in for the IntelliJ Platform's com.intellij.ui.components.JBScrollPane: a Swing scroll pane.
package com.intellij.ui.components

import java.awt.Component
import javax.swing.JScrollPane

open class JBScrollPane(view: Component) : JScrollPane(view)
