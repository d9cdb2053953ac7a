// Stand-in for sdklib's device provisioner DeactivationAction.
package com.android.sdklib.deviceprovisioner

interface DeactivationAction : DeviceAction {
  suspend fun deactivate()
}
