// Stand-in for the IntelliJ Platform's com.intellij.ui.dsl.builder.Align: how a cell fills its place.
package com.intellij.ui.dsl.builder

interface Align {
  companion object {
    /** Fills the place in both directions (in a resizableRow, also the row's height). */
    @JvmField
    val FILL: Align = object : Align {
      override fun toString() = "Align.FILL"
    }
  }
}
