// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.lookup.Lookup: a completion list shown in an editor.
package com.intellij.codeInsight.lookup

import com.intellij.openapi.editor.Editor

interface Lookup {
  val editor: Editor

  /** Whether the list has the keyboard (its selection is what Enter takes). */
  val isFocused: Boolean
}
