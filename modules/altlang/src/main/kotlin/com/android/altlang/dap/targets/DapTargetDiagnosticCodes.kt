package com.android.altlang.dap.targets

/** Codes of the diagnostics a resolved target carries. */
object DapTargetDiagnosticCodes {
  /** No symbol directories or files were found for the target. */
  const val MISSING_SYMBOLS = "symbols.missing"

  fun isMissingSymbolsCode(code: String): Boolean = code == MISSING_SYMBOLS
}
