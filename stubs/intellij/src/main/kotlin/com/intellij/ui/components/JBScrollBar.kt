// Stand-in for the IntelliJ Platform's com.intellij.ui.components.JBScrollBar: a plain Swing scroll bar.
package com.intellij.ui.components

import java.awt.Adjustable
import javax.swing.JScrollBar

open class JBScrollBar(orientation: Int = Adjustable.VERTICAL) : JScrollBar(orientation)
