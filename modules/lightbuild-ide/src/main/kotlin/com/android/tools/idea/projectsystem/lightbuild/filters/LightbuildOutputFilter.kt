package com.android.tools.idea.projectsystem.lightbuild.filters

import com.intellij.build.BuildProgressListener
import com.intellij.build.events.MessageEvent
import com.intellij.build.events.impl.MessageEventImpl
import com.intellij.build.events.impl.OutputBuildEventImpl

/**
 * Passes the daemon's output lines to the Build window: each line as output, and a line starting
 * with "error:" or "warning:" also as a message of that kind.
 */
class LightbuildOutputFilter(private val buildId: Any, private val listener: BuildProgressListener) {
  fun filter(line: String) {
    listener.onEvent(buildId, OutputBuildEventImpl(buildId, line + "\n", true))
    val kind = when {
      line.startsWith("error:") -> MessageEvent.Kind.ERROR
      line.startsWith("warning:") -> MessageEvent.Kind.WARNING
      else -> return
    }
    val message = line.substringAfter(':').trim()
    listener.onEvent(buildId, MessageEventImpl(buildId, kind, "Lightbuild", message, line))
  }
}
