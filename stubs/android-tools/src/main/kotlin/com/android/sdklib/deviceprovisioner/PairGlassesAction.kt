// Stand-in for sdklib's device provisioner PairGlassesAction.
package com.android.sdklib.deviceprovisioner

interface PairGlassesAction : DeviceAction
