// Stand-in for sdklib's device provisioner EditAction.
package com.android.sdklib.deviceprovisioner

interface EditAction : DeviceAction
