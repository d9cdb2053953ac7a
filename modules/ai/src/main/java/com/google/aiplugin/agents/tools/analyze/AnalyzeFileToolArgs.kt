package com.google.aiplugin.agents.tools.analyze

import com.google.aiplugin.agents.tools.ToolArgument
import kotlinx.serialization.Serializable

/** The arguments of an analyze_file call. */
@Serializable
data class AnalyzeFileToolArgs(@ToolArgument("The absolute path of the file to analyze") val absolutePath: String)
