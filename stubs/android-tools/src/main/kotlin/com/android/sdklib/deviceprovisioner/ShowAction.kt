// Stand-in for sdklib's device provisioner ShowAction.
package com.android.sdklib.deviceprovisioner

interface ShowAction : DeviceAction
