// Stand-in for sdklib's device provisioner RepairDeviceAction.
package com.android.sdklib.deviceprovisioner

interface RepairDeviceAction : DeviceAction
