package com.android.altlang.dap.core.client

/** One protocol message as it went over the wire: its [rawJson] text, [direction] and time. */
data class DapWireMessage(
  val direction: DapWireDirection,
  val rawJson: String,
  val timestampMillis: Long = System.currentTimeMillis(),
)
