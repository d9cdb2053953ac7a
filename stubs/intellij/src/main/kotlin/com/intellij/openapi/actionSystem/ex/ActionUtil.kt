// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.ex.ActionUtil: runs an action the way a click does.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

object ActionUtil {
  @JvmStatic
  fun performActionDumbAwareWithCallbacks(action: AnAction, event: AnActionEvent) = invokeAction(action, event, null)

  /** Updates [action] with [event]; if it stays enabled, performs it. [onDone] runs afterwards either way. */
  @JvmStatic
  fun invokeAction(action: AnAction, event: AnActionEvent, onDone: Runnable?) {
    try {
      action.update(event)
      if (event.presentation.isEnabled) action.actionPerformed(event)
    } finally {
      onDone?.run()
    }
  }
}
