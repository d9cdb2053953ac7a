// Stand-in for the IntelliJ Platform's com.intellij.ui.AnActionButtonUpdater: whether a ToolbarDecorator button is enabled.
package com.intellij.ui

import com.intellij.openapi.actionSystem.AnActionEvent

fun interface AnActionButtonUpdater {
  fun isEnabled(e: AnActionEvent): Boolean
}
