// Stand-in for the host's com.android.tools.rendering.RenderProblem: one problem a render logged.
package com.android.tools.rendering

class RenderProblem(private val severity: ProblemSeverity, val message: String, private val throwable: Throwable? = null) {
  fun getSeverity(): ProblemSeverity = severity

  fun getThrowable(): Throwable? = throwable
}
