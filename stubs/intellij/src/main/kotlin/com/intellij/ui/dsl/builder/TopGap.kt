// Stand-in for the IntelliJ Platform's com.intellij.ui.dsl.builder.TopGap: space above a row.
package com.intellij.ui.dsl.builder

enum class TopGap(internal val pixels: Int) { NONE(0), SMALL(6), MEDIUM(12) }
