// Stand-in for the IntelliJ Platform's com.intellij.ui.dsl.builder.RightGap: space after a cell.
package com.intellij.ui.dsl.builder

enum class RightGap(val pixels: Int) { SMALL(6), COLUMNS(16) }
