package com.android.tools.asfp.external.gemini.agent.tools

import com.android.studio.ml.bot.agents.tools.build.Status
import com.android.tools.asfp.soong.build.AbstractSoongTask
import com.android.tools.asfp.soong.build.SoongBuildTask
import com.google.studiobot.agentsdk.tools.ToolContext

class SoongBuildToolHandler(context: ToolContext, args: SoongBuildArgs) :
  SoongTaskHandler(context, args) {

  fun createTask(args: SoongBuildArgs): SoongBuildTask {
    return SoongBuildTask(context.project, args.targets)
  }

  fun createPayload(args: SoongBuildArgs): SoongBuildPayload {
    return SoongBuildPayload(args)
  }

  /**
   * copy keeps args, taskName and icon, and replaces only status and consoleState.
   */
  fun updatePayload(payload: SoongBuildPayload, status: Status, consoleState: String): SoongBuildPayload {
    return payload.copy(status = status, consoleState = consoleState)
  }

  /**
   * The overrides narrow the base types with unchecked casts. Any args other than SoongBuildArgs
   * throw ClassCastException.
   */
  override fun createTask(args: SoongTaskArgs): AbstractSoongTask {
    return createTask(args as SoongBuildArgs)
  }

  override fun createPayload(args: SoongTaskArgs): SoongTaskPayload<*> {
    return createPayload(args as SoongBuildArgs)
  }

  override fun updatePayload(
    payload: SoongTaskPayload<*>,
    status: Status,
    consoleState: String
  ): SoongTaskPayload<*> {
    // Passing a payload that is not a SoongBuildPayload throws ClassCastException here.
    return updatePayload(payload as SoongBuildPayload, status, consoleState)
  }
}
