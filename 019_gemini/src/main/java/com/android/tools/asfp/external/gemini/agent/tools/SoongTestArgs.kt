package com.android.tools.asfp.external.gemini.agent.tools

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Soong test task arguments passed in by Gemini. */
@Serializable
@SerialName("SoongTestArgs")
data class SoongTestArgs(
  @ToolArgument(description = "Name of the target to test.") val target: String,
  @ToolArgument(description = "Arguments for `atest` command.") val args: List<String>,
  @ToolArgument(description = "Whether or not to run the test on device (as opposed to host).")
  val isDeviceTest: Boolean,
) : SoongTaskArgs
