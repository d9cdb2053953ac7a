package com.android.altlang.dap.core.client

/** One protocol message as it went over the wire: its [json] text, [direction] and time. */
data class DapWireMessage(
  val direction: DapWireDirection,
  val json: String,
  val timestampMillis: Long = System.currentTimeMillis(),
)
