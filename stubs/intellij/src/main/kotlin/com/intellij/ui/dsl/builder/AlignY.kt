// Stand-in for the IntelliJ Platform's com.intellij.ui.dsl.builder.AlignY: how a cell sits in its row's height.
package com.intellij.ui.dsl.builder

sealed class AlignY : Align {
  object TOP : AlignY()

  object CENTER : AlignY()

  object BOTTOM : AlignY()

  object FILL : AlignY()
}
