/*
 * Serializable record of one Soong build tool call, holding its arguments, task name, icon, status
 * and console text, and deriving the progress and completion strings from the requested targets.
 */
package com.android.tools.asfp.external.gemini.agent.tools

import com.android.studio.ml.bot.agents.tools.build.Status
import com.google.studiobot.datamodel.icons.ToolIconEnum
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
@SerialName("SoongBuildPayload")
data class SoongBuildPayload(
  override val args: SoongBuildArgs,
  override val taskName: String = "Soong Build",
  override val icon: ToolIconEnum = ToolIconEnum.EXECUTE,
  override val status: Status = Status.Unknown,
  @Transient
  override val consoleState: String = "") :
  SoongTaskPayload<SoongBuildArgs> {

  override val statusMessage: String
    get() = "Building Soong targets..."

  override val runningDisplayText: String
    get() = "Executing $taskName: ${args.targets}"

  override val completedDisplayText: String
    get() = "Executed $taskName" + ": ${args.targets}"
}
