// Stand-in for the IntelliJ Platform's com.intellij.ui.components.JBTextArea: Swing's text area.
package com.intellij.ui.components

import javax.swing.JTextArea

open class JBTextArea(text: String?, rows: Int, columns: Int) : JTextArea(text, rows, columns) {
  constructor() : this(null, 0, 0)

  constructor(rows: Int, columns: Int) : this(null, rows, columns)

  constructor(text: String) : this(text, 0, 0)
}
