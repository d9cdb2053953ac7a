/*
 * Hooks into action configuration. customize receives the action manager and removes one
 * registered action by its id string, so that id no longer resolves.
 */
package com.android.tools.altlang.attach

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.impl.ActionConfigurationCustomizer

/**
 * Customizer that removes the "AndroidConnectDebuggerAction" action.
 */
class SystemProcessDebuggerActionConfigurationCustomizer : ActionConfigurationCustomizer {
  override fun customize(actionManager: ActionManager) {
    actionManager.unregisterAction("AndroidConnectDebuggerAction")
  }
}
