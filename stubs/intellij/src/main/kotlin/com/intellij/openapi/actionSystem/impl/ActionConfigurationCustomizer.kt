// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.impl.ActionConfigurationCustomizer: changes
// the registered actions once they are loaded.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.ActionManager

interface ActionConfigurationCustomizer {
  /** How the customizer runs: by default through [customize] with the action manager. */
  fun customize(): CustomizeStrategy = object : CustomizeStrategy {}

  fun customize(actionManager: ActionManager) {}

  interface CustomizeStrategy
}
