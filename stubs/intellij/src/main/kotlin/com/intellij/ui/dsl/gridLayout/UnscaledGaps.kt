// Stand-in for the IntelliJ Platform's com.intellij.ui.dsl.gridLayout.UnscaledGaps: space around a cell, in unscaled pixels.
package com.intellij.ui.dsl.gridLayout

data class UnscaledGaps(val top: Int = 0, val left: Int = 0, val bottom: Int = 0, val right: Int = 0)
