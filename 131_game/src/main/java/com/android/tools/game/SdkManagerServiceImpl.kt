/*
 * Opens the SDK Manager as a new plain frame on each call, whose label shows the IDE's Android SDK
 * path at that time.
 */
package com.android.tools.game

import com.android.tools.idea.sdk.IdeSdks
import com.intellij.openapi.project.Project

class SdkManagerServiceImpl : WindowService {
  override fun createWindow(windowId: String, project: Project): CommonWindowWrapper =
    createPlainToolWindow(windowId, project, "SDK Manager", "Android SDK at ${IdeSdks.getInstance().androidSdkPath}")
}
