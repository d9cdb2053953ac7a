/*
 * Builds the list of device-interaction tools for the assistant, putting in each tool only while
 * its feature flag is enabled.
 */
package com.android.studio.ml.device

import com.android.tools.idea.flags.StudioFlags
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolsProvider
import com.intellij.openapi.project.Project

/**
 * A [ToolsProvider] that provides a list of tools for interacting with devices.
 */
class DeviceToolsProvider : ToolsProvider {
  /**
   * The project argument is not used, and the flags are read again on every call, so a changed
   * flag shows up in the next result.
   */
  override fun getTools(project: Project?): List<Tool<*>> {
    // Disabled entries become null and are dropped, while the rest keep this order; for example,
    // with only the logcat flag enabled, the result is just LogcatTool.
    return listOfNotNull(
      if (StudioFlags.STUDIOBOT_DEVICE_TOOLS.get()) ListDevicesTool else null,
      if (StudioFlags.STUDIOBOT_DEVICE_TOOLS.get()) ConnectDeviceTool else null,
      if (StudioFlags.STUDIOBOT_LOGCAT_TOOL.get()) LogcatTool else null,
      if (StudioFlags.STUDIOBOT_SCREENSHOT_TOOL.get()) ScreenshotTool else null,
      if (StudioFlags.STUDIOBOT_UI_STATE_TOOLS.get()) UiStateTool else null,
      if (StudioFlags.STUDIOBOT_UI_STATE_TOOLS.get()) AdbShellInputTool else null,
      if (StudioFlags.STUDIOBOT_WAIT_TOOL.get()) WaitTool else null,
    )
  }
}
