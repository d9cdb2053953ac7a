// Stand-in for the IntelliJ Platform's com.intellij.ui.dsl.builder.DslComponentProperty: client property keys the UI DSL reads.
package com.intellij.ui.dsl.builder

object DslComponentProperty {
  /** The part of a component's size that is drawn empty (an UnscaledGaps). */
  const val VISUAL_PADDINGS: String = "dsl.visualPaddings"
}
