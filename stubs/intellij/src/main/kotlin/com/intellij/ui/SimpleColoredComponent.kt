// Stand-in for the IntelliJ Platform's com.intellij.ui.SimpleColoredComponent: an icon and text fragments, each in its
// own style.
package com.intellij.ui

import javax.swing.JLabel

open class SimpleColoredComponent : JLabel() {
  private val fragments = StringBuilder()

  fun clear() {
    fragments.setLength(0)
    text = ""
    icon = null
  }

  fun append(fragment: String, attributes: SimpleTextAttributes = SimpleTextAttributes.REGULAR_ATTRIBUTES) {
    fragments.append(fragment)
    text = fragments.toString()
    font = font.deriveFont(attributes.fontStyle)
    attributes.fgColor?.let { foreground = it }
  }

  override fun toString() = fragments.toString()
}
