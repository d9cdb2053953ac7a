/*
 * Serializable arguments for the URL reader: one URL string, not validated here.
 */
package com.google.aiplugin.agents.tools.read

import kotlinx.serialization.Serializable

@Serializable
data class ReadUrlArgs(
  val url: String,
)
