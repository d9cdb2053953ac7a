/*
 * Declares a singleton tool named "list_devices" that takes no arguments. Each call builds a
 * ListDevicesToolCreateHandler from the tool context alone, and the result is described as a JSON
 * array of the connected devices and the devices that can be connected.
 */
package com.android.studio.ml.device

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.icons.AndroidToolIcon
import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult

@ToolDescription(
  summary = "Lists the available Android devices",
  description =
    "Shows all devices which are already connected, plus emulators and remote devices which can be made available using the connect_device tool.",
  examples = [],
)
/**
 * The isConnected and isRemote fields link this result to connect_device: a device with
 * isConnected set to false must go through that tool before it can be used.
 */
@ToolResult(
  "Returns a JSON array containing descriptions of the connected and available devices. " +
    "Some fields include: \n" +
    " - id: the Device ID that can be used to identify the device to other tools, mostly for machine use\n" +
    " - name: a human-readable name\n" +
    " - adbSerialNumber: the token to use to identify the device to ADB\n" +
    " - isConnected: if false, the connect_device tool must be used to activate the device before use\n" +
    " - isRemote: if true, this device is rented from a device lab and likely costs money to use"
)
object ListDevicesTool : Tool<NoArgs> {

  override val name = "list_devices"

  override val icon = AndroidToolIcon.DEVICE

  /**
   * The running and completed texts are fixed bundle messages, because there are no arguments to
   * show.
   */
  override fun getRunningDisplayText(args: NoArgs): String =
    StudioGeminiBundle.message("studio.bot.agent.tool.listDevices.running")

  override fun getCompletedDisplayText(args: NoArgs): String =
    StudioGeminiBundle.message("studio.bot.agent.tool.listDevices.completed")

  /**
   * NoArgs carries nothing, so only the context is passed to the handler.
   */
  override fun createHandler(context: ToolContext, args: NoArgs): ToolHandler =
    ListDevicesToolCreateHandler(context)
}
