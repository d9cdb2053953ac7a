package com.android.tools.lightbuild.internal.api

/** Prints each problem to standard error as `severity: [location: ]message` and keeps them. */
class DefaultProblemReporter : ProblemReporter {
  val problems = mutableListOf<Pair<Severity, String>>()

  override val hasErrors: Boolean
    get() = problems.any { it.first == Severity.ERROR || it.first == Severity.FATAL }

  override fun report(
    problemId: String,
    severity: Severity,
    message: String,
    cause: Throwable?,
    location: ProblemLocation?,
    detail1: Any?,
    detail2: Any?,
  ) {
    problems += severity to message
    System.err.println("${severity.name.lowercase()}: ${location?.let { "$it: " } ?: ""}$message")
  }
}
