// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.ApplicationActivationListener: told when the
// IDE's window becomes the active one again (the host publishes it when its window gains focus).
package com.intellij.openapi.application

import com.intellij.openapi.wm.IdeFrame
import com.intellij.util.messages.Topic

interface ApplicationActivationListener {
  fun applicationActivated(ideFrame: IdeFrame) {}

  fun applicationDeactivated(ideFrame: IdeFrame) {}

  companion object {
    @JvmField val TOPIC: Topic<ApplicationActivationListener> = Topic.create("application activation", ApplicationActivationListener::class.java)
  }
}
