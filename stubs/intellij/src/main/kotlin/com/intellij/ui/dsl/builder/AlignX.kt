// Stand-in for the IntelliJ Platform's com.intellij.ui.dsl.builder.AlignX: how a cell sits across its row.
package com.intellij.ui.dsl.builder

sealed class AlignX : Align {
  /** Sits at the row's left end, at its own width. */
  object LEFT : AlignX()

  /** Takes the row's free width and sits at its right end. */
  object RIGHT : AlignX()

  /** Sits in the middle of the row's free width. */
  object CENTER : AlignX()

  /** Takes the row's free width. */
  object FILL : AlignX()
}
