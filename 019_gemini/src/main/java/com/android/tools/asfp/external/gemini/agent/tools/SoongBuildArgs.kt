/*
 * Holds the list of targets for a Soong build as serializable arguments.
 */
package com.android.tools.asfp.external.gemini.agent.tools

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The class is serialized under this fixed name, whatever its package or class name.
 */
@Serializable
@SerialName("SoongBuildArgs")
data class SoongBuildArgs(
  @ToolArgument(description = "List of targets to build") val targets: List<String>
) : SoongTaskArgs
