/*
 * Serializable replace-text arguments: file path, literal text to find, replacement.
 */
package com.google.aiplugin.agents.tools.write

import kotlinx.serialization.Serializable

@Serializable
data class ReplaceTextArgs(
  val absolutePath: String,
  val oldText: String,
  val newText: String,
)
