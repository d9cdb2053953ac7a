// Stand-in for the IntelliJ Platform's com.intellij.util.ui.AsyncProcessIcon: a busy indicator (a plain "..." label).
package com.intellij.util.ui

import javax.swing.JLabel

open class AsyncProcessIcon(name: String) : JLabel("\u2026") {
  init {
    this.name = name
    toolTipText = name
  }
}
