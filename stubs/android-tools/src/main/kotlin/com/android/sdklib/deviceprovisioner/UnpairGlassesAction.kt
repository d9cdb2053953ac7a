// Stand-in for sdklib's device provisioner UnpairGlassesAction.
package com.android.sdklib.deviceprovisioner

interface UnpairGlassesAction : DeviceAction
