// Stand-in for the host's com.android.tools.rendering.RenderLogger: the problems one render logged.
package com.android.tools.rendering

class RenderLogger(private val messages: List<RenderProblem> = emptyList()) {
  fun hasErrors(): Boolean = messages.any { it.getSeverity() == ProblemSeverity.ERROR }

  fun getMessages(): List<RenderProblem> = messages
}
