/*
 * Declares a singleton tool, registered as "connect_device", that takes ConnectDeviceArgs and
 * answers each call with a ConnectDeviceToolCreateHandler built from the tool context and those
 * args.
 */
package com.android.studio.ml.device

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.icons.AndroidToolIcon
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult

@ToolDescription(
  summary = "Connects to a device",
  description =
    "Attempts to make a device available for use, e.g. by starting an emulator or reserving a remote device",
  examples = [],
)
@ToolResult("The ADB serial number of the connected device if successful.")
object ConnectDeviceTool : Tool<ConnectDeviceArgs> {

  override val name = "connect_device"

  override val icon = AndroidToolIcon.CONNECTION

  /**
   * Both display texts put args.name into a bundle message, and only the message key differs
   * between the running and completed states.
   */
  override fun getRunningDisplayText(args: ConnectDeviceArgs) =
    SmlBundle.message("sml.studiobot.timeline.agent.tool.connectDevice.running", args.name)

  override fun getCompletedDisplayText(args: ConnectDeviceArgs) =
    SmlBundle.message("sml.studiobot.timeline.agent.tool.connectDevice.completed", args.name)

  /**
   * A new handler is built for every call, and the object itself holds only constant fields.
   */
  override fun createHandler(context: ToolContext, args: ConnectDeviceArgs): ToolHandler =
    ConnectDeviceToolCreateHandler(context, args)
}
