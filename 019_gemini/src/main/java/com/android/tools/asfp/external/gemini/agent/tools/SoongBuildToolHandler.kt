/*
 * Fits the Soong build into the shared SoongTaskHandler flow through three hooks: one creates the
 * build task for the requested targets, one creates the first payload, and one returns a copy
 * carrying a new status and console text.
 */
package com.android.tools.asfp.external.gemini.agent.tools

import com.android.studio.ml.bot.agents.tools.build.Status
import com.android.tools.asfp.soong.build.SoongBuildTask
import com.google.studiobot.agentsdk.tools.ToolContext

class SoongBuildToolHandler(context: ToolContext, args: SoongBuildArgs) :
  SoongTaskHandler<SoongBuildArgs, SoongBuildPayload>(context, args) {

  override fun createTask(args: SoongBuildArgs): SoongBuildTask {
    return SoongBuildTask(context.project, args.targets)
  }

  override fun createPayload(args: SoongBuildArgs): SoongBuildPayload {
    return SoongBuildPayload(args)
  }

  override fun updatePayload(payload: SoongBuildPayload, status: Status, consoleState: String): SoongBuildPayload {
    // copy keeps the arguments, name and icon and replaces only the status and console output.
    return payload.copy(status = status, consoleState = consoleState)
  }
}
