/*
 * Opens Logcat as a new plain frame on each call, labelled with the IDE's Android SDK path at that
 * moment.
 */
package com.android.tools.game

import com.android.tools.idea.sdk.IdeSdks
import com.intellij.openapi.project.Project

class LogcatServiceImpl : WindowService {
  override fun createWindow(windowId: String, project: Project): CommonWindowWrapper =
    createPlainToolWindow(windowId, project, "Logcat", "Logcat, through the adb of the SDK at ${IdeSdks.getInstance().androidSdkPath}")
}
