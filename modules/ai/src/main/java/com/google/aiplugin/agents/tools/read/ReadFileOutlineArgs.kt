package com.google.aiplugin.agents.tools.read

import com.google.aiplugin.agents.tools.ToolArgument
import kotlinx.serialization.Serializable

/** The arguments of a view_file_outline call. */
@Serializable
data class ReadFileOutlineArgs(
  @ToolArgument("The absolute path of the file") val absolutePath: String,
  @ToolArgument("The index of the first outline item to show (0 also shows the file's content)") val offset: Int = 0,
)
