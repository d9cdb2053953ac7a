// Stand-in for the IntelliJ Platform's com.intellij.ide.AppLifecycleListener: told when the IDE's frame is up.
package com.intellij.ide

interface AppLifecycleListener {
  fun appFrameCreated(commandLineArgs: MutableList<String>) {}
}
