/*
 * Serializable arguments for a Soong test run through atest. They are encoded under the serial
 * name SoongTestArgs and typed as SoongTaskArgs, so SoongTaskHandler accepts them.
 */
package com.android.tools.asfp.external.gemini.agent.tools

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("SoongTestArgs")
data class SoongTestArgs(
  @param:ToolArgument(description = "Name of the target to test.")
  val target: String,
  @param:ToolArgument(description = "Arguments for `atest` command.")
  val args: List<String>,
  @param:ToolArgument(description = "Whether or not to run the test on device (as opposed to host).")
  val isDeviceTest: Boolean
) : SoongTaskArgs
