// Stand-in for sdklib's device provisioner WipeDataAction.
package com.android.sdklib.deviceprovisioner

interface WipeDataAction : DeviceAction
