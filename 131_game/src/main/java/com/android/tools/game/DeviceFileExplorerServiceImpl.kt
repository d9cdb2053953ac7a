/*
 * Opens the Device Explorer as a plain frame whose label names the IDE's Android SDK path, read
 * anew on each createWindow call.
 */
package com.android.tools.game

import com.android.tools.idea.sdk.IdeSdks
import com.intellij.openapi.project.Project

class DeviceFileExplorerServiceImpl : WindowService {
  override fun createWindow(windowId: String, project: Project): CommonWindowWrapper =
    createPlainToolWindow(windowId, project, "Device Explorer", "Device files, through the adb of the SDK at ${IdeSdks.getInstance().androidSdkPath}")
}
