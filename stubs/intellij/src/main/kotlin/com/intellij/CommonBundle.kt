// Stand-in for the IntelliJ Platform's com.intellij.CommonBundle: the common button and dialog titles.
package com.intellij

object CommonBundle {
  @JvmStatic fun getErrorTitle(): String = "Error"
  @JvmStatic fun getOkButtonText(): String = "OK"
  @JvmStatic fun getCancelButtonText(): String = "Cancel"
  @JvmStatic fun getContinueButtonText(): String = "Continue"
}
