// Stand-in for sdklib's device provisioner ActivationAction.
package com.android.sdklib.deviceprovisioner

interface ActivationAction : DeviceAction {
  suspend fun activate()
}
