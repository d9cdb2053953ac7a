// Stand-in for the IntelliJ Platform's text-area cell options of com.intellij.ui.dsl.builder.
package com.intellij.ui.dsl.builder

import javax.swing.JTextArea

/** The area shows [rows] lines. */
fun <T : JTextArea> Cell<T>.rows(rows: Int): Cell<T> = apply { component.rows = rows }
