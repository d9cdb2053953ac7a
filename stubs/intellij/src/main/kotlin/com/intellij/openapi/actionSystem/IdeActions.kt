// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.IdeActions: ids of the platform's actions.
package com.intellij.openapi.actionSystem

object IdeActions {
  const val ACTION_BACK: String = "Back"
  const val ACTION_COPY: String = "\$Copy"
  const val ACTION_PASTE: String = "\$Paste"
}
