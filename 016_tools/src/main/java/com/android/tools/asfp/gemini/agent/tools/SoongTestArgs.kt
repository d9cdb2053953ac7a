/*
 * Serializable arguments for the test tool: one target, extra `atest` arguments passed through as
 * a list, and a flag choosing device over host execution.
 */
package com.android.tools.asfp.gemini.agent.tools

import com.google.aiplugin.agents.tools.ToolArgument

import kotlinx.serialization.Serializable

@Serializable
data class SoongTestArgs(
    @ToolArgument(description = "Name of the target to test.") val target: String,
    @ToolArgument(description = "Arguments for `atest` command.") val args: List<String>,
    @ToolArgument(description = "Whether or not to run the test on device (as opposed to host).")
    val isDeviceTest: Boolean,
) : SoongTaskArgs
