package com.android.altlang.dap.core.adapter

/** A problem found while preparing a debug session: ERROR stops the launch, WARNING is shown; [suggestion] says what to do. */
data class DapDiagnostic(val severity: Severity, val code: String, val message: String, val suggestion: String? = null) {
  enum class Severity { ERROR, WARNING, INFO }
}
