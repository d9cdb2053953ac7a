package com.android.tools.asfp.external.gemini.agent.tools

import com.android.studio.ml.bot.agents.tools.build.Status
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.datamodel.icons.ToolIconEnum

/** What a Soong task's tool call shows: its arguments, task name, icon, status and console output so far. */
interface SoongTaskPayload<ArgsT : SoongTaskArgs> : ToolCallPayload<ArgsT> {
  val args: ArgsT
  val taskName: String
  val icon: ToolIconEnum
  val status: Status
  val consoleState: String
  val statusMessage: String
  val runningDisplayText: String
  val completedDisplayText: String
}
