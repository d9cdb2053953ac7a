/*
 * Describes a Soong build tool to the agent framework. The annotations give the model its summary,
 * instructions, an example call and a description of the result. The class supplies the tool name,
 * the progress texts and a handler factory. Each call gets a new SoongBuildToolHandler, and the
 * tool keeps no state beyond its constant name.
 */
package com.android.tools.asfp.gemini.agent.tools

import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult

/** Tool that builds the given list of targets. */
@ToolDescription(
    summary = "Builds the given list of targets using Soong",
    description = "Use this tool to build Soong targets in the current project.",
    instructions =
        "Eligible targets for the Soong build system can be found in Android.bp files and are identified through their \"name\" fields.",
    examples = ["""soong_build(targets = ["name1", "name2"])"""],
)
@ToolResult(description = "Result of the Soong build task, with error logs for failed builds.")
class SoongBuildTool : Tool<SoongBuildArgs> {
    companion object {
        /**
         * Matches the function name in the description's example call, soong_build.
         */
        const val NAME = "soong_build"
    }

    override val name: String = NAME

    override fun createHandler(context: ToolContext, args: SoongBuildArgs): ToolHandler {
        // The context and arguments pass straight through to the handler.
        return SoongBuildToolHandler(context, args)
    }

    override fun getRunningDisplayText(args: SoongBuildArgs): String {
        // The running and completed texts differ only in tense.
        return "Executing Soong build: ${args.targets}"
    }

    override fun getCompletedDisplayText(args: SoongBuildArgs): String {
        return "Executed Soong build: ${args.targets}"
    }

    override val statusMessage: String
        get() = "Building Soong targets..."
}
