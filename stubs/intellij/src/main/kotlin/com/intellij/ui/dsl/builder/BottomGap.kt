// Stand-in for the IntelliJ Platform's com.intellij.ui.dsl.builder.BottomGap: space below a row.
package com.intellij.ui.dsl.builder

enum class BottomGap(internal val pixels: Int) { NONE(0), SMALL(6), MEDIUM(12) }
