package com.android.altlang.dap.core.adapter

/**
 * A problem found while preparing a debug session: ERROR stops the launch, WARNING is shown; [suggestion] says what to do,
 * [learnMoreUrl] where to read more.
 */
data class DapDiagnostic(
  val severity: Severity,
  val code: String,
  val message: String,
  val suggestion: String? = null,
  val learnMoreUrl: String? = null,
) {
  enum class Severity { ERROR, WARNING }

  /** The message as shown to the user, followed by the suggestion when there is one. */
  fun render(): String = if (suggestion == null) message else "$message $suggestion"
}
