// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.SimpleToolWindowPanel.
package com.intellij.openapi.ui

import java.awt.BorderLayout
import javax.swing.JPanel

/** A tool window's panel: what is added to it fills it. */
open class SimpleToolWindowPanel(vertical: Boolean, borderless: Boolean = false) : JPanel(BorderLayout())
