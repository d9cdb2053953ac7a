// Stand-in for sdklib's device provisioner PairDeviceAction.
package com.android.sdklib.deviceprovisioner

interface PairDeviceAction : DeviceAction
