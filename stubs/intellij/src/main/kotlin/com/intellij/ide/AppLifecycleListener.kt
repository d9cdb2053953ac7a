// Stand-in for the IntelliJ Platform's com.intellij.ide.AppLifecycleListener: told when the IDE's frame is up.
package com.intellij.ide

import com.intellij.util.messages.Topic

interface AppLifecycleListener {
  fun appFrameCreated(commandLineArgs: MutableList<String>) {}

  companion object {
    @JvmField val TOPIC: Topic<AppLifecycleListener> = Topic(AppLifecycleListener::class.java)
  }
}
