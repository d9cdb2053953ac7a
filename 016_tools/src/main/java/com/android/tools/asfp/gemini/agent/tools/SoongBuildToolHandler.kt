/*
 * Build-specific handler: it supplies the name used in console messages and turns the tool's
 * target list into a SoongBuildTask, while SoongTaskHandler runs it and maps the result.
 */
package com.android.tools.asfp.gemini.agent.tools

import com.android.tools.asfp.soong.build.SoongBuildTask
import com.google.aiplugin.agents.tools.ToolContext

class SoongBuildToolHandler(context: ToolContext, args: SoongBuildArgs) :
    SoongTaskHandler<SoongBuildArgs>(context, args) {

    override val taskName: String = "Soong build"

    override fun createTask(args: SoongBuildArgs): SoongBuildTask =
        SoongBuildTask(
            project = context.project,
            targets = args.targets,
        )

}
