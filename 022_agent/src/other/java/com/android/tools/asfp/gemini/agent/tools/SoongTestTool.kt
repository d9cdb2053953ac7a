/*
 * Describes an atest-based Soong test tool to the agent framework. Its description gives the model
 * example target forms, from a bare module or class name to a Module:Class#method filter. The
 * class supplies the name and progress texts and creates a new SoongTestHandler for each call.
 * Unlike the build tool, it declares no ToolResult annotation.
 */
package com.android.tools.asfp.gemini.agent.tools

import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription

/** Tool that tests the given target. */
@ToolDescription(
    summary = "Tests the given target by executing `atest`",
    description =
        "Executes `atest` on the given target with the provided args. Host-side tests are likely to be Robolectric or Ravenwood; otherwise, they're probably device-side.",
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
    companion object {
        /**
         * Must match the function name used in every description example, soong_test.
         */
        const val NAME = "soong_test"
    }

    override val name: String = NAME

    override fun getRunningDisplayText(args: SoongTestArgs): String {
        // Only args.target is shown here; the extra atest arguments and the flag in the examples
        // are left out.
        return "Executing Soong test: ${args.target}"
    }

    override fun getCompletedDisplayText(args: SoongTestArgs): String {
        return "Executed Soong test: ${args.target}"
    }

    override val statusMessage: String
        get() = "Running Soong test..."

    override fun createHandler(context: ToolContext, args: SoongTestArgs): ToolHandler {
        return SoongTestHandler(context, args)
    }
}
