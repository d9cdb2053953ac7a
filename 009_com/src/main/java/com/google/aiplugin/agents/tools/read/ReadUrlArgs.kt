/*
 * Serializable tool arguments holding a single URL to read.
 */
package com.google.aiplugin.agents.tools.read

import com.google.aiplugin.agents.tools.ToolArgument
import kotlinx.serialization.Serializable

@Serializable data class ReadUrlArgs(@ToolArgument("The URL to read") val url: String)
