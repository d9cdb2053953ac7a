package com.android.tools.asfp.ninja

/** Key identifying a command template by its raw compiler command and C flags. */
internal data class CommandTemplateKey(
  val ccCmdRaw: String,
  val cFlagsRaw: String,
)
