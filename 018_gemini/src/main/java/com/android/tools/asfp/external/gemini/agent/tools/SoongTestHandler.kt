/*
 * Builds and updates a Soong test run for the agent tool. createTask turns the arguments into a
 * SoongTestTask bound to the context's project. createPayload starts a payload from the same
 * arguments. updatePayload returns a copy that carries the given status and console text.
 */
package com.android.tools.asfp.external.gemini.agent.tools

import com.android.studio.ml.bot.agents.tools.build.Status
import com.android.tools.asfp.soong.build.SoongTestTask
import com.google.studiobot.agentsdk.tools.ToolContext

class SoongTestHandler(
  context: ToolContext,
  args: SoongTestArgs
) : SoongTaskHandler<SoongTestArgs, SoongTestPayload>(context, args) {

  /**
   * args.args holds the extra atest arguments and is passed through unchanged as additionalArgs.
   */
  override fun createTask(args: SoongTestArgs): SoongTestTask = SoongTestTask(
    project = context.project,
    target = args.target,
    isDeviceTest = args.isDeviceTest,
    additionalArgs = args.args,
  )

  override fun createPayload(args: SoongTestArgs): SoongTestPayload {
    return SoongTestPayload(args)
  }

  override fun updatePayload(payload: SoongTestPayload, status: Status, consoleState: String): SoongTestPayload {
    return payload.copy(status = status, consoleState = consoleState)
  }
}
