// Stand-in for the IDE's DeletableDeviceHandle: a device handle the user can delete.
package com.android.tools.idea.deviceprovisioner

import com.android.sdklib.deviceprovisioner.DeviceHandle
import com.intellij.openapi.project.Project

interface DeletableDeviceHandle : DeviceHandle {
  suspend fun delete(project: Project?)

  fun isDeleteEnabled(): Boolean
}
