// Stand-in for the IntelliJ Platform's com.intellij.build.BuildProgressListener: receives the events of builds.
package com.intellij.build

import com.intellij.build.events.BuildEvent

fun interface BuildProgressListener {
  fun onEvent(buildId: Any, event: BuildEvent)
}
