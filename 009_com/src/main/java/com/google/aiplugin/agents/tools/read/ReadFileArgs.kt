/*
 * Serializable argument type for the read_file tool, carrying one absolute file path.
 */
package com.google.aiplugin.agents.tools.read

import com.google.aiplugin.agents.tools.ToolArgument
import kotlinx.serialization.Serializable

@Serializable
data class ReadFileArgs(
  @ToolArgument(description = "The absolute path of the file to read")
  val absolutePath: String,
)
