// Stand-in for sdklib's device provisioner DeleteAction.
package com.android.sdklib.deviceprovisioner

interface DeleteAction : DeviceAction
