// Stand-in for the IDE's DeviceProvisionerFactory extension: makes a provisioner plugin for a project.
package com.android.tools.idea.deviceprovisioner

import com.android.sdklib.deviceprovisioner.DeviceProvisionerPlugin
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

interface DeviceProvisionerFactory {
  val isEnabled: Boolean

  fun create(coroutineScope: CoroutineScope, project: Project): DeviceProvisionerPlugin

  companion object {
    val EP_NAME = ExtensionPointName.create<DeviceProvisionerFactory>("com.android.tools.idea.deviceProvisionerFactory")
  }
}
