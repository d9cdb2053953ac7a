// Stand-in for the IntelliJ Platform's com.intellij.build.events.impl.OutputBuildEventImpl: text a build printed.
package com.intellij.build.events.impl

import com.intellij.build.events.BuildEvent

class OutputBuildEventImpl(override val parentId: Any?, override val message: String, val isStdOut: Boolean) : BuildEvent {
  override val id: Any = Any()
  override val eventTime: Long = System.currentTimeMillis()
}
