// Stand-in for the IDE's com.android.tools.idea.run.editor.DeployTargetProvider: gives the deploy target of a project
// (adb's first online device, as this host has no device box).
package com.android.tools.idea.run.editor

import com.android.ddmlib.AndroidDebugBridge
import com.android.tools.idea.run.AndroidDevice
import com.android.tools.idea.run.DeployTarget
import com.intellij.openapi.project.Project

class DeployTargetProvider {
  fun getDeployTarget(project: Project): DeployTarget =
    DeployTarget(listOfNotNull(AndroidDebugBridge.getBridge()?.devices?.firstOrNull()).map { AndroidDevice(it) })
}
