package com.android.altlang.dap.core.symbols

/** One step of a symbol lookup. */
sealed interface DapSymbolStep {
  /** [candidate] was looked at, for the setting [source], with [outcome] ("found", "missing"). */
  data class Probed(val source: String, val candidate: String, val outcome: String) : DapSymbolStep

  /** A lookup the adapter makes that is not repeated here, e.g. a symbol server. */
  data class External(val source: String, val description: String) : DapSymbolStep
}
