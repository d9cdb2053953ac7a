// Stand-in for sdklib's device provisioner CreateDeviceAction.
package com.android.sdklib.deviceprovisioner

import java.awt.Component

interface CreateDeviceAction : DeviceAction {
  suspend fun create(parent: Component)
}
