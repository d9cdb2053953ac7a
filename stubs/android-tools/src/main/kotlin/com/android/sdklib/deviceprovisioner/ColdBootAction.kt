// Stand-in for sdklib's device provisioner ColdBootAction.
package com.android.sdklib.deviceprovisioner

interface ColdBootAction : DeviceAction
