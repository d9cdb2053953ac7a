/*
 * Declares the soong_build agent tool: the annotations give the model its summary, usage
 * instructions, an example call and a description of the result, and createHandler passes each
 * invocation to a new SoongBuildToolHandler that does the actual work.
 */
package com.android.tools.asfp.gemini.agent.tools

import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult

@ToolDescription(
  summary = "Builds the given list of targets using Soong",
  description = "Use this tool to build Soong targets in the current project.",
  instructions =
    "Eligible targets for the Soong build system can be found in Android.bp files and are identified through their \"name\" fields.",
  examples = "soong_build(targets = [\"name1\", \"name2\"])",
)
@ToolResult(description = "Result of the Soong build task, with error logs for failed builds.")
class SoongBuildTool : Tool<SoongBuildArgs> {

  companion object {
    /**
     * NAME is the same function name used in the example call inside the ToolDescription.
     */
    const val NAME = "soong_build"
  }

  override val name: String = NAME

  override fun createHandler(context: ToolContext, args: SoongBuildArgs): ToolHandler =
    SoongBuildToolHandler(context, args)

  /**
   * The targets are shown with List.toString, so targets name1 and name2 display as "Executing
   * Soong build: [name1, name2]".
   */
  override fun getRunningDisplayText(args: SoongBuildArgs): String =
    "Executing Soong build: ${args.targets}"

  override fun getCompletedDisplayText(args: SoongBuildArgs): String =
    "Executed Soong build: ${args.targets}"

  override val statusMessage: String
    get() = "Building Soong targets..."

}
