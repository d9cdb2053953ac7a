package com.android.altlang.dap.targets

/** An identified target, with how sure the provider is (ordered: POSSIBLE < LIKELY < EXACT). */
data class DapTargetMatch(val selection: DapTargetSelection, val confidence: Confidence) {
  enum class Confidence { POSSIBLE, LIKELY, EXACT }
}
