// Stand-in for the IntelliJ Platform's com.intellij.build.events.impl.OutputBuildEventImpl: text a build printed.
package com.intellij.build.events.impl

import com.intellij.build.events.OutputBuildEvent

class OutputBuildEventImpl(override val parentId: Any?, override val message: String, override val isStdOut: Boolean) : OutputBuildEvent {
  override val id: Any = Any()
  override val eventTime: Long = System.currentTimeMillis()
}
