// Stand-in for the IntelliJ Platform's com.intellij.ui.AnActionButtonRunnable: what a ToolbarDecorator button does.
package com.intellij.ui

fun interface AnActionButtonRunnable {
  fun run(button: AnActionButton)
}
