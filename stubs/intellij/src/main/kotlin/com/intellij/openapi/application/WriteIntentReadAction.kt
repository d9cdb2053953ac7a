// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.WriteIntentReadAction: runs an action that may
// start a write action (this host has no lock to take).
package com.intellij.openapi.application

object WriteIntentReadAction {
  @JvmStatic
  fun run(action: Runnable) = action.run()
}
