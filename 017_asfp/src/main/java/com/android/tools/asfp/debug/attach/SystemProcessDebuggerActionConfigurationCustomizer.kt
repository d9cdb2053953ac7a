/*
 * Unregisters the "AndroidConnectDebuggerAction" action from the action manager while actions are
 * configured, so it can no longer be found or invoked by that ID.
 */
package com.android.tools.asfp.debug.attach

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.impl.ActionConfigurationCustomizer

/**
 * Customizer that unregisters the "AndroidConnectDebuggerAction" action.
 */
internal class SystemProcessDebuggerActionConfigurationCustomizer : ActionConfigurationCustomizer {
  override fun customize(actionManager: ActionManager) {
    actionManager.unregisterAction("AndroidConnectDebuggerAction")
  }
}
