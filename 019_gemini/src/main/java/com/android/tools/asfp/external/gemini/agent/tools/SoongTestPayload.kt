/*
 * Holds the serializable record of one soong_test call: its arguments, display name, icon and
 * status. consoleState is transient, so it is left out of serialized form and comes back as empty.
 */
package com.android.tools.asfp.external.gemini.agent.tools

import com.android.studio.ml.bot.agents.tools.build.Status
import com.google.studiobot.datamodel.icons.ToolIconEnum
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/** Payload for the `soong_test` tool. It represents an Atest invocation. */
@Serializable
@SerialName("SoongTestPayload")
data class SoongTestPayload(
  override val args: SoongTestArgs,
  override val taskName: String = "Soong Test",
  override val icon: ToolIconEnum = ToolIconEnum.EXECUTE,
  override val status: Status = Status.Unknown,
  @Transient override val consoleState: String = "",
) : SoongTaskPayload<SoongTestArgs> {
  override val statusMessage: String
    get() = "Running Soong test..."

  /**
   * Recomputed on each read; with the default taskName and target "ClassName#methodName" this
   * yields "Executing Soong Test: ClassName#methodName".
   */
  override val runningDisplayText: String
    get() = "Executing $taskName: ${args.target}"

  override val completedDisplayText: String
    get() = "Executed $taskName: ${args.target}"
}
