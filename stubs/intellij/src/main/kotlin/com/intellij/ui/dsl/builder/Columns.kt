// Stand-in for the IntelliJ Platform's columns of com.intellij.ui.dsl.builder for text fields.
package com.intellij.ui.dsl.builder

import javax.swing.JTextField

/** The text field's width in characters. */
fun <T : JTextField> Cell<T>.columns(columns: Int): Cell<T> = apply { component.columns = columns }
