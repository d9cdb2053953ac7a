// Stand-in for the IDE's com.android.tools.idea.run.DeployTarget: the devices a run goes to.
package com.android.tools.idea.run

import com.intellij.openapi.project.Project

class DeployTarget(private val devices: List<AndroidDevice>) {
  fun getAndroidDevices(project: Project): List<AndroidDevice> = devices

  /** The devices to launch on (already running here). */
  fun launchDevices(project: Project): DeviceFutures = DeviceFutures(devices)
}
