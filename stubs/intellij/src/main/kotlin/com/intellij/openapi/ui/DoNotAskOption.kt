// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.DoNotAskOption: the "don't ask again" check box of a
// question box, told the user's choice.
package com.intellij.openapi.ui

interface DoNotAskOption {
  /** Told whether the box was ticked and which answer ([Messages.YES], [Messages.NO]) closed the question. */
  fun rememberChoice(isSelected: Boolean, exitCode: Int)

  fun getDoNotShowMessage(): String

  abstract class Adapter : DoNotAskOption {
    override fun getDoNotShowMessage(): String = "Don't ask again"
  }
}
