/*
 * Registers the Soong build as an agent tool: the annotations give the model a summary, usage
 * instructions and an example call, and each call gets a new SoongBuildToolHandler built from the
 * tool context and decoded arguments. The serialization id and payload serializer link stored call
 * payloads to SoongBuildPayload.
 */
package com.android.tools.asfp.external.gemini.agent.tools

import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import kotlinx.serialization.KSerializer

@ToolDescription(
    summary = "Builds the given list of targets using Soong",
    description = "Use this tool to build Soong targets in the current project.",
    instructions =
        """Eligible targets for the Soong build system can be found in Android.bp files and are identified through their "name" fields.""",
    examples = ["""soong_build(targets = ["name1", "name2"])"""],
)
@ToolResult(description = "Result of the Soong build task, with error logs for failed builds.")
class SoongBuildTool : Tool<SoongBuildArgs> {
  companion object {
    /**
     * A constant so the tool name can be used without an instance; it matches the name in the
     * annotation's example call.
     */
    const val NAME = "soong_build"
  }

  override val name: String = NAME

  override fun createHandler(context: ToolContext, args: SoongBuildArgs): ToolHandler =
    SoongBuildToolHandler(context, args)

  /**
   * Fixed identifier for this tool's payload format, used alongside the serializer below.
   */
  override val serializationId: String
    get() = "SoongBuildPayload_SoongBuildTool_v1"

  override val payloadSerializer: KSerializer<out ToolCallPayload<SoongBuildArgs>>
    get() = SoongBuildPayload.serializer()
}
