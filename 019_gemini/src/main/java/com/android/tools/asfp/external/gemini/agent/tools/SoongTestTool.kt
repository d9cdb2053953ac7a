/*
 * Registers the soong_test tool with the agent framework. createHandler wraps each call's context
 * and parsed arguments in a SoongTestHandler, while serializationId and payloadSerializer tie the
 * call's record to SoongTestPayload.
 */
package com.android.tools.asfp.external.gemini.agent.tools

import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import kotlinx.serialization.KSerializer

/**
 * Tool that allows the agent to run a given `atest` test specified by the given target. The handler
 * executes the command.
 */
@ToolDescription(
  summary = "Tests the given target by executing `atest`",
  description =
    "Executes `atest` on the given target with the provided args. " +
      "Host-side tests are likely to be Robolectric or Ravenwood; " +
      "otherwise, they're probably device-side.",
  examples =
    [
      """soong_test("DeviceSideTest", ["-v", "-w"], true)""",
      """soong_test("HostSideTest:ClassName", [], false)""",
      """soong_test("SoongTestModule:ClassName#methodName", [], true)""",
      """soong_test("ClassName", [], true)""",
      """soong_test("ClassName#methodName", [], true)""",
    ],
)
class SoongTestTool : Tool<SoongTestArgs> {

  /**
   * Reads the companion constant, so callers can use the tool name without an instance.
   */
  override val name = NAME

  override fun createHandler(context: ToolContext, args: SoongTestArgs): ToolHandler {
    // Builds a new handler per call, so the tool itself keeps no per-call state.
    return SoongTestHandler(context, args)
  }

  override val serializationId: String = "SoongTestPayload_SoongTestTool_v1"

  override val payloadSerializer: KSerializer<out ToolCallPayload<SoongTestArgs>>
    get() {
      // Returns the generated SoongTestPayload serializer, whose SoongTestArgs type matches this
      // tool's.
      return SoongTestPayload.serializer()
    }

  companion object {
    const val NAME = "soong_test"
  }
}
