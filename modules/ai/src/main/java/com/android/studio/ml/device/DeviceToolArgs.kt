package com.android.studio.ml.device

import com.google.aiplugin.agents.tools.ToolArgument

/** The arguments of [ConnectDeviceTool]: the device to make available, by the id or name list_devices gives. */
data class ConnectDeviceArgs(
  @ToolArgument(description = "The id of the device, as list_devices lists it (its name is also accepted)")
  val name: String,
)

/** The arguments of [WaitTool]. */
data class WaitArgs(
  @ToolArgument(description = "The number of seconds to wait")
  val seconds: Int,
)

/** The arguments of [UiStateTool]. */
data class UiStateArgs(
  @ToolArgument(description = "Why the UI state is read, in a few words, e.g. \"find the login button\"")
  val reason: String = "",
) {
  val displayText: String
    get() = if (reason.isBlank()) "Reading the device's UI state" else "Reading the device's UI state: $reason"

  val displayTextPastTense: String
    get() = if (reason.isBlank()) "Read the device's UI state" else "Read the device's UI state: $reason"
}

/** What [LogcatTool] remembers for one session: the time of the newest message it handed back. */
class LogcatToolState(var lastLogTimestamp: java.time.Instant = java.time.Instant.EPOCH)
