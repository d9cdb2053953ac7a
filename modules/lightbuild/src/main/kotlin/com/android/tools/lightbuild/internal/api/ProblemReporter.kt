package com.android.tools.lightbuild.internal.api

/** Receives the problems found while reading, resolving and building a project. */
interface ProblemReporter {
  /** True once an ERROR or FATAL problem was reported. */
  val hasErrors: Boolean

  fun report(
    id: String,
    severity: Severity,
    message: String,
    cause: Throwable? = null,
    location: ProblemLocation? = null,
    detail1: Any? = null,
    detail2: Any? = null,
  )
}
