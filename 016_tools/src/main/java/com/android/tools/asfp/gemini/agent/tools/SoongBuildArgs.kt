/*
 * Serializable argument holder for the build tool, carrying the Soong target names to build.
 */
package com.android.tools.asfp.gemini.agent.tools

import com.google.aiplugin.agents.tools.ToolArgument

import kotlinx.serialization.Serializable

@Serializable
data class SoongBuildArgs(
    @ToolArgument(description = "List of targets to build") val targets: List<String>,
) : SoongTaskArgs
