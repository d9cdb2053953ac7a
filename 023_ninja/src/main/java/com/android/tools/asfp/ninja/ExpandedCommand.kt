package com.android.tools.asfp.ninja

/** Result of expanding a command template. */
internal data class ExpandedCommand(
  val compiler: String,
  val flags: List<String>,
)
