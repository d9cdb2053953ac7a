// Stand-in for the IDE's com.android.tools.idea.startup.Actions: puts another action under a platform action's id.
package com.android.tools.idea.startup

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction

object Actions {
  /** [newAction] takes the id [actionId] (the action registered under it before, if any, is dropped). */
  @JvmStatic fun replaceAction(actionManager: ActionManager, actionId: String, newAction: AnAction) {
    if (actionManager.getAction(actionId) != null) actionManager.unregisterAction(actionId)
    actionManager.registerAction(actionId, newAction)
  }
}
