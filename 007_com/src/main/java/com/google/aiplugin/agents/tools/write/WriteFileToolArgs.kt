package com.google.aiplugin.agents.tools.write

import kotlinx.serialization.Serializable

/**
 * Renaming a field changes its serialized key and breaks stored calls.
 */
@Serializable
data class WriteFileToolArgs(
  val absolutePath: String,
  val text: String,
)
