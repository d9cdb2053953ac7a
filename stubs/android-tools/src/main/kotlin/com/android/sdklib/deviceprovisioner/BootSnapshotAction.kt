// Stand-in for sdklib's device provisioner BootSnapshotAction.
package com.android.sdklib.deviceprovisioner

interface BootSnapshotAction : DeviceAction
