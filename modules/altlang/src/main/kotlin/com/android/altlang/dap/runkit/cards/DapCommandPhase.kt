package com.android.altlang.dap.runkit.cards

/** A launch-template key holding a list of adapter commands run at one phase of the session. */
data class DapCommandPhase(val key: String, val title: String, val description: String) {
  val displayName: String get() = title
}
