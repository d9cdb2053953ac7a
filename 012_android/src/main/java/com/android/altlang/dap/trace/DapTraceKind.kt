package com.android.altlang.dap.trace

/** Broad classification of a trace entry. */
enum class DapTraceKind(val symbol: String) {
  /** Synthetic session-lifecycle row recorded via [DapTraceModel.recordSession]. */
  SESSION("⚙"),
  /** A client→adapter request. */
  REQUEST("→"),
  /** The adapter's response to one of our requests. */
  RESPONSE("←"),
  /** An adapter→client request. */
  REVERSE_REQUEST("⇄"),
  /** Our response to an adapter→client request. */
  REVERSE_RESPONSE("⇆"),
  /** An adapter→client DAP event. */
  EVENT("⚡"),
}
