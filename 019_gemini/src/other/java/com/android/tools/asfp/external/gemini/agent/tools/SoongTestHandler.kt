/*
 * Turns Gemini's Soong test arguments into a SoongTestTask for the shared task handler base, with
 * a payload whose status and console text are refreshed on each update.
 */
package com.android.tools.asfp.external.gemini.agent.tools

import com.android.studio.ml.bot.agents.tools.build.Status
import com.android.tools.asfp.soong.build.SoongTestTask
import com.google.studiobot.agentsdk.tools.ToolContext

class SoongTestHandler(context: ToolContext, args: SoongTestArgs) :
  SoongTaskHandler<SoongTestTask, SoongTestArgs, SoongTestPayload>(context, args) {
  /**
   * The task constructor takes the device flag before the atest argument list.
   */
  override fun createTask(args: SoongTestArgs) =
    SoongTestTask(context.project, args.target, args.isDeviceTest, args.args)

  override fun createPayload(args: SoongTestArgs) = SoongTestPayload(args)

  /**
   * Replaces only the status and console text, leaving the payload's other fields as they were.
   */
  override fun updatePayload(payload: SoongTestPayload, status: Status, consoleState: String) =
    payload.copy(status = status, consoleState = consoleState)
}
